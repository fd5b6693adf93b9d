// Stand-in for the media library's file metadata reader: the media type and format of a non-image file,
// read from its extension.
package com.talrabex.insight.client.media;

import com.talrabex.insight.server.ImageFile;

import java.util.Arrays;
import java.util.Vector;

public class MediaFileMetadata
{
	/**
	 * Extensions of the non-image files, none that another processor claims (no image extension, jp2 or mp4).
	 */
	public static final Vector<String> NON_IMAGE_FILE_EXTS = new Vector<String>(Arrays.asList(".pdf", ".doc", ".docx",
			".xls", ".xlsx", ".ppt", ".pptx", ".rtf", ".txt", ".mp3", ".wav", ".mpg", ".mov", ".avi"));

	private final String path;
	private final String[] documentExtensions;
	private int mediaType = ImageFile.TYPE_MISC;
	private int mediaFormat = ImageFile.FORMAT_OTHER;

	/**
	 * documentExtensions are read as PDF documents.
	 */
	public MediaFileMetadata(String path, String[] documentExtensions)
	{
		this.path = path;
		this.documentExtensions = documentExtensions;
	}

	/**
	 * Reads the type and format from the file's extension; false when the extension is unknown (type MISC).
	 */
	public boolean getMetadata()
	{
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		mediaFormat = ImageFile.getFormatForExtension(ext);
		if (Arrays.asList(documentExtensions).contains(ext) || ext.equals("pdf"))
			mediaType = ImageFile.TYPE_PDF;
		else if (Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf").contains(ext))
			mediaType = ImageFile.TYPE_DOCUMENT;
		else if (Arrays.asList("txt").contains(ext))
			mediaType = ImageFile.TYPE_TEXT;
		else if (Arrays.asList("mp3", "wav").contains(ext))
			mediaType = ImageFile.TYPE_AUDIO;
		else if (Arrays.asList("mpg", "mov", "avi").contains(ext))
			mediaType = ImageFile.TYPE_VIDEO;
		else
			return false;
		return true;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public int getMediaFormat()
	{
		return mediaFormat;
	}
}

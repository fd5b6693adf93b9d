package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.ImageFile;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Processes non-image media files by copying them into place and recording them as a size 2 media element.
 */
public class NonImageProcessor extends FileProcessor
{

	private static Vector<String> fileExtensions = new Vector<String>();

	static
	{
		// "pdf" is added first and may appear again from the list. Entries with a dot keep only
		// the part after the first dot, so ".doc" becomes "doc".
		fileExtensions.add("pdf");
		String ext = null;
		for (int i = 0; i < MediaFileMetadata.NON_IMAGE_FILE_EXTS.size(); i++)
		{
			ext = (String)MediaFileMetadata.NON_IMAGE_FILE_EXTS.get(i);
			if (ext.indexOf(".") >= 0)
			{
				fileExtensions.add(ext.substring(ext.indexOf(".") + 1));
			}
			else
			{
				fileExtensions.add(ext);
			}
		}
	};

	public NonImageProcessor()
	{
	}

	public NonImageProcessor(File fn, long mediaId, String baseUri, String destDir, String cid)
	{
		super(fn, mediaId, baseUri, destDir, cid);
		Debug.debugOut("inside NonImageProcessor");
		// This is set after the superclass constructor has run.
		System.setProperty("java.awt.headless", "true");

	}

	public static void main(String[] args)
	{
		NonImageProcessor pp = new NonImageProcessor(new File(args[0]), 1, "", "out", args[1]);
		pp.processFile(false);
		Debug.debugOut(pp.getSize2().asXML());
		for (Element e : pp.getMetadata())
		{
			Debug.debugOut(e.asXML());
		}
	}

	/**
	 * @return a vector containing the supported file extensions.
	 */

	public Vector<String> getSupportedExtensions()
	{
		return fileExtensions;
	}

	public boolean processFile(boolean uploadSource)
	{
		Debug.debugOut("processing");
		String pth = "";
		MediaFileMetadata metadata = new MediaFileMetadata(f.getPath(), new String[] { "pdf" });
		metadata.getMetadata();
		int mediaType = metadata.getMediaType();
		String mediaTypeStr = ImageFile.getMediaTypeToString(mediaType);
		try
		{
			// The file is copied under a directory named by the media type string.
			pth = placeFile(f, mediaTypeStr);
			int mediaFormat = metadata.getMediaFormat();
			// A PDF is recorded as type MISC with format PDF. The "type" detail still holds the
			// string for the original type.
			if (mediaType == ImageFile.TYPE_PDF)
			{
				mediaType = ImageFile.TYPE_MISC;
				mediaFormat = ImageFile.FORMAT_PDF;
			}

			addMediaDetail("url3", baseUrl + pth);
			addMediaDetail("type", mediaTypeStr);
			String outputFilename = URLEncoder.encode(f.getName(), "UTF-8");

			// The title is the URL-encoded name, the same as the name written to disk.
			addMediaDetail("title", outputFilename);
			addMediaDetail("format", ImageFile.getFormatTypeToString(mediaFormat));

			// Only a size 2 element is recorded, so getThumbnail and getSize1 return null for this
			// processor.
			constructMediaElement(baseUrl + pth, mediaType, Integer.toString(mediaFormat), 2, -1, -1);

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * This replaces the current list of file extensions this processor can use with the given string array.
	 * 
	 * @param fileExts String[] the new list of given file extensions.
	 */
	public void resetFileExtensions(String[] fileExts)
	{
		fileExtensions.clear();
		for (int i = 0; i < fileExts.length; i++)
		{
			fileExtensions.add(fileExts[i]);
		}
	}

	/**
	 * This removes all the current file extensions from the list.
	 */
	public void resetFileExtensions()
	{
		fileExtensions.clear();
	}

}

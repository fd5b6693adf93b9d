// Stand-in for the media library's media type and format table: one code per type and per format.
package com.talrabex.insight.server;

public class ImageFile
{
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_PDF = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_DOCUMENT = 4;
	public static final int TYPE_MISC = 5;
	public static final int TYPE_TEXT = 6;
	public static final int TYPE_BOOK = 7;
	public static final int TYPE_SUPPLEMENT = 8;

	private static final String[] MEDIA_TYPES = { "IMAGE", "PDF", "AUDIO", "VIDEO", "DOCUMENT", "MISC", "TEXT", "BOOK",
			"SUPPLEMENT" };

	public static final int FORMAT_JPEG = 0;
	public static final int FORMAT_JP2 = 1;
	public static final int FORMAT_PDF = 14;
	public static final int FORMAT_OTHER = 15;

	private static final String[] FORMATS = { "JPEG", "JP2", "TIFF", "GIF", "PNG", "BMP", "MP3", "WAV", "MPEG", "MOV",
			"AVI", "DOC", "XLS", "PPT", "PDF", "OTHER", "BOOK", "SUPPLEMENT", "TXT", "RTF" };

	/**
	 * An unknown code reads as MISC.
	 */
	public static String getMediaTypeToString(int mediaType)
	{
		if (mediaType < 0 || mediaType >= MEDIA_TYPES.length)
			return MEDIA_TYPES[TYPE_MISC];
		return MEDIA_TYPES[mediaType];
	}

	/**
	 * An unknown code reads as OTHER.
	 */
	public static String getFormatTypeToString(int format)
	{
		if (format < 0 || format >= FORMATS.length)
			return FORMATS[FORMAT_OTHER];
		return FORMATS[format];
	}

	/**
	 * The format code named by a file extension, OTHER when the table has none.
	 */
	public static int getFormatForExtension(String ext)
	{
		String name = ext.toUpperCase();
		if (name.equals("JPG"))
			name = "JPEG";
		if (name.equals("MPG"))
			name = "MPEG";
		for (int i = 0; i < FORMATS.length; i++)
			if (FORMATS[i].equals(name))
				return i;
		return FORMAT_OTHER;
	}
}

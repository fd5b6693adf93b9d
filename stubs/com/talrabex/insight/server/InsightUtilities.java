// Stand-in for the media library's string and path helpers.
package com.talrabex.insight.server;

import java.io.File;

public class InsightUtilities
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Joins a directory and a file name with one separator; an empty part gives the other.
	 */
	public static String concatFilepath(String path, String filename)
	{
		if (isEmpty(path))
			return filename;
		if (isEmpty(filename))
			return path;
		if (path.endsWith("/") || path.endsWith(File.separator))
			return path + filename;
		return path + File.separator + filename;
	}
}

// Stand-in for the media library's resolution type: a size level and the directory its files go to.
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.server.ImageFile;

public class MediaResolution
{
	private final int resolutionNumber;
	private final String relativeDirectoryPath;

	public MediaResolution(int resolutionNumber, String relativeDirectoryPath)
	{
		this.resolutionNumber = resolutionNumber;
		this.relativeDirectoryPath = relativeDirectoryPath;
	}

	public int getResolutionNumber()
	{
		return resolutionNumber;
	}

	public String getRelativeDirectoryPath()
	{
		return relativeDirectoryPath;
	}

	/**
	 * Images keep their size directory; other media go to the directory named by their type.
	 */
	public String getRelativeDirectoryPath(int mediaType)
	{
		if (mediaType == ImageFile.TYPE_IMAGE)
			return relativeDirectoryPath;
		return ImageFile.getMediaTypeToString(mediaType);
	}
}

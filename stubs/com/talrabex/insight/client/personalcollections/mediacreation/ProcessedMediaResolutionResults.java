// Stand-in for the media library's record of one generated file: its resolution, name, size, type and format.
package com.talrabex.insight.client.personalcollections.mediacreation;

import java.awt.Dimension;

public class ProcessedMediaResolutionResults
{
	public MediaResolution resolution;
	public String filename;
	public Dimension generatedDimensions;
	public int mediaType;
	public int format;

	public ProcessedMediaResolutionResults(MediaResolution resolution, String filename, Dimension generatedDimensions,
			int mediaType, int format)
	{
		this.resolution = resolution;
		this.filename = filename;
		this.generatedDimensions = generatedDimensions;
		this.mediaType = mediaType;
		this.format = format;
	}
}

// Stand-in for the media library's result for one source: status, media type, the generated files and the
// internal files that belong to the media.
package com.talrabex.insight.client.personalcollections.mediacreation;

import java.util.ArrayList;
import java.util.List;

public class ProcessedMediaResults implements MediaProcessingConstants
{
	private final SourceMediaItem sourceMediaItem;
	private final int mediaType;
	private int status = PROCESSING_STATUS_FAILED;
	private final List<ProcessedMediaResolutionResults> generatedResolutions = new ArrayList<ProcessedMediaResolutionResults>();
	private final List<String> internalMediaFilePaths = new ArrayList<String>();

	public ProcessedMediaResults(SourceMediaItem sourceMediaItem, int mediaType)
	{
		this.sourceMediaItem = sourceMediaItem;
		this.mediaType = mediaType;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public SourceMediaItem getSourceMediaItem()
	{
		return sourceMediaItem;
	}

	public List<ProcessedMediaResolutionResults> getGeneratedResolutions()
	{
		return generatedResolutions;
	}

	public void addInternalMediaFilePath(String path)
	{
		internalMediaFilePaths.add(path);
	}
}

// Stand-in for the media library's batch element: a source's directory, file name and processing status
// (0 pending, 1 done, 2 error; the sub-status is the import element's own code while pending).
package com.talrabex.insight.server.mediacreation;

public class MediaBatchElement implements IMediaBatchElement
{
	private final IMediaBatch batch;
	private final String sourceDirectory;
	private final String sourceFilename;
	private int status = 0;
	private int processingSubStatus = 0;

	public MediaBatchElement(IMediaBatch batch, String sourceDirectory, String sourceFilename)
	{
		this.batch = batch;
		this.sourceDirectory = sourceDirectory;
		this.sourceFilename = sourceFilename;
	}

	public IMediaBatch getMediaBatch()
	{
		return batch;
	}

	public String getSourceFilename()
	{
		return sourceFilename;
	}

	public String getSourceDirectory()
	{
		return sourceDirectory;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getProcessingSubStatus()
	{
		return processingSubStatus;
	}

	public void setProcessingSubStatus(int processingSubStatus)
	{
		this.processingSubStatus = processingSubStatus;
	}
}

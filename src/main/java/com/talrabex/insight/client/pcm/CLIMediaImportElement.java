/*
 * Wraps a MediaBatchElement as a three-column list row (file name, directory, status text) and
 * translates between the batch element's status codes and the local STATUS_ constants. The
 * constructor maps the batch status in, and setStatus maps local codes back onto the batch element
 * while refreshing the status column. The row and the batch element therefore stay in step only
 * while status changes go through setStatus.
 */
package com.talrabex.insight.client.pcm;

import com.talrabex.insight.client.personalcollections.mediacreation.MediaProcessingConstants;
import com.talrabex.insight.core.insightwizard.gui.iface.ListElement;
import com.talrabex.insight.server.InsightUtilities;
import com.talrabex.insight.server.mediacreation.IMediaBatchElement;
import com.talrabex.insight.server.mediacreation.MediaBatchElement;

public class CLIMediaImportElement implements MediaProcessingConstants, ListElement, MediaImportInterface
{
	/**
	 * Codes 0 to 4 select the text in getStatusText; codes 0 to 2 are also stored as the batch
	 * element's processing sub-status.
	 */
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_PROCESSING = 1;
	public static final int STATUS_PUBLISHING = 2;
	public static final int STATUS_COMPLETE = 3;
	public static final int STATUS_ERROR = 4;

	public static final String PENDING_LIT = "Pending Processing";
	public static final String PROCESSING_LIT = "Processing...";
	public static final String UPLOADING_LIT = "Uploading..";
	public static final String COMPLETE_LIT = "Processing Complete";
	public static final String ERROR_LIT = "Error";

	protected String filename;
	protected String filepath;

	protected int status;
	protected boolean selected;
	protected Object[] displayItems;

	protected MediaBatchElement batchElement = null;

	/**
	 * Any unknown code displays as pending.
	 */
	private static String getStatusText(int statusCode)
	{
		switch (statusCode)
		{
			case STATUS_NOT_STARTED:
				return PENDING_LIT;
			case STATUS_PROCESSING:
				return PROCESSING_LIT;
			case STATUS_PUBLISHING:
				return UPLOADING_LIT;
			case STATUS_COMPLETE:
				return COMPLETE_LIT;
			case STATUS_ERROR:
				return ERROR_LIT;
			default:
				return PENDING_LIT;
		}
	}

	public CLIMediaImportElement(MediaBatchElement mediaBatchElement)
	{
		this.batchElement = mediaBatchElement;

		filename = mediaBatchElement.getSourceFilename();
		filepath = mediaBatchElement.getSourceDirectory();

		// batch element status: 0 = pending, 1/3 = done, 2 = error
		if (mediaBatchElement.getStatus() == 0)
		{
			// The sub-status is taken as a local code directly, so sub-status 1 shows
			// "Processing...". A batch status outside 0 to 3 leaves status at its default 0, shown
			// as pending.
			status = mediaBatchElement.getProcessingSubStatus();
		}
		else if (mediaBatchElement.getStatus() == 2)
		{
			status = STATUS_ERROR;
		}
		else if (   mediaBatchElement.getStatus() == 1
		    	 || mediaBatchElement.getStatus() == 3 )
		{
			status = STATUS_COMPLETE;
		}

		displayItems = new Object[3];

		displayItems[0] = filename;
		displayItems[1] = filepath;
		displayItems[2] = getStatusText(status);

		// check to see if the file source path is a web file, set the web element bit
		if(!InsightUtilities.isEmpty(filepath) && filepath.toLowerCase().startsWith("http://"))
		{
			webElement = true;
		}
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int newStatus)
	{
		status = newStatus;
		// For example, STATUS_PUBLISHING sets batch status 0 with sub-status 2, and
		// STATUS_COMPLETE sets batch status 1. A code outside 0 to 4 changes only the local status
		// and is shown as pending.
		displayItems[2] = getStatusText(newStatus);
		if (batchElement != null)
		{
			if (newStatus == STATUS_COMPLETE)
			{
				batchElement.setStatus(1);
			}
			if (newStatus == STATUS_ERROR)
			{
				batchElement.setStatus(2);
			}
			if (newStatus == STATUS_NOT_STARTED || newStatus == STATUS_PROCESSING || newStatus == STATUS_PUBLISHING)
			{
				batchElement.setStatus(0);
				batchElement.setProcessingSubStatus(newStatus);
			}
		}
	}

	public Object[] getDisplayItems()
	{
		return displayItems;
	}

	public String getFullPath()
	{
		return InsightUtilities.concatFilepath(filepath, filename);
	}

	// List Element Interface Implementation

	public Object getListObject()
	{
		// Returns the same array as getDisplayItems, so callers share the live row.
		return displayItems;
	}

	public void setListObject(Object listObject)
	{
		// The argument must be an Object[], or a ClassCastException is thrown. It needs at least
		// three slots because setStatus writes index 2.
		displayItems = (Object[]) listObject;
	}

	@Override
	public IMediaBatchElement getMediaBatchElement()
	{
		return batchElement;
	}

	/**
	 * Returns true if this is a web element (filepath starts with http://)
	 */
	public boolean isWebElement()
	{
		return webElement;
	}

	// set from the filepath string if it starts with http://
	protected boolean webElement = false;
}

// Stand-in for the media library's source media item: the import element a result was made from, and for a
// supplement the name of the media it belongs to.
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.pcm.MediaImportInterface;

public class SourceMediaItem
{
	private final MediaImportInterface importElement;
	private final String ownerMediaName;

	public SourceMediaItem(MediaImportInterface importElement, String ownerMediaName)
	{
		this.importElement = importElement;
		this.ownerMediaName = ownerMediaName;
	}

	public MediaImportInterface getImportElement()
	{
		return importElement;
	}
}

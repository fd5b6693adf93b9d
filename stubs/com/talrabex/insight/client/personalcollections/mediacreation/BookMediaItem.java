// Stand-in for the media library's book item: a source media item named after its book folder.
package com.talrabex.insight.client.personalcollections.mediacreation;

import com.talrabex.insight.client.pcm.MediaImportInterface;

public class BookMediaItem extends SourceMediaItem
{
	private final String bookName;

	public BookMediaItem(MediaImportInterface importElement, String bookName)
	{
		super(importElement, null);
		this.bookName = bookName;
	}

	public String getBookName()
	{
		return bookName;
	}
}

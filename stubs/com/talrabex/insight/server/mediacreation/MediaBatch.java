// Stand-in for the media library's media batch: holds the batch's profile, collection, name and directories.
package com.talrabex.insight.server.mediacreation;

import com.talrabex.insight.server.CollectionKeyWrapper;

public class MediaBatch implements IMediaBatch
{
	private final Integer id;
	private final IMediaBatchProfile profile;
	private final CollectionKeyWrapper collectionKey;
	private final String name;
	private final String destDir;
	private final String description;
	private String lpsDir = "";

	public MediaBatch(Integer id, IMediaBatchProfile profile, CollectionKeyWrapper collectionKey, String name, String destDir,
			String description)
	{
		this.id = id;
		this.profile = profile;
		this.collectionKey = collectionKey;
		this.name = name;
		this.destDir = destDir;
		this.description = description;
	}

	public void setLpsDir(String lpsDir)
	{
		this.lpsDir = lpsDir;
	}
}

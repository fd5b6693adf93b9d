// Stand-in for the media library's collection key: the three parts that name a collection.
package com.talrabex.insight.server;

public class CollectionKeyWrapper
{
	private final String institutionId;
	private final String collectionId;
	private final String vcId;

	public CollectionKeyWrapper(String institutionId, String collectionId, String vcId)
	{
		this.institutionId = institutionId;
		this.collectionId = collectionId;
		this.vcId = vcId;
	}
}

// Stand-in for the media library's media batch: the destination a group of sources is processed into.
package com.talrabex.insight.server.mediacreation;

public interface IMediaBatch
{
	void setLpsDir(String lpsDir);
}

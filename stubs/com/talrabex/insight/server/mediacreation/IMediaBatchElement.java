// Stand-in for the media library's batch element: one source file of a media batch.
package com.talrabex.insight.server.mediacreation;

public interface IMediaBatchElement
{
	String getSourceFilename();
}

// Stand-in for the media library's import element interface: gives the batch element being imported.
package com.talrabex.insight.client.pcm;

import com.talrabex.insight.server.mediacreation.IMediaBatchElement;

public interface MediaImportInterface
{
	IMediaBatchElement getMediaBatchElement();
}

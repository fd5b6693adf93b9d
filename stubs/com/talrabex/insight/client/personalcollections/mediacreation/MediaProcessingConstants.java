// Stand-in for the media library's processing constants: the status codes of a processed media result.
package com.talrabex.insight.client.personalcollections.mediacreation;

public interface MediaProcessingConstants
{
	int PROCESSING_STATUS_SUCCESSFUL = 2;
	int PROCESSING_STATUS_FAILED = 3;
}

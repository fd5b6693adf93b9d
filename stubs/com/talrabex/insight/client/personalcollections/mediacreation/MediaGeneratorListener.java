// Stand-in for the media library's generator callbacks: progress, and the results of a run.
package com.talrabex.insight.client.personalcollections.mediacreation;

import java.util.List;

public interface MediaGeneratorListener
{
	void processingStarted(int currentProgress, int progressTotal);

	void processingSourceStarted(String sourcePath);

	void processingFinished();

	void processingCancelled();

	/**
	 * One ProcessedMediaResults per source, in the order of the sources.
	 */
	void setResults(List mediaGenerationResults);
}

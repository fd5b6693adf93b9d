package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.client.pcm.CLIMediaImportElement;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaGenerator;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaGeneratorListener;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaProcessingConstants;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.core.license.InsightLicenseClientManager;
import com.talrabex.insight.server.CollectionKeyWrapper;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.IMediaBatch;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfile;
import com.talrabex.insight.server.mediacreation.MediaBatch;
import com.talrabex.insight.server.mediacreation.MediaBatchElement;
import com.talrabex.insight.server.util.metadata.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Processes images through the Insight media generator and records each generated resolution
 * as a media element.
 */
public class ImageProcessor extends FileProcessor
{

	/**
	 * Static, so each constructor's license check overwrites the value seen by every instance.
	 */
	protected static boolean LICENSED_JP2K_ENCODER = false;
	protected IMediaBatchProfile mediaBatchProfile;

	/**
	 * Shared by all instances. getSupportedExtensions returns this live vector, and
	 * resetFileExtensions changes it for everyone.
	 */
	private static Vector<String> fileExtensions = new Vector<String>();
	protected ProcessedMediaResults generatedMediaResults;


	static
	{
		fileExtensions.add("jpg");
		fileExtensions.add("jpeg");
		fileExtensions.add("tif");
		fileExtensions.add("tiff");
		fileExtensions.add("bmp");
		fileExtensions.add("gif");
		fileExtensions.add("jp2k");
		fileExtensions.add("png");
	};



	// Only setResults stores anything; the progress callbacks are no-ops.
	class MediaGeneratorListenerImpl implements MediaGeneratorListener
	{
		public List results;

		@Override public void processingStarted(int taskID, int itemCount)
		{
		}

		@Override public void processingSourceStarted(String sourceFullPath)
		{
		}

		@Override public void processingFinished()
		{
		}

		@Override public void processingCancelled()
		{
		}

		public void setResults(List mediaGenerationResults)
		{
			results = mediaGenerationResults;
		}
	}

	public static void main(String[] args)
	{
		// Arguments: file, batch id, base url, destination directory, cid. parseInt limits the
		// batch id to the int range.
		ImageProcessor pp = new ImageProcessor(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3], args[4]);
		pp.processFile(false);
	}

	public ImageProcessor()
	{
	}

	/**
	 * Create a new ImageProcessor object.
	 * 
	 * @param fn - file to process
	 * @param mediaId - batch id used in the media paths
	 * @param baseUri - base url prepended to the generated media paths
	 * @param destDir - local destination directory for the generated media
	 * @param cid - collection id
	 */
	public ImageProcessor(File fn, long mediaId, String baseUri, String destDir, String cid)
	{
		super(fn, mediaId, baseUri, destDir, cid);
		Debug.debugOut("inside ImageProcessor");

		InsightLicenseClientManager licenseManager = new InsightLicenseClientManager("License-Files");
		LICENSED_JP2K_ENCODER = licenseManager.checkInsightJp2kEncoderLicense(false);
		if (!LICENSED_JP2K_ENCODER)
		{
			System.out.println(" No Jpeg2000 Files will be generated during image processing.");
		}
	}

	/**
	 * @return a vector containing the supported file extensions.
	 */
	@Override public Vector<String> getSupportedExtensions()
	{
		return fileExtensions;
	}

	/**
	 * @return resulting media generated
	 */
	@Override public ProcessedMediaResults getGeneratedMediaResults()
	{
		return generatedMediaResults;
	}

	/**
	 * does not upload the source image if false.
	 */
	@Override public boolean processFile(boolean uploadSource)
	{
		// collection and batch directory for the generated media
		String lpsPath = cid + File.separator + Long.toString(batchId);

		mediaBatchProfile = IMediaBatchProfile.INSIGHT_JP2_BATCH_PROFILE;
		// The profile is a shared constant, so this setting also applies to every other user of
		// it.
		mediaBatchProfile.setLicensedJp2kEncoder(LICENSED_JP2K_ENCODER);
		try
		{
			IMediaBatch batch = new MediaBatch(new Integer(-1), mediaBatchProfile, new CollectionKeyWrapper("test", "test", "test"), "Test Batch",
							destDir, "");
			batch.setLpsDir(lpsPath);

			List<CLIMediaImportElement> sources = new ArrayList<CLIMediaImportElement>();
			sources.add(new CLIMediaImportElement(new MediaBatchElement(batch, f.getParent(), f.getName())));

			MediaGeneratorListenerImpl mgl = new MediaGeneratorListenerImpl();
			MediaGenerator mg = MediaGenerator.getInstance();
			mg.setSourceFileList(sources);
			mg.setDestinationDirectory(destDir);
			mg.setUploadSourceImage(uploadSource);
			
			mg.setLpsPath(lpsPath);
			mg.setResampleDuringResize(true);
			mg.setMediaGeneratorListener(mgl);
			boolean isBookMedia = false;

			mg.generateDestinationMedia(sources);
			List metadataTagList = mg.getMetaDataTagList();
			// This relies on setResults having been called during generateDestinationMedia; with a
			// single source, only the first result is read.
			generatedMediaResults = (ProcessedMediaResults)mgl.results.get(0);

			// Only a successful result is recorded. Any other status leaves mediaInfo empty, so
			// false is returned.
			if (generatedMediaResults.getStatus() == MediaProcessingConstants.PROCESSING_STATUS_SUCCESSFUL)
			{

				if (generatedMediaResults.getMediaType() == ImageFile.TYPE_BOOK)
				{
					isBookMedia = true;
				}

				addMediaDetail("title", generatedMediaResults.getSourceMediaItem().getImportElement().getMediaBatchElement().getSourceFilename());
				addMediaDetail("type", "Image");

				Vector<String> thumbUris = new Vector<String>();
				for (ProcessedMediaResolutionResults resolution : generatedMediaResults.getGeneratedResolutions())
				{
					if (resolution == null)
						continue;
					// Url shape: baseUrl + directory/cid/batchId/ + filename.
					String uri = baseUrl + constructMediaPath(resolution.resolution.getRelativeDirectoryPath()) + resolution.filename;
					int res = resolution.resolution.getResolutionNumber();
					// the source file is not recorded as size 2
					if ((res == 2) && resolution.resolution.getRelativeDirectoryPath().contains("SOURCE")){
						res = -1;
					}
					// larger resolutions carry their number and dimensions in the url
					if (res > 4)
					{
						// The adjusted res decides this. Example suffix:
						// "&resolution=5&height=800&width=600&". convertURLtoFilePath cuts it off
						// at the first "&".
						uri += "&resolution=" + resolution.resolution.getResolutionNumber() + "&height=" + (int)resolution.generatedDimensions.getHeight();
						uri += "&width=" + (int)resolution.generatedDimensions.getWidth() + "&";
					}
					System.out.println(resolution.resolution.getResolutionNumber() + "uri = " + uri);
					constructMediaElement(uri, resolution.mediaType, Integer.toString(resolution.format), res, resolution.generatedDimensions.getWidth(), resolution.generatedDimensions.getHeight());

					// The key uses the unadjusted resolution number, so a SOURCE resolution 2 is
					// still stored as "url2".
					addMediaDetail("url" + String.valueOf(resolution.resolution.getResolutionNumber()), uri);
					if (resolution.resolution.getRelativeDirectoryPath().contains("SOURCE"))
						addMediaDetail("source",uri);
					
					System.out.println("media info " + getMediaInfo());
				}

				if ((metadataTagList != null) && (metadataTagList.size() > 0))
				{
					// Tags are added last to first, after the media elements, so metadata.xml
					// lists media entries before tags.
					for (int i = metadataTagList.size(); i > 0; i--)
					{
						Tag tag = (Tag)metadataTagList.get(i - 1);
						addMetadata(tag.getKey(), tag.getValue());
					}
				}
				// The result of saveMetadata does not affect the return value; only mediaInfo
				// does.
				saveMetadata();
			}

			if (mediaInfo.size() <= 0)
			{
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Debug.debugOut(e);
			return false;
		}

	}

	/**
	 * This replaces the current list of file extensions this processor can use with the given string array.
	 * 
	 * @param fileExts String[] the new list of given file extensions.
	 */
	public void resetFileExtensions(String[] fileExts)
	{
		fileExtensions.clear();
		for (int i = 0; i < fileExts.length; i++)
		{
			fileExtensions.add(fileExts[i]);
		}
	}

	/**
	 * This removes all the current file extensions from the list.
	 */
	public void resetFileExtensions()
	{
		fileExtensions.clear();
	}

}

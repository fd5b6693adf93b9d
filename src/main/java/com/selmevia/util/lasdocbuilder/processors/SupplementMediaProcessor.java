/*
 * Turns one supplement file into generated media by handing it to the shared MediaGenerator inside
 * a one-element batch, then records a media element and URL details for each generated resolution.
 * When nothing was recorded, it fills in basic type, title, path and format details instead. The
 * accepted extensions are "pdf" plus the non-image extensions of MediaFileMetadata, held in one
 * static list that every instance shares and that the reset methods change for all of them.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.client.media.MediaFileMetadata;
import com.talrabex.insight.client.pcm.CLIMediaImportElement;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaGenerator;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaGeneratorListener;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaProcessingConstants;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.CollectionKeyWrapper;
import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.mediacreation.IMediaBatch;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfile;
import com.talrabex.insight.server.mediacreation.MediaBatch;
import com.talrabex.insight.server.mediacreation.MediaBatchElement;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SupplementMediaProcessor extends FileProcessor {
	
	String srcMediaName = null;
	/**
	 * Static, so a reset on any instance changes the list seen by every instance.
	 */
	private static Vector<String> fileExtensions = new Vector<String>();
	
	protected ProcessedMediaResults generatedMediaResults;
	
	static {
		fileExtensions.add("pdf");
		String ext=null;
		for(int i=0;i<MediaFileMetadata.NON_IMAGE_FILE_EXTS.size();i++){
			ext=(String) MediaFileMetadata.NON_IMAGE_FILE_EXTS.get(i);
			// Keeps only the text after the first dot, so an entry "x.abc" is added as "abc" and
			// an entry without a dot is added unchanged.
			if (ext.indexOf(".") >= 0) {	
				fileExtensions.add(ext
						.substring(ext.indexOf(".") + 1));
			} 
			else
				fileExtensions.add(ext);
			
		}
	}

	/**
	 * Takes six arguments and has no no-argument constructor, so it is created directly and never
	 * through the extension lookup.
	 */
	public SupplementMediaProcessor(File fn, long batchId, String srcMediaName, String baseURI, String destDir, String cid) {
		super(fn, batchId, baseURI, destDir, cid);
		this.srcMediaName= srcMediaName;

		Debug.debugOut("inside SupplementMediaProcessor");
		// This JVM-wide property takes effect only if AWT has not yet been initialised, so it also
		// affects any other code that later uses AWT.
		System.setProperty("java.awt.headless", "true");
	}

	@Override
	public Vector<String> getSupportedExtensions() {
		return fileExtensions;
	}

	@Override
	public boolean processFile(boolean uploadSource) {
		Debug.debugOut("processing");
		String pth = "";
		
		// This starts with the base dir (cid) and then the bid (batch id)
		String pathWithoutBatchBaseDir=cid+File.separator+Long.toString(batchId);
				
		//Create the batch to hold the source files
		IMediaBatch batch = new MediaBatch(new Integer(-1), IMediaBatchProfile.INSIGHT_JP2_BATCH_PROFILE, 
				new CollectionKeyWrapper("test","test","test"), "Test Batch", destDir, "");
		
		// The batch directory and the generator's path at setLpsPath must stay equal, because both
		// are built from the same cid/batchId string, for example cid "c7" and batch 42 give "c7"
		// + separator + "42".
		batch.setLpsDir(pathWithoutBatchBaseDir);
		
		//Create a list with the media that will be sent to media generator
        List<CLIMediaImportElement> sources = new ArrayList<CLIMediaImportElement>();
        // The source is identified by the parent directory and name of the file given to the
        // constructor.
        CLIMediaImportElement mediaImportElement = new CLIMediaImportElement(new MediaBatchElement(batch, f.getParent(), f.getName()));
        sources.add(mediaImportElement);
       
		//Create the listener used for the media generator
        class MediaGeneratorListenerImpl implements MediaGeneratorListener {
        	/**
        	 * Only setResults writes this, and the other callbacks do nothing. If addSupplMedia
        	 * returns without calling it, the field stays null, the read below throws, and the
        	 * catch turns that into a false return.
        	 */
        	public List results; 
				
            /**
             * Callback used to set the generated media results.
             * 
             * @param mediaGenerationResults The media generation result.
             */
            public void setResults(List mediaGenerationResults) {
            	this.results = mediaGenerationResults;
            }
            
			@Override
			public void processingStarted(int currentProgress, int progressTotal) {
			}

			@Override
			public void processingSourceStarted(String sourcePath) {
			}

			@Override
			public void processingFinished() {
			}

			@Override
			public void processingCancelled() {
			}
		}
        MediaGeneratorListenerImpl mgl = new MediaGeneratorListenerImpl();		
				
		try {
			//Instantiate the media generator (creates the resolutions)
			MediaGenerator mg= MediaGenerator.getInstance();
			mg.setDestinationDirectory(destDir);
			mg.setUploadSourceImage(false);
			mg.setLpsPath(pathWithoutBatchBaseDir);
	        mg.setResampleDuringResize(true);
			mg.setMediaGeneratorListener(mgl);
            mg.addSupplMedia(sources, srcMediaName);
            // Only the first result is used, because exactly one source was submitted.
            generatedMediaResults=(ProcessedMediaResults) mgl.results.get(0);
		
            // Resolution details are added only for a successful result; otherwise the basic details
            // below may be used.
            if (generatedMediaResults.getStatus() == MediaProcessingConstants.PROCESSING_STATUS_SUCCESSFUL) {
            	addMediaDetail("title", generatedMediaResults.getSourceMediaItem().getImportElement().getMediaBatchElement().getSourceFilename());
        		addMediaDetail("type",	"Image");
        		
	            for (ProcessedMediaResolutionResults resolution : generatedMediaResults.getGeneratedResolutions()) {
	    			if(resolution != null) {
	    				// The format and media type are set before the URI is built, because
	    				// getRelativeDirectoryPath is called with this mediaType.
	    				resolution.format = 17;
	            		resolution.mediaType = ImageFile.TYPE_SUPPLEMENT;
	    				String uri = baseUrl+constructMediaPath(resolution.resolution.getRelativeDirectoryPath(resolution.mediaType)) + resolution.filename;
	    				int res = resolution.resolution.getResolutionNumber();
	    				
	    				// Resolution 2 from a SOURCE directory is passed to constructMediaElement
	    				// as -1, but its detail key below still uses the real number, giving
	    				// "url2".
	    				if(res == 2 && resolution.resolution.getRelativeDirectoryPath().contains("SOURCE"))
	    					res=-1;
						// Resolutions above 4 get size query parameters, with the dimensions
						// truncated to int. For example, resolution 5 at 300.7 by 400.0 appends
						// "&resolution=5&height=300&width=400&".
						if (res>4){
							uri+= "&resolution="+resolution.resolution.getResolutionNumber()+"&height="+(int)(resolution.generatedDimensions.getHeight())
									+"&width="+(int)(resolution.generatedDimensions.getWidth())+"&";
						}
	    				log.info(resolution.resolution.getResolutionNumber()+"uri = "+ uri);
	    				constructMediaElement(uri, resolution.mediaType, Integer.toString(resolution.format),res,resolution.generatedDimensions.getWidth(),resolution.generatedDimensions.getHeight());
	    				addMediaDetail("url"+resolution.resolution.getResolutionNumber(), uri);
	    				// Whichever resolution lives in a SOURCE directory is also exposed under
	    				// the "source" key.
	    				if(resolution.resolution.getRelativeDirectoryPath().contains("SOURCE"))
	    					addMediaDetail("source", uri);
	    				log.info("media info " + getMediaInfo());
	    			}
	            }
	            // The metadata is saved once, after all resolutions have been recorded.
	            saveMetadata();
            	
            }
            // Any recorded detail, usually from a successful result, ends processing here. The
            // fallback below runs only when nothing was added, for example after a non-successful
            // status.
            if(mediaInfo.size()>0)
				return true;
							
			// in case supplement media processing produced no media info, fill in basic details here	
			int mediaType = ImageFile.TYPE_SUPPLEMENT;
			int mediaFormat = 17;

			addMediaDetail("type",
					ImageFile.getMediaTypeToString(mediaType));
			// The name and path are URL-encoded as UTF-8, so a space becomes "+".
			String outputFilename = URLEncoder.encode(f.getName(), "UTF-8");
			addMediaDetail("title", outputFilename);
			addMediaDetail("filePath", URLEncoder.encode(
					f.getPath(), "UTF-8"));
			addMediaDetail("format",
					ImageFile.getFormatTypeToString(mediaFormat));
        } catch (Exception e) {
			// Any failure, including from the generator or the encoding, is printed and logged and
			// reported as false rather than thrown.
			e.printStackTrace();
			log.info(e.toString());
			return false;
		}

		// Reached only after the fallback details have been filled in.
		return true;
	}
	
	
	@Override
	public void resetFileExtensions(String[] fileExts) {
		// The shared list is cleared and then refilled in the given order, and duplicates are
		// kept.
		fileExtensions.clear();
		for(int i=0;i<fileExts.length;i++)
			fileExtensions.add(fileExts[i]);
	}

	@Override
	public void resetFileExtensions() {
		fileExtensions.clear();
	}
	
	@Override
	public ProcessedMediaResults getGeneratedMediaResults() {
		// Null until processFile has read the generator's first result.
		return generatedMediaResults;
	}

}

/*
 * Handles jp2 files by having the shared MediaGenerator prepare a jp2 conversion, then running the
 * jpg found beside the jp2 through a plain ImageProcessor. The results are read back from the
 * listener registered on the generator. Each generated resolution becomes a media element and a
 * url detail. Resolutions above 4 get size query parameters and cause the jp2 to be copied to the
 * destination. Metadata tags are then added and saved, and success is judged by whether mediaInfo
 * holds any entries.
 */
package com.selmevia.util.lasdocbuilder.processors;

import com.talrabex.insight.client.pcm.CLIMediaImportElement;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaGenerator;
import com.talrabex.insight.client.personalcollections.mediacreation.MediaProcessingConstants;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.CollectionKeyWrapper;
import com.talrabex.insight.server.Debug;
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
 * Jp2Processor
 * Processes jp2 files through the jpg extracted from them.
 **/


public  class Jp2Processor extends ImageProcessor{


	public Jp2Processor (){

	}
	public Jp2Processor (File fn, long mediaId, String baseURI,String destDir, String cid){
		super (fn, mediaId, baseURI,  destDir, cid);

	}

	/**
	 * Only "jp2" is registered, and getSupportedExtensions hands back this same shared vector.
	 */
	protected static Vector <String> fileExtensions = new Vector <String> ();

	static {
		fileExtensions.add("jp2");
	}


	/**
	 * Extracts the jp2 file, processes the extracted jpg and records a media element
	 * for each generated resolution.
	 *
	 * @return true if any media element was created
	 */
	public boolean processFile (boolean uploadSource) {
		// For example, cid "abc" and batchId 42 give "abc/42" where the separator is "/".
		String lpsPath = this.cid + File.separator
		+ Long.toString(this.batchId);

// The profile is a static constant, so setting the encoder changes the object that every user of
// that constant shares.
mediaBatchProfile	= IMediaBatchProfile.INSIGHT_JP2_BATCH_PROFILE; //TODO: Decide on most importing IMediaBatchProfile to use.
mediaBatchProfile.setLicensedJp2kEncoder(LICENSED_JP2K_ENCODER);
try
{
// This batch only wraps the source file into a MediaBatchElement and carries the lps directory.
IMediaBatch batch = new MediaBatch(new Integer(-1), this.mediaBatchProfile,
new CollectionKeyWrapper("test","test","test"), "Test Batch", destDir, "");
batch.setLpsDir(lpsPath);

final List<CLIMediaImportElement> sources = new ArrayList<CLIMediaImportElement>();
sources.add(new CLIMediaImportElement
   (new MediaBatchElement(batch, f.getParent(), f.getName())));
MediaGeneratorListenerImpl mgl = new MediaGeneratorListenerImpl ();
MediaGenerator mg = MediaGenerator.getInstance();
mg.setSourceFileList(sources);
mg.setDestinationDirectory(destDir);
mg.setUploadSourceImage(uploadSource);
mg.setLpsPath(lpsPath); 
mg.setResampleDuringResize(true);
mg.setMediaGeneratorListener(mgl);

// This must run before the existence check below, since the jpg is expected to appear beside the
// jp2 afterwards.
mg.prepareJp2Convertion(sources);
String jp2file = f.getAbsolutePath();  
//the jpg extracted from the jp2 file sits next to it
File extractedFile = new File(jp2file.substring(0, jp2file.lastIndexOf('.'))+".jpg");
// Throwing here sends control to the catch block, so the method returns false.
if(!extractedFile.exists()) throw new Exception("Could not extract JP2 file: "+jp2file);
// Passing false keeps the extracted jpg from being uploaded as a source image.
ImageProcessor ip = new ImageProcessor(extractedFile, this.batchId, this.baseUrl,  this.destDir, this.cid);
if(ip.processFile(false)){
ip.getGeneratedMediaResults();
generatedMediaResults = (ProcessedMediaResults)mgl.results.get(0);
generatedMediaResults.setStatus(MediaProcessingConstants.PROCESSING_STATUS_SUCCESSFUL);
}



if(generatedMediaResults.getStatus()==MediaProcessingConstants.PROCESSING_STATUS_SUCCESSFUL){
String uri ;
int res ;
boolean hasSize5 = false ;
for(ProcessedMediaResolutionResults resolution:generatedMediaResults.getGeneratedResolutions()){
	if(resolution != null){
		uri = baseUrl +  constructMediaPath(resolution.resolution.getRelativeDirectoryPath()) + resolution.filename;
		res =resolution.resolution.getResolutionNumber();
		// A resolution 2 whose directory path contains "SOURCE" is recorded as -1, which keeps the
		// source copy apart from the generated resolution 2.
		if(res == 2 && resolution.resolution.getRelativeDirectoryPath().contains("SOURCE")) 
				res = -1;
		// For resolution 5 at 800x600, the uri gains "&resolution=5&height=600&width=800&".
		if(res > 4){	        	  			
			uri +="&resolution="+ resolution.resolution.getResolutionNumber();
			uri +="&height="+(int)resolution.generatedDimensions.getHeight();
			uri +="&width="+(int)resolution.generatedDimensions.getWidth() +"&";
			hasSize5 = true ;
		}
		constructMediaElement (uri, resolution.mediaType, Integer.toString( resolution.format), res , resolution.generatedDimensions.getWidth(), resolution.generatedDimensions.getHeight());
		// The key uses the unadjusted number, so a SOURCE resolution still gets "url2" as well as
		// "source".
		addMediaDetail ("url".concat(String.valueOf(resolution.resolution.getResolutionNumber())), uri);
		if(resolution.resolution.getRelativeDirectoryPath().contains("SOURCE")) 
			addMediaDetail ("source", uri);
	}
 	}
// The jp2 is copied only when at least one resolution above 4 was produced.
if(hasSize5)
	mg.copyJp2ToDestination(sources);

List metadataTagList =   mg.getMetaDataTagList();
	 if (metadataTagList != null && metadataTagList.size() > 0){
		  // Tags are walked from last to first, so addMetadata receives them in reverse list
		  // order.
		  for (int i = metadataTagList.size();  i>0; i--){
			  Tag tag = (Tag)metadataTagList.get(i-1);
			  addMetadata ( tag.getKey(), tag.getValue() );
      }
}


		// Metadata is saved only when processing reported success.
		saveMetadata ();
}
if(mediaInfo.size()>0)
return true;
else return false;

} catch (Exception e) {
// Any failure, including a missing extracted jpg, is printed, logged and reported as false.
e.printStackTrace();
Debug.debugOut(e);
return false;
}
}

	public Vector<String> getSupportedExtensions () {
		return fileExtensions;
	}

}

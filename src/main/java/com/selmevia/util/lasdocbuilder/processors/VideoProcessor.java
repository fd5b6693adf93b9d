/*
 * Declares a processor whose extension list holds only "mp4", kept in a static list that all
 * instances share, together with a static helper that uses JCodec to grab one video frame and save
 * it as an image.
 */
package com.selmevia.util.lasdocbuilder.processors;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

public class VideoProcessor extends FileProcessor {

	protected static Vector<String> fileExtensions = new Vector<String>();

	static {
		fileExtensions.add("mp4");
	}

	public VideoProcessor() {
		
	}
	
	public VideoProcessor(File fn, long mediaId, String baseURI, String destDir,
			String cid) {
		super(fn, mediaId, baseURI, destDir, cid);
	}

	@Override
	public boolean processFile(boolean uploadSource) {
		return false;
	}

	/**
	 * Writes the frame beside the input, named with the input's base name and the given extension.
	 * For example, /v/clip.mp4 with "png" gives /v/clip.png, and an existing file of that name is
	 * overwritten. The sloppy seek may land on a frame near frameNumber rather than exactly on it.
	 */
	public static void extractFrame(File input, int frameNumber, String outputExtension) throws IOException, JCodecException {
	    Picture pic = FrameGrab
	            .createFrameGrab(NIOUtils.readableChannel(input))
	            .seekToFrameSloppy(frameNumber).getNativeFrame();
	    BufferedImage frame=AWTUtil.toBufferedImage(pic);
	    // ImageIO.write returns false without writing anything when no writer exists for
	    // outputExtension, and that result is ignored here.
	    ImageIO.write(frame, outputExtension, new File(input.getAbsoluteFile().getParent()+"/"+FilenameUtils.getBaseName(input.getName())+"."+outputExtension));
	}

	@Override
	public Vector<String> getSupportedExtensions() {
		return fileExtensions;
	}

}

// Stand-in for the JDK's former com.sun.image.codec.jpeg API: writes the image through ImageIO's JPEG writer at the given quality.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder
{
	private final OutputStream out;

	JPEGImageEncoder(OutputStream out)
	{
		this.out = out;
	}

	/**
	 * The image argument is ignored in this stub; the JDK's former encoder built default
	 * parameters suited to the given image.
	 */
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image)
	{
		return new JPEGEncodeParam();
	}

	public void encode(BufferedImage image, JPEGEncodeParam param) throws IOException
	{
		Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new ImageFormatException("no JPEG writer available");
		ImageWriter writer = writers.next();
		ImageWriteParam writeParam = writer.getDefaultWriteParam();
		writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		writeParam.setCompressionQuality(param.quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try
		{
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), writeParam);
		}
		finally
		{
			ios.close();
			writer.dispose();
		}
	}
}

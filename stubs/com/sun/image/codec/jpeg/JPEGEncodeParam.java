// Stand-in for the JDK's former com.sun.image.codec.jpeg API: the encoding quality handed to ImageIO's JPEG writer.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam
{
	float quality = 0.75f;

	/**
	 * The baseline flag is kept for the callers' sake; ImageIO's writer always writes baseline JPEG.
	 */
	public void setQuality(float quality, boolean forceBaseline)
	{
		this.quality = quality;
	}
}

// Stand-in for the JDK's former com.sun.image.codec.jpeg API (removed in Java 7): encoders hand on to ImageIO's JPEG writer.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec
{
	public static JPEGImageEncoder createJPEGEncoder(OutputStream out)
	{
		return new JPEGImageEncoder(out);
	}
}

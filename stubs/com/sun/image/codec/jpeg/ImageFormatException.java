// Stand-in for the JDK's former com.sun.image.codec.jpeg API: an unchecked encoding failure.
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException
{
	public ImageFormatException(String message)
	{
		super(message);
	}
}

// Stand-in for the media library's debug output: messages to standard out, throwables to standard error.
package com.talrabex.insight.server;

public class Debug
{
	public static void debugOut(String message)
	{
		System.out.println(message);
	}

	public static void debugOut(Throwable t)
	{
		t.printStackTrace();
	}
}

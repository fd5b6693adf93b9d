// Stand-in for the media library's date wrapper: its text is a timestamp that is safe in a file name.
package com.talrabex.insight.server;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleDate
{
	private final Date date;

	public SimpleDate(Date date)
	{
		this.date = date;
	}

	public String toString()
	{
		return new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(date);
	}
}

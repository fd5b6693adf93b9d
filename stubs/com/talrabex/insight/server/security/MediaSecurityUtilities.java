// Stand-in for the media server's upload: checks that each listed file exists and sends nothing.
package com.talrabex.insight.server.security;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaSecurityUtilities
{
	public static void uploadMediaFiles(List<String> localFiles, String baseUrl, String destDir, boolean overwrite)
			throws FileNotFoundException
	{
		for (String file : localFiles)
		{
			if (!new File(file).isFile())
				throw new FileNotFoundException(file);
		}
	}
}

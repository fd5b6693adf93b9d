// Stand-in for the licence server client: it always refuses. No key, setting or flag turns a licence on.
package com.talrabex.insight.core.license;

public class InsightLicenseClientManager
{
	private final String licenseDirectory;

	public InsightLicenseClientManager(String licenseDirectory)
	{
		this.licenseDirectory = licenseDirectory;
	}

	public boolean checkInsightJp2kEncoderLicense(boolean showDialog)
	{
		System.out.println("JPEG 2000 encoder licence refused (" + licenseDirectory + ")");
		return false;
	}
}

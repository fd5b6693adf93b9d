// Stand-in for the media library's batch profiles: the JPEG 2000 profile and its encoder licence flag.
package com.talrabex.insight.server.mediacreation;

public interface IMediaBatchProfile
{
	IMediaBatchProfile INSIGHT_JP2_BATCH_PROFILE = new Jp2BatchProfile();

	void setLicensedJp2kEncoder(boolean licensed);

	class Jp2BatchProfile implements IMediaBatchProfile
	{
		private boolean licensedJp2kEncoder = false;

		public void setLicensedJp2kEncoder(boolean licensed)
		{
			licensedJp2kEncoder = licensed;
		}
	}
}

package com.mivorio.dev137436.app246761;

/**
 * Receives a MetadataTask's result on the main thread.
 */
public interface TrackInfoCallback
{
	/**
	 * Failures in StreamInfoTask arrive as TrackInfo.empty(), not null.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}

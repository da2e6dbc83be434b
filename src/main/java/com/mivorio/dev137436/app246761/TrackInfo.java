package com.mivorio.dev137436.app246761;

/**
 * What a stream's server or a file says about the track: the SHOUTCAST figures and the title.
 * The shared empty() instance means nothing is known; the screen compares against it by
 * identity.
 */
public class TrackInfo
{
	/**
	 * Unknown info is tested with == against this instance, so a new all-zero TrackInfo does not
	 * count as empty.
	 */
	private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * Holds the STREAMSTATUS field of the status line.
	 */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String streamTitle;

	/**
	 * The arguments come in the order of the SHOUTCAST status line (7.html).
	 */
	TrackInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	public String getStreamTitle()
	{
		return streamTitle;
	}

	public static TrackInfo empty()
	{
		return EMPTY;
	}
}

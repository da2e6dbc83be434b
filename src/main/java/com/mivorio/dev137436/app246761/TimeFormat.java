package com.mivorio.dev137436.app246761;

/**
 * Elapsed time as the player screen shows it: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	public static String format(int ms)
	{
		// Truncates: 59999 ms shows "0:59". Hours never wrap: 36061000 ms shows "10:01:01".
		int totalSeconds = ms / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;

		if (hours > 0)
		{
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
	}
}

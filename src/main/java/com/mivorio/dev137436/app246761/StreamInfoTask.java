package com.mivorio.dev137436.app246761;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTCAST status page (7.html) of the server a stream URI points at.
 */
public class StreamInfoTask extends MetadataTask<String>
{
	private static final int TIMEOUT_MS = 10000;
	/**
	 * A status page is one short line. The read stops here so a server that answers with the
	 * stream itself cannot keep the task reading.
	 */
	private static final int MAX_PAGE_LENGTH = 4096;
	/**
	 * DOTALL lets the body span lines; the reluctant group stops at the first </body>.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public StreamInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		HttpURLConnection connection = null;

		try
		{
			// The status page sits at the root of the stream's server, whatever the stream's path.
			// SHOUTCAST serves 7.html only to browsers; other clients get the stream.
			connection = DownloadHelper.openConnection(new URL(new URL(uris[0]), "/7.html").toString(),
					null, "Mozilla/5.0", TIMEOUT_MS, TIMEOUT_MS);

			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			char[] page = new char[MAX_PAGE_LENGTH];
			int length = 0;
			int count;

			// read may return fewer chars than asked; the loop fills the buffer until it is full
			// or the stream ends.
			while (length < page.length && (count = reader.read(page, length, page.length - length)) != -1)
			{
				length += count;
			}

			return parse(new String(page, 0, length));
		}
		catch (IOException | RuntimeException e)
		{
			// Network errors and malformed URIs both give the shared empty instance, never null.
			return TrackInfo.empty();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Parses "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE",
	 * bare or inside the page's body. The song title is everything after the sixth comma, so it
	 * may hold commas. Anything else gives TrackInfo.empty().
	 */
	static TrackInfo parse(String page)
	{
		Matcher body = BODY.matcher(page);
		// Limit 7 leaves later commas in the title: "5,1,9,100,4,128,Artist, Song" gives the title
		// "Artist, Song".
		String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);

		if (fields.length < 7)
		{
			return TrackInfo.empty();
		}

		try
		{
			return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e)
		{
			return TrackInfo.empty();
		}
	}
}

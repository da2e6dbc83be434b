package com.mivorio.dev137436.app246761;

import android.media.MediaMetadataRetriever;

/**
 * Reads the title a file that is not an asset carries in its own metadata, from its path or
 * URI. A file without one, or one that cannot be read, gives TrackInfo.empty().
 */
public class InfoFetchTask extends MetadataTask<String>
{
	public InfoFetchTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// Takes a path or URI string; one that cannot be read throws and is caught below.
			retriever.setDataSource(uris[0]);
			return readTitle(retriever);
		}
		catch (RuntimeException e)
		{
			return TrackInfo.empty();
		}
		finally
		{
			try
			{
				// Frees the retriever whether or not reading succeeded.
				retriever.release();
			}
			catch (Exception e)
			{
				// Nothing is left to do with it.
			}
		}
	}
}

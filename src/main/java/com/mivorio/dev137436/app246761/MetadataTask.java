package com.mivorio.dev137436.app246761;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's information in the background and hands it to the callback on the main
 * thread. A cancelled task delivers nothing: AsyncTask then calls onCancelled instead of
 * onPostExecute.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
	private final TrackInfoCallback callback;

	MetadataTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		// Runs on the main thread, and only for a task that was not cancelled.
		callback.onTrackInfo(trackInfo);
	}

	/**
	 * The title the retriever's file carries; TrackInfo.empty() when it has none.
	 */
	static TrackInfo readTitle(MediaMetadataRetriever retriever)
	{
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

		// An empty title counts as none. Every numeric field is 0; only the title is set.
		return (title == null || title.length() == 0) ? TrackInfo.empty() : new TrackInfo(0, 0, 0, 0, 0, 0, title);
	}
}

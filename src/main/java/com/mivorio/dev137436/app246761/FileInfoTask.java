package com.mivorio.dev137436.app246761;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title an asset file carries in its own metadata. A file without one, or one that
 * cannot be read, gives TrackInfo.empty().
 */
public class FileInfoTask extends MetadataTask<AssetFileDescriptor>
{
	public FileInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assetFds)
	{
		AssetFileDescriptor assetFd = assetFds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try
		{
			// The offset and length limit reading to the asset's own bytes within its descriptor.
			retriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
			return readTitle(retriever);
		}
		catch (RuntimeException e)
		{
			// setDataSource throws a RuntimeException for a file it cannot read.
			return TrackInfo.empty();
		}
		finally
		{
			try
			{
				retriever.release();
				// The descriptor is closed here, so callers must not use it after executing the
				// task.
				assetFd.close();
			}
			catch (Exception e)
			{
				// Nothing is left to do with them.
			}
		}
	}
}

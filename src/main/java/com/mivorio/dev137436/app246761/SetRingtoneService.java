/*
 * An IntentService worker: onHandleIntent reads the item, asset folder and ringtone type from the
 * intent, passes them to setRingtone, and turns any exception into the ERROR broadcast instead of
 * RINGTONE_SET. setRingtone maps the type to a public folder and a MediaStore flag, opens the
 * source, copies the bytes by one of two routes chosen by the Android version, and registers the
 * entry through insert before making it the default.
 */
package com.mivorio.dev137436.app246761;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an audio item's file into the public Ringtones, Notifications or Alarms folder, adds it
 * to MediaStore and makes it the default sound of that type. Answers with a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev137436.app246761.SetRingtoneService.";

	/**
	 * A missing ringtone type reads as 0, which matches no RingtoneManager type in the switch, so
	 * the request ends in ERROR.
	 */
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

		// Each intent gets exactly one answer: any failure, from a bad type to an I/O or
		// MediaStore error, lands in the catch.
		try
		{
			setRingtone(item, folder, type);
			broadcast(new Intent(BROADCAST_RINGTONE_SET));
		}
		catch (Exception e)
		{
			broadcast(new Intent(BROADCAST_ERROR));
		}
	}

	private void setRingtone(AudioItem item, String folder, int type) throws Exception
	{
		String directory;
		String flag;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.Media.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				throw new IllegalArgumentException("Unknown ringtone type " + type);
		}

		// Only a local copy can be made, so a missing item or URI, a stream, or a remote item is
		// refused before any stream opens.
		if (item == null || item.uri == null || item.type.isStream() || item.isRemote())
		{
			throw new IllegalArgumentException("No file to copy");
		}

		String name = Uri.parse(item.uri).getLastPathSegment();
		// For "Song.MP3" the extension "mp3" is looked up in lower case and gives audio/mpeg; a
		// name without a dot gets null here and falls back to audio/mpeg below.
		int dot = name.lastIndexOf('.');
		String mimeType = (dot < 0) ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());

		// Assets are read relative to the folder extra, e.g. folder "audio" and uri "x.mp3" open
		// asset "audio/x.mp3"; other items are read from their URI's file path.
		InputStream in = item.isAsset()
				? getAssets().open(folder + "/" + item.uri)
				: new FileInputStream(Uri.parse(item.uri).getPath());

		try
		{
			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
			values.put(flag, true);

			Uri uri;
			OutputStream out;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			{
				// The file is written first, then MediaStore is told where it lies.
				File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);

				target.getParentFile().mkdirs();
				out = new FileOutputStream(target);
				// uri stays null here so the MediaStore entry is created only after the file is
				// fully written.
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				uri = null;
			}
			else
			{
				// From Android 10 MediaStore owns the path: it places the entry in the same public
				// folder and the bytes are written through the entry.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// insert throws rather than return null, so openOutputStream always gets a real
				// entry.
				uri = insert(values);
				out = getContentResolver().openOutputStream(uri);
			}

			try
			{
				byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				// Closing in finally releases the output even when a read or write fails.
				out.close();
			}

			if (uri == null)
			{
				uri = insert(values);
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		finally
		{
			in.close();
		}
	}

	private Uri insert(ContentValues values)
	{
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

		if (uri == null)
		{
			throw new IllegalStateException("MediaStore refused " + values.get(MediaStore.MediaColumns.TITLE));
		}

		return uri;
	}

	private void broadcast(Intent intent)
	{
		// Receivers must list CATEGORY_DEFAULT in their filter, since a filter lacking a category
		// the intent carries does not match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}

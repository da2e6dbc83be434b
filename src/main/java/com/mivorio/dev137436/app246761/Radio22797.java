package com.mivorio.dev137436.app246761;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the control buttons and as both the item-click and
 * context-menu listener handed to each PlaylistAdapter it creates.
 */
public class Radio22797 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate, or -1 when
	 * absent; share actions pass it to ActivityNames.getTitle for their fallback text.
	 */
	int activityIndex = -1;
	/**
	 * The request code and playlist position are stored while a permission request or dialog is
	 * open. They are reset to -1 when it ends, so a late result never acts on a stale item.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist position handed to requestWriteSettingsPermission and
	 * requestRingtonePermission. It is later passed to setRingtoneFromItem.
	 */
	private int pendingPosition = -1;
	/**
	 * Overwritten from PodcastPreferences on every onStart; the intents sent to the service in
	 * this class carry the literal player type 3.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Both dialog ids go through showDialog and removeDialog, and onCreateDialog and
	 * onPrepareDialog switch on them to build and fill the matching dialog.
	 */
	private static final int DIALOG_PROGRESS_METADATA = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	// Context menu groups.
	private static final int MENU_RINGTONE = 1;
	/**
	 * A menu entry's group id picks the action and its item id carries the playlist position, so
	 * onContextItemSelected needs no separate lookup of the row.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are handled in onContextItemSelected, while onCreateItemContextMenu adds
	 * entries only for groups 1, 2, 3, 4 and 6.
	 */
	private static final int MENU_DOWNLOAD_COMPLETE_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD_DOWNLOAD = 12;
	private static final int MENU_DOWNLOAD_CANCEL = 13;
	private static final int MENU_DOWNLOADING_PLAY_NOW = 14;
	private static final int MENU_DOWNLOADING_PLAY = 15;
	private static final int MENU_DOWNLOADING_PLAY_WHEN_READY = 16;
	private static final int MENU_DOWNLOADING_STOP = 17;
	private static final int MENU_DOWNLOAD_STREAM = 18;
	private static final int MENU_DOWNLOAD_DELETE = 19;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * under StatusText and compared with R.string.no_track to decide whether a stop clears the
	 * title.
	 */
	private String statusText;
	/**
	 * Background of the music_controls strip, taken from the toolbar swatch once one is ready.
	 */
	private int toolbarColor;
	/**
	 * Set from the binder's weak reference when the cache service connects; a disconnect clears
	 * only cacheBound, so this reference stays set.
	 */
	private AudioCacheService cacheService;
	/**
	 * At most one sync pass is tracked here; startCacheSync starts a task only while this is null,
	 * and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Each receiver field is non-null exactly while it is registered with broadcastManager;
	 * onStart registers only the null ones and onStop unregisters and nulls them.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A single Toast is reused by showToast so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * The list shown on screen; replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED results and by
	 * the service's own copy when the service connects already playing the same list.
	 */
	private Playlist playlist;
	/**
	 * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	private AudioCacheTask cacheTask;
	/**
	 * True only between onServiceConnected of cacheConnection and onStop or a disconnect; it gates
	 * both startCacheSync and the unbind in onStop.
	 */
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Each flag gates both the entry added in onCreateItemContextMenu and the matching branch in
	 * onContextItemSelected, so one flag turns an action off in both places.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	
	/**
	 * When the cache service connects, points the audio cache at audio_cache.dat, asks
	 * AudioCacheLoader to merge this playlist's own cache file, and then starts a sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder wraps a weak reference to the service object, so the cast reads the live
			// service through it.
			cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
			cacheBound = true;
			{
				// Without a loaded cacheMap the cache file is switched directly; with a map loaded
				// from a different file, true is passed only when no current file name is
				// recorded, otherwise the old file is saved and released before switching.
				String soundCacheFileName = "audio_cache.dat";
				AudioCacheService audioCache = cacheService;

				if (soundCacheFileName.length() > 0)
				{
					if (audioCache.cacheMap != null)
					{
						if (!soundCacheFileName.equals(audioCache.currentFileName))
						{
							if (audioCache.currentFileName == null || audioCache.currentFileName.length() <= 0)
							{
								audioCache.switchCacheFile(soundCacheFileName, true);
							}
							else
							{
								// Save the previous cache before switching files.
								audioCache.saveCache(audioCache.currentFileName);
								audioCache.releaseCache(audioCache.currentFileName);
								audioCache.switchCacheFile(soundCacheFileName, false);
							}
						}
					}
					else
					{
						audioCache.switchCacheFile(soundCacheFileName, false);
					}
				}
			}
			{
				// A per-playlist cache file merged into the audio cache above rather than switched
				// to.
				String playlistCacheFileName = "Radio22797_cache.dat";
				AudioCacheService audioCache = cacheService;

				if (playlistCacheFileName.length() > 0)
				{
					boolean notFound = false;
					// A notfound_ entry in the service's own preferences marks this playlist cache
					// file as known to be absent, which skips starting the loader.
					SharedPreferences prefs = audioCache.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

					if (prefs != null)
					{
						notFound = prefs.getBoolean("notfound_" + playlistCacheFileName, false);
					}

					// The loader also is not started when the audio cache already has this file as
					// its current one.
					if (!notFound && !playlistCacheFileName.equals(audioCache.currentFileName))
					{
						// Merge the playlist's cache into the audio cache.
						Intent loaderIntent = new Intent(audioCache, AudioCacheLoader.class);
						loaderIntent.putExtra("com.mivorio.dev137436.app246761.extra.FILENAME", playlistCacheFileName);
						loaderIntent.putExtra("com.mivorio.dev137436.app246761.extra.MERGE_AND_DELETE", true);
						audioCache.startService(loaderIntent);
					}
				}
			}
			// Runs only if a playlist is already present; when it is not, refreshPlaylistView
			// starts the pass once the playlist arrives.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// With cacheBound false, onStop does not unbind this connection and startCacheSync
			// starts no new pass until the service connects again.
			cacheBound = false;
			cacheTask = null;
		}
	};
	
	/**
	 * Saved and restored under the key LastBad7Html; isNewMetadata treats a stream URI equal to it
	 * as not new, which makes onPrepareDialog show the info dialog without fetching.
	 */
	volatile String lastMetadataHtml;

	/**
	 * Yields "radio_event" by lower-casing the prefix and adding the suffix.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio22797_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * The playlist is handed over through the static setCurrentPlaylist before startService, so it
	 * is in place when the SAVE intent reaches the manager; the answer comes back as
	 * PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
        Intent saveIntent = new Intent("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.SAVE", null, this, Radio22797_PlaylistManager.class);
        
        saveIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME", "Radio22797_playlist.json");
        Radio22797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}

	/**
	 * Builds "title (album, artist, year)" with only the present parts, for example Song, no
	 * album, artist B and year 1999 give "Song (B, 1999)"; remote items get their URI appended
	 * after a space, and an untitled item falls back to its URI alone.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
            if (item.title != null && item.title.length() > 0)
            {
                nowPlayingText = item.title;
                
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasArtist)
                        {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }
                
                if (item.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlayingText = item.uri;
            }
		}

		// Every path, including a null item that leaves the text empty, is wrapped in the
		// listening_to format string.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll row and runs any auto-play
	 * still waiting; without a RecyclerView it does nothing.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		// Called here because this is where the playlist usually first becomes non-null after a
		// load or expand.
		startCacheSync();

		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist into the existing adapter.
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position.
		{
			// listIndex is the first fully visible row stored by savePlaylistState, defaulting to
			// 0 when nothing was stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

	        if (prefs != null)
	        {
		        int listIndex = prefs.getInt("listIndex", 0);

		        if (layoutManager != null)
		        {
		        	layoutManager.scrollToPosition(listIndex);
		        }
	        }
		}

		if (playlist != null)
		{
			if (audioService != null)
			{
				// The launch index plays only when the service is stopped, or paused on a
				// different playlist, so music already running on this list is not restarted; the
				// index is cleared either way so it fires at most once.
				if (autoPlayIndex >= 0)
				{
					boolean differentPlaylist = !playlist.isSame(audioService.getPlaylist());
					
					if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
					{
						playTrack(autoPlayIndex);
					}
					
					autoPlayIndex = -1;
				}
				else if (autoPlayPending)
				{
					boolean differentPlaylist = !playlist.isSame(audioService.getPlaylist());
					
					if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
					{
						playTrack(0);
					}
				}
				else
				{
					// With neither auto-play request pending there is nothing to clear, so the
					// method ends here.
					return;
				}
				
				// Reached only after one of the auto-play branches, when a service was bound.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Reconciles the cache records with the files once the cache service is bound and a playlist
	 * is shown; onStop cancels the task.
	 */
	private void startCacheSync()
	{
		// Needs the bound cache service and a playlist, and no pass already started since the last
		// onStop.
		if (cacheBound && playlist != null && cacheSyncTask == null)
		{
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's player state name and current index;
	 * NO_POSITION, as with an empty list, is stored as row 0, and commit writes synchronously
	 * before the screen goes away.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null)
				{
					edit.putInt("listIndex", firstPosition);

					if (playlist != null)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * -1 means no swatch colour: the text colour then comes from the toolbar_theme attribute when
	 * the theme defines one, otherwise the previous textColor is kept.
	 */
	private void applyToolbarTheme(int colorPrimary)
	{
		if (colorPrimary == -1)
		{
			int themeAttr = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
			
			if (themeAttr != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeAttr));
			}
		}
		else
		{
			textColor = colorPrimary;
		}
		
		// iconColor starts from the text colour and is replaced only when the toolbar theme can
		// derive its own from it.
		iconColor = textColor;

		{
			int themeAttr = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
			
			if (themeAttr != 0)
			{
				iconColor = ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, themeAttr), textColor);
			}
		}
		
		{
			// The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
			// colour, and the title and time texts get the same colour.
			ImageView imageView = (ImageView)findViewById(R.id.play);
			
			if (imageView != null)
			{
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			ImageView imageView = (ImageView)findViewById(R.id.pause);
			
			if (imageView != null)
			{
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}

		{
			TextView textView = (TextView)findViewById(R.id.track_title);
		
			if (textView != null)
			{
				textView.setTextColor(textColor);
			}
		}

		{
			TextView textView = (TextView)findViewById(R.id.time_current);
		
			if (textView != null)
			{
				textView.setTextColor(textColor);
			}
		}

		{
			ImageView imageView = (ImageView)findViewById(R.id.stop);
			
			if (imageView != null)
			{
				imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int colorPrimary)
	{
		// A swatch colour of -1 leaves the music controls background unchanged, but the text
		// colours are still reapplied.
		if (color != -1)
		{
			toolbarColor = color;

			LinearLayout layoutMusic = (LinearLayout)findViewById(R.id.music_controls);
			
			if (layoutMusic != null)
			{
				layoutMusic.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(colorPrimary);
	}

	/**
	 * Before Android M apps could write system settings without asking, so only M and later check
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		// Check for permission to write to the Settings
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; otherwise a phone type of
	 * PHONE_TYPE_NONE, as on devices without a phone radio, means no telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tpm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if (tpm != null)
		{
            int phoneType = tpm.getPhoneType();

            return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return true;
	}

	/**
	 * The type must be RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, which
	 * getRingtoneTypeName maps to ringtone, notification sound and alarm sound. Any other value
	 * makes that method throw on the storage-error path.
	 */
	private void setRingtoneFromItem(int position, int type)
	{
		// Ensure we have external storage.
		String externalStorageState = Environment.getExternalStorageState();

		// Only a fully mounted, writable volume passes; a read-only mount is reported as no
		// external storage.
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

			return;
		}

		// Get the AudioItem.
		AudioItem audioItem = null;

		// An index outside the playlist leaves audioItem null and ends in the could-not-get-item
		// toast below.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				audioItem = playlist.getItem(position);
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

			return;
		}

		// Start the service that copies the file and sets it as ringtone.
		if (audioItem != null)
		{
			// Live streams have no file to copy, so they are refused for every sound type.
			if (audioItem.type.isStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

				return;
			}

			if (!hasTelephony())
			{
				// Only the ringtone needs telephony. Notification and alarm sounds are still
				// allowed on devices without a phone radio.
				if (type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

					return;
				}
			}

			// SetRingtoneService receives the item, the playlist folder and the RingtoneManager
			// type, and reports back with RINGTONE_SET or ERROR broadcasts.
			Intent serviceIntent = new Intent(this, SetRingtoneService.class);

			serviceIntent.putExtra("com.mivorio.dev137436.app246761.SetRingtoneService.AUDIO_ITEM", audioItem);
			serviceIntent.putExtra("com.mivorio.dev137436.app246761.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			serviceIntent.putExtra("com.mivorio.dev137436.app246761.SetRingtoneService.RINGTONE_TYPE", type);
			startService(serviceIntent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

			return;
		}
	}

	/**
	 * Keeps the request code and position, then asks the user to grant write-settings access; the
	 * positive button opens the system screen and onActivityResult with code 50 picks the flow
	 * back up from the stored values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The package: URI opens the write-settings page for this app alone,
							// and request code 50 is what onActivityResult waits for.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app246761"));
							startActivityForResult(intent, 50);
							break;

						// Cancel, or any other button, drops the stored request so a later result
						// cannot act on it.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
							
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
		});
	}

	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Once storage
	 * permission is granted, the item at position is set as that type.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		
		// Check for permission to write to the external storage.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED)
		{
			// When the system says an explanation is due, the request is made only after the user
			// accepts the dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The listener runs later, so it reads the stored
									// pendingRequestCode rather than a captured argument.
									ActivityCompat.requestPermissions(Radio22797.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
									
								default:
									pendingRequestCode = -1;
									pendingPosition = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPosition = -1;
						}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted.
			switch (requestCode)
			{
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The permission result carries only the request code, so the row comes from pendingPosition;
	 * an empty grantResults, as when the prompt is interrupted, counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Handle permission results.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted.
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
	
			case 2:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted.
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
	
			case 3:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted.
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
	
			// Codes this screen did not issue go to the base class, and the stored request is
			// still cleared afterwards.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; a back
	 * press or outside touch reaches the cancel listener instead.
	 */
	private void showPermissionDialog(final String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);

		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener).
			create().
			show();
	}
	
	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringResId;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(stringResId);
	}
	
	/**
	 * Compares by isSame rather than by reference, so a reloaded copy of the same list still
	 * counts; false whenever either side is missing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Null or empty text is ignored, so callers may pass a message that may be absent.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the screen's playlist, then stores its name as
	 * REPEAT_MODE; the preference is written even when neither is present.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		SharedPreferences pref_file = getModePreferences();

        if (pref_file != null)
        {
        	SharedPreferences.Editor pref_edit = pref_file.edit();

        	if (pref_edit != null)
        	{
        		pref_edit.putString("REPEAT_MODE", mode.name());
        		pref_edit.commit();
        	}
        }

		if (message != null && message.length() > 0)
        {
			showToast(message);
        }
	}
	
	/**
	 * The screen's playlist wins, then the service's, and SEQUENTIAL is used when neither exists.
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode mode;

		if (playlist != null)
		{
			mode = playlist.playlistMode;
		}
		else if (audioService != null)
		{
			mode = audioService.getPlaylistMode();
		}
		else
		{
			mode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return mode;
	}
	
	/**
	 * One preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.mivorio.dev137436.app246761.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Sets the mode field on the screen's playlist and on the service's playlist object; when both
	 * are the same object, it is simply set twice.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = mode;
		}
		
		Playlist audioPlaylist = null;
		
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		
		if (audioPlaylist != null)
		{
			audioPlaylist.playlistMode = mode;
		}
		
		SharedPreferences pref_file = getModePreferences();
		
        if (pref_file != null)
        {
        	SharedPreferences.Editor pref_edit = pref_file.edit();
		
        	if (pref_edit != null)
        	{
        		pref_edit.putString("PLAYLIST_MODE", mode.name());
        		pref_edit.commit();
        	}
        }

		if (message != null && message.length() > 0)
        {
			showToast(message);
        }
	}
	
	/**
	 * Expands the refresh action view to show progress; if the menu has not been built yet,
	 * startProgressPending asks onCreateOptionsMenu to do it, and it is reset once the item
	 * exists.
	 */
	private void updateRefreshItem()
	{
		boolean startProgress = false;
		
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
			startProgress = true;
		}
		
		startProgressPending = startProgress;
	}
	
	/**
	 * Collapsing the action view ends the progress display, and the pending start is dropped so a
	 * later menu build does not show it again.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressPending = false;
	}
	
	/**
	 * Publishes a playlist shell built from the resource name and modes, then asks the manager to
	 * fill it from the four track arrays and save it to the JSON file; the result returns as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		// Start the intent to expand the playlist.
        Intent expandIntent = new Intent("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio22797_PlaylistManager.class);
        Playlist.PlaylistExpander expanderTask = new Playlist.PlaylistExpander(this);

		expanderTask.resourceName = "Radio22797/radio_playlist_246761_137436_22797";
		// Repeat is always OFF for a fresh expand, while the shuffle mode carries over from the
		// current playlist or service.
		expanderTask.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expanderTask.playlistMode = getPlaylistMode();
		expanderTask.repeatMode = Playlist.RepeatMode.OFF;
		expanderTask.ownerClassName = getClass().getName();
		
		Radio22797_PlaylistManager.setCurrentPlaylist(expanderTask.build());
		
        expandIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILES_RES_ID", R.array.Radio22797_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio22797_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio22797_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio22797_track_types);
        
        expandIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME", "Radio22797_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        
        // Shows progress until the expanded broadcast or an ERROR_EXPANDING status arrives.
        updateRefreshItem();
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand from resources instead; callers pass one day or 0 as the maximum age.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis)
	{
        Intent loadIntent = new Intent("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.LOAD", null, this, Radio22797_PlaylistManager.class);
        
        loadIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME", "Radio22797_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);        
        startService(loadIntent);
	}
	
	/**
	 * Updates the controls only while the service is playing this playlist; the title is rewritten
	 * only when the cached title view was dropped, as onStop and playTrack do.
	 */
	private void refreshPlayerUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekPos = audioService.getPosition();
					
					// A position of -1 is shown as 0:00.
					if (seekPos != -1)
					{
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// The first progress tick is posted one second ahead, and progressUpdater
						// keeps reposting while playback lasts.
						if (currentTimeView != null)
						{
							// Start updating the progress.
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int rotation = -1;

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible; pause shows only while the service plays this
		// playlist, so playback of another list leaves the play button showing.
		boolean showPauseButton = (isPlaying && isPlayingThisPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
        }
		
		if (playButton != null)
		{
			if (showPauseButton)
			{
		        playButton.setVisibility(View.GONE);
			}
			else
			{
		        playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		
		if (pauseButton != null)
		{
			if (showPauseButton)
			{
		        pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
		        pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Finds the time view on first use and caches it; calls before the controls exist are ignored.
	 */
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when there is no title view, so the text can still be saved
		// and restored.
		statusText = title;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Zeroes the seek bar and the time text together, as a stop does.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			// The running flag prevents a second post while one blink cycle is active; the first
			// toggle happens after blinker.interval.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking()
	{
		// Removes pending blink callbacks and forces the time visible, so a stop during an
		// invisible phase does not leave it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ticks once a second while the service plays: it copies the position into the seek bar when
	 * there is one, and the time text otherwise, and stops posting as soon as playback is no
	 * longer running.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getPosition();
					
					// A position of -1 is passed to the seek bar as well, while the time text
					// shows 0:00.
					if (seekPos != -1)
					{	
						seekBar.setProgress(seekPos);
						
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Continue updating the progress.
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					int seekPos = audioService.getPosition();
					
					if (seekPos != -1)
					{	
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// Continue updating the progress.
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Whether refresh progress must start once the refresh menu item exists; saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean startProgressPending;
	/**
	 * Each run flips the time view between visible and invisible, with blinkVisible holding the
	 * state the next run will apply.
	 */
	private BlinkController blinker = new BlinkController(
        new Runnable()
        {
			@Override
            public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);            
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Whether the refresh item stays in the menu; set when the playlist can be expanded, and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open; cleared by its OK button or cancel,
	 * and saved so a recreated screen can refill it.
	 */
	boolean showingTrackInfo;
    
	/**
	 * When false, onCreateOptionsMenu removes the share item altogether.
	 */
	private boolean shareVisible = false;
	
    /**
     * Clears the running fetch first, so a recreation after this point does not start another,
     * then fills the dialog fields on the handler's thread and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo trackInfo)
	{
		currentTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					String shoutcastText = "";

					removeDialog(DIALOG_PROGRESS_METADATA);
					// A null or empty TrackInfo leaves only the track title and an empty stats
					// block, which onPrepareDialog then hides.
					if (trackInfo != null && trackInfo != TrackInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						
						// With a stream title, the dialog title is the track title, a blank line,
						// then the stream title.
						if (trackInfo.getStreamTitle().length() > 0)
						{
							trackInfoTitle = track.title + newLine + newLine +
									trackInfo.getStreamTitle();
						}
						else
						{
							trackInfoTitle = track.title;
						}

						// The stats block has five lines joined by the platform line separator:
						// online or offline, current and unique listeners, peak, maximum, and
						// bitrate.
						shoutcastText = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = track.title;
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always blanked, so those sections stay hidden for
					// metadata shown by this path.
					trackInfoArtist = "";
	                trackInfoAlbum = "";
	                trackInfoYear = "";
	                trackInfoDescription = track.description;
	                
					// A fresh dialog starts at the top; onSaveInstanceState replaces this with the
					// live offset during recreation.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

	            	isNewMetadata(track.uri);
				}
			});
		}
	}

	private boolean blinkVisible = false;
    /**
     * The menu's refresh item, or null when needRefreshAction removed it or the menu has not been
     * built.
     */
    private MenuItem refreshItem;
    /**
     * Whether the playlist is built by the manager from resources and a saved file, rather than
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    
    /**
     * The track info dialog's content, kept in fields so it is saved with the instance state and
     * can refill the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's ScrollView, restored by a posted scrollTo after the
	 * description is set.
	 */
	int trackInfoScrollY;

	/**
	 * Posted when the progress dialog is prepared with no track; the weak reference lets a closed
	 * screen be collected before the runnable runs.
	 */
	private static class NoTrackRunnable implements Runnable
	{
		private WeakReference<Radio22797> activityReference;

		public NoTrackRunnable(Radio22797 activity)
		{
			activityReference = new WeakReference<Radio22797>(activity);
		}

		@Override
		public void run()
		{
			Radio22797 activity = activityReference.get();

			if (activity == null)
			{
				return;
			}
			
			activity.removeDialog(DIALOG_PROGRESS_METADATA);
			activity.showToast(activity.getString(R.string.error_could_not_get_selected_item));
		}
	}

    /**
     * A null URI is never new; otherwise any URI different from lastMetadataHtml is.
     */
    private boolean isNewMetadata(final String currentMetadataHtml)
    {
    	return (currentMetadataHtml != null && !currentMetadataHtml.equals(lastMetadataHtml));
    }

	/**
	 * Posted when an asset file cannot be opened; it does nothing once either the screen or the
	 * track has been collected.
	 */
	private static class FileInfoErrorRunnable implements Runnable
	{
		private WeakReference<Radio22797> activityReference;
		private WeakReference<AudioItem> pendingTrackReference;

		public FileInfoErrorRunnable(Radio22797 activity, AudioItem pendingTrack)
		{
			activityReference = new WeakReference<Radio22797>(activity);
			pendingTrackReference = new WeakReference<AudioItem>(pendingTrack);
		}

		@Override
		public void run()
		{
			Radio22797 activity = activityReference.get();

			if (activity == null)
			{
				return;
			}
			
			AudioItem pendingTrack = pendingTrackReference.get();

			if (pendingTrack == null)
			{
				return;
			}
			
			activity.removeDialog(DIALOG_PROGRESS_METADATA);
			activity.showToast(activity.getString(R.string.error_could_not_get_selected_item));
		}
	}

    /**
     * Holds the screen and the track weakly, so a slow file task cannot keep a closed screen
     * alive, and drops the result if either is gone.
     */
    private static class FileInfoCallback implements TrackInfoCallback
    {
		private WeakReference<Radio22797> activityReference;
		private WeakReference<AudioItem> pendingTrackReference;

		public FileInfoCallback(Radio22797 activity, AudioItem pendingTrack)
		{
			activityReference = new WeakReference<Radio22797>(activity);
			pendingTrackReference = new WeakReference<AudioItem>(pendingTrack);
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			AudioItem pendingTrack = pendingTrackReference.get();
			
			if (pendingTrack != null)
			{
				Radio22797 activity = activityReference.get();
				
				if (activity != null)
				{
					activity.showTrackInfo(pendingTrack, trackInfo);
				}
			}
		}
    }
    
    /**
     * The stream counterpart of FileInfoCallback, with the same weak references and the same
     * hand-off to showTrackInfo.
     */
    private static class StreamInfoCallback implements TrackInfoCallback
    {
		private WeakReference<Radio22797> activityReference;
		private WeakReference<AudioItem> pendingTrackReference;

		public StreamInfoCallback(Radio22797 activity, AudioItem track)
		{
			activityReference = new WeakReference<Radio22797>(activity);
			pendingTrackReference = new WeakReference<AudioItem>(track);
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			AudioItem pendingTrack = pendingTrackReference.get();
			
			if (pendingTrack != null)
			{
				Radio22797 activity = activityReference.get();
				
				if (activity != null)
				{
					activity.showTrackInfo(pendingTrack, trackInfo);
				}
			}
		}	
    }

    /**
     * Registered in onStart for the two SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app246761.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app246761.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
    }

	/**
	 * Turns the playlist manager's broadcasts into the screen's playlist, the service's playlist
	 * and the refresh progress state.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: the service follows the new list only
				// if it had no list or was on the old screen list.
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

				// Take the playlist the manager has loaded, if we got it.
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            // Repeat is reset to OFF while the shuffle mode carries over from the previous
	            // playlist or the service.
	            Playlist.PlaylistMode playlistMode = getPlaylistMode();

	            Playlist newPlaylist = Radio22797_PlaylistManager.getCurrentPlaylist();
	            
	            if (newPlaylist != null)
	            {
	            	playlist = newPlaylist;

	            	playlist.repeatMode = repeatMode;
	            	playlist.playlistMode = playlistMode;
	            	// syncServicePlaylist runs after the field is replaced, so inside it the
	            	// screen playlist and the new one are the same object.
	            	syncServicePlaylist(playlist);

	            	refreshPlaylistView();
	            	// A loaded list is saved again at once, which records the repeat and shuffle
	            	// modes just applied.
	            	savePlaylist();

	            	if (samePlaylist)
	            	{
	            		audioService.setPlaylist(playlist);
	            		audioService.playerType = 3;
	            	}
	            	
	            	refreshPlayerUi();
	            	
		            if (audioService != null)
		            {
		            	if (isPlayingThisPlaylist())
		            	{
		            		// A paused service gets the blinking time display as soon as the list
		            		// appears.
		            		if (audioService.getState() == AudioService.State.Paused)
		            		{
		            			startBlinking();
		            		}
		            	}
		            }
	            }
			}
			else if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

				// Take the playlist the manager has expanded, if we got it.
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            Playlist.PlaylistMode playlistMode = getPlaylistMode();

	            Playlist newPlaylist = Radio22797_PlaylistManager.getCurrentPlaylist();
	            
	            if (newPlaylist != null)
	            {
	            	playlist = newPlaylist;

	            	playlist.repeatMode = repeatMode;
	            	playlist.playlistMode = playlistMode;
	            	syncServicePlaylist(playlist);

	            	refreshPlaylistView();

		            // No save follows here, since the expand intent already asked the manager to
		            // save after expanding.
		            if (samePlaylist)
	            	{
		            	audioService.setPlaylist(playlist);
		            	audioService.playerType = 3;
	            	}
	            }

				// Progress is hidden even when no expanded playlist was published.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusString = intent.getStringExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.STATUS");

				if (playlistStatusString != null)
				{
					// valueOf needs the exact name of a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, ending the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
				
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
    }

    /**
     * Mirrors the service's broadcasts into the controls, ignoring every broadcast while the
     * service is on another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev137436.app246761.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app246761.extra.PLAYER_TYPE", 0);

		        switch (AudioService.State.valueOf(state))
		    	{
		    		// Preparing shows the new title and the pause button at once and zeroes
		    		// progress, before playback actually begins.
		    		case Preparing:
		    			if (audioService != null)
		    			{
		    				setTrackTitle(audioService.getNowPlayingText());
		    			}
		    			
		    			updatePlayPauseButtons(true);
		    			stopBlinking();
		    			
			    		if (seekBar != null)
						{
							seekBar.setProgress(0);
			    		}
			    		
			    		setCurrentTimeText("0:00");
			    		break;
			    		
		    		// The title is cleared on stop unless it already shows the no-track text.
		    		case Stopped:
		    			resetSeekBar();
			    		updatePlayPauseButtons(false);
			    		stopBlinking();
		    			
		    			if (statusText != null)
		    			{
		    				if (!statusText.equals(getString(R.string.no_track)))
		    				{
		    					setTrackTitle("");
		    				}
		    			}
		    			break;
			    			
		    		case Playing:
		    			// refreshPlayerUi restarts the once-a-second progress ticks.
		    			refreshPlayerUi();
		    			updatePlayPauseButtons(true);
		    			stopBlinking();
		    			break;
		    			
		    		case Paused:
		    			updatePlayPauseButtons(false);
		    			startBlinking();
		    			break;
		    			
			    	default:
			    		break;
			    }

		        // Every state change redraws all rows so each row's state indicator follows the
		        // service.
		        RecyclerView.Adapter adapter = playlistView.getAdapter();

		        if (adapter != null)
		        {
		        	adapter.notifyDataSetChanged();
		        }
			}
			else if ("com.mivorio.dev137436.app246761.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0 and is shown as the matching time.
					int seekPos = intent.getIntExtra("com.mivorio.dev137436.app246761.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
				else
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev137436.app246761.extra.SEEK_POSITION", 0);
					
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.mivorio.dev137436.app246761.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track; a non-empty text arriving while the service is
				// stopped blanks the title unless it already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev137436.app246761.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app246761.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.ERROR_MESSAGE");

				if (message != null)
				{
					// A service error message replaces the track title.
					setTrackTitle(message);
				}
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All receivers of this screen use the local broadcast manager, so only broadcasts from
        // within the app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set the activity title.
        setToolbarTitle(R.string.Radio22797_activity_title);

        // Inflate view stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        
        if (viewStub != null)
        {
        	// The stub inflates the radio controls; NO_ID keeps the inflated view from taking a
        	// new id, and a null result hides the stub.
        	viewStub.setLayoutResource(R.layout.radio_controls);
        	viewStub.setInflatedId(View.NO_ID);
        	View v = viewStub.inflate();
        	if (v == null)
            {
            	viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null)
        {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

        if (stopButton == null)
        {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

        // The list and its layout manager must exist before any playlist is bound, since
        // refreshPlaylistView, playTrack and the receivers use them.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes.
        if (activityIndex == -1)
        {
            // Each entry is prefixed with the package name and a dot before it is compared with
            // this class's full name.
            String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
			boolean found = false;
			
            for (int i = 0; i < classNames.length; i++)
            {
                String className = packagePrefix + classNames[i];
                
                if (myClassName.equals(className))
                {
                    activityIndex = i;
                    found = true;
                    break;
                }
            }
            
			if (!found)
			{
				activityIndex = -1;
			}
        }

        // True when a recreation finds the info dialog open or a fetch still pending, which
        // changes the load age used below.
        boolean gettingTrackInfo;

        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            
            // A track whose info was still being fetched is restored so the progress dialog can
            // fetch it again.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (pendingTrack != null)
            {
            	gettingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
            {
            	// Restores the last title into the controls straight away, before any service
            	// connects.
            	setTrackTitle(statusText);
            }

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        
        // A recreated screen does not take the launch's auto-play index again.
        if (intent != null && savedInstanceState == null)
        {
	        autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        // Only the launch index can trigger auto-play; the start-from-first-track path stays off
        // here.
        autoPlayPending = false;
        
		// When the manager is idle, either load the saved playlist file or, for a list that cannot
		// be expanded, build it directly from resources.
		if (!Radio22797_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			
			if (playlistExpandable)
			{
				// An expandable list keeps the refresh action in the menu.
				needRefreshAction = true;
				
				// A day's freshness is allowed normally. A max age of 0 is used while a
				// track-info dialog is restored, as the code chooses for that case.
				loadPlaylistFromFile(!showingTrackInfo &&
						!gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist right here from resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.resourceName = "Radio22797/radio_playlist_246761_137436_22797";

				// load fills the expander from the named resource and returns the expander that
				// builds the playlist.
				Playlist.PlaylistExpander expanderTask = expander.load(this);
				
				expanderTask.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expanderTask.playlistMode = getPlaylistMode();
				expanderTask.repeatMode = Playlist.RepeatMode.OFF;
				expanderTask.ownerClassName = getClass().getName();
				
		    	playlist = expanderTask.build();
		    	refreshPlaylistView();
			}
		}
		else
		{
			// The playlist manager is already creating the playlist,
			// simply wait for the broadcast.
			if (savedInstanceState == null)
			{
				// Only a fresh start needs this; a recreation restored both flags from its saved
				// state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
	        
			if (Radio22797_PlaylistManager.isExpanding(this))
			{
				// Resumes the refresh progress for an expand already in flight; the result arrives
				// once onStart registers the receiver.
				updateRefreshItem();
			}
		}

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // Load the content ad view.
		{
			LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
			
			AdHelper.loadContentAd(this, ad); 
		}

    	{
    		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    		
    		if (display != null)
    		{
    			rotation = display.getRotation();
    		}
    	}

		// Sets theme-derived text colours before any toolbar swatch is ready.
		applyToolbarTheme(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    { 
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the dialog fields, flags and title under fixed keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingTrack != null)
        {
        	outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        
        outState.putString("LastBad7Html", lastMetadataHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
        	View sv = trackInfoView.findViewById(R.id.scrollview);
        	
        	if (sv != null)
        	{
                trackInfoScrollY = sv.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to an expandable list, an EXPANDED status expands again and a SAVED status reloads
     * the file with a one-day age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();

    	if (playlistExpandable)
    	{
    		AdHelper.reset();

    		PlaylistStatus playlistStatus = Radio22797_PlaylistManager.readStatus(this);

    		if (playlistStatus == PlaylistStatus.EXPANDED)
    		{
    			expandPlaylist();
    			return;
    		}

    		if (playlistStatus == PlaylistStatus.SAVED)
    		{
    			loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
    		}
    	}
    }

    /**
     * Set when the framework retains state across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainedInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainedInstance = true;
        
    	return super.onRetainCustomNonConfigurationInstance();
    }

    // Hands the service's playlist state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
    	if (audioService != null && newPlaylist != null)
    	{
    		Playlist servicePlaylist = audioService.getPlaylist();

    		if (servicePlaylist != null)
    		{
    			Playlist.prepare();

    			// Both shown callers assign the new playlist to the field first, so here current
    			// is newPlaylist and the test compares it with the service's list.
    			Playlist current = playlist;
    			boolean equal = true;

    			// The same object is equal outright; otherwise the ten fields are compared one by
    			// one, and any difference marks the lists as unequal.
    			if (current != servicePlaylist)
    			{
    				if (current != null)
    				{
    					if (!ObjectUtils.areEqual(servicePlaylist.name, current.name)
    							|| !ObjectUtils.areEqual(servicePlaylist.playlistId, current.playlistId)
    							|| !ObjectUtils.areEqual(servicePlaylist.title, current.title)
    							|| !ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
    							|| !ObjectUtils.areEqual(servicePlaylist.playlistMode, current.playlistMode)
    							|| !ObjectUtils.areEqual(servicePlaylist.source, current.source)
    							|| !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
    							|| !ObjectUtils.areEqual(servicePlaylist.updateMode, current.updateMode)
    							|| !ObjectUtils.areEqual(servicePlaylist.items, current.items)
    							|| !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName))
    					{
    						equal = false;
    					}
    				}
    				else
    				{
    					equal = false;
    				}
    			}

    			if (!equal)
    			{
    				// A different list that is not even the same playlist is left alone, and the
    				// method returns without touching the service.
    				if (!servicePlaylist.isSame(newPlaylist))
    				{
    					return;
    				}

    				// The service's index is kept when its item is still the one playing;
    				// otherwise the new list is searched for an equal item, then for a
    				// case-insensitive URI match.
    				int index = servicePlaylist.getCurrentIndex();

    				if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
    				{
    					AudioItem currentItem = audioService.getCurrentItem();

    					index = -1;

    					if (currentItem != null)
    					{
    						// Look for the same item first, then for the same URI.
    						if (newPlaylist.items != null)
    						{
    							int size = newPlaylist.items.size();

    							for (int i = 0; i < size; i++)
    							{
    								if (currentItem.equals(newPlaylist.items.get(i)))
    								{
    									index = i;
    									break;
    								}
    							}
    						}

    						if (index == -1)
    						{
    							String uri = currentItem.uri;

    							if (newPlaylist.items != null && uri != null)
    							{
    								int size = newPlaylist.items.size();

    								for (int i = 0; i < size; i++)
    								{
    									// For example, if the playing item's URI now sits at row 5
    									// of the reloaded list, index becomes 5.
    									if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
    									{
    										index = i;
    										break;
    									}
    								}
    							}
    						}
    					}
    				}

    				// If nothing matched, index stays -1 and the new list keeps its own current
    				// index.
    				if (newPlaylist.isValidIndex(index))
    				{
    					newPlaylist.setCurrentIndex(index);
    				}
    			}

    			// The new list carries the service's current state, so savePlaylistState stores
    			// what is actually happening.
    			newPlaylist.playerState = audioService.getState();
    		}

    		// The service adopts the new list when its own list was missing, equal, or the same
    		// playlist.
    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = 3;
    	}
    }
    
    /**
     * A background pass that reconciles cache records with files on storage and with the playing
     * item, returning whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Radio22797 activity;
    	
        @Override
        protected final Object doInBackground(Object[] p)
        {
        	boolean updated = false;

        	// The fields are read from the activity's running instance while this pass runs in the
        	// background.
        	if (activity.playlist != null && activity.cacheService != null)
        	{
        		boolean hasExternalStorage = false;
        		String externalStorageState = Environment.getExternalStorageState();
    
        		// A read-only mount still lets the pass check that files exist, so it counts as
        		// storage here.
        		if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
        			Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
        		{
        			hasExternalStorage = true;
        		}
        		
        		// Queued downloads are only started while on Wi-Fi.
        		boolean onWiFi = ConnectionUtils.isOnWifi();
        		
            	if (activity.audioService != null)
            	{
    				boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
    				
    				AudioItem streamingAudioItem = null;
    				
    				if (playingThisPlaylist)
    				{
    					streamingAudioItem = activity.audioService.getCurrentItem();
    				}
    				else
    				{
    					// When the service plays another list, the empty item is compared instead,
    					// and streamingSameItem is then used only together with
    					// playingThisPlaylist, which is false.
    					streamingAudioItem = AudioItem.empty();
    				}
					
            		int itemCount = activity.playlist.size();
            		
            		for (int i = 0; i < itemCount; i++)
            		{
                		if (isCancelled())
            			{
                			break;
            			}
                		
            			AudioItem audioItem = activity.playlist.getItem(i);
            			
            			if (audioItem != null)
        				{        				
                			String playItemUri = audioItem.uri;
                			boolean streamingSameItem = false;
    						
    						if (streamingAudioItem != null && audioItem.uri != null && streamingAudioItem.uri != null)
    						{
    							// URIs are normalized and compared ignoring case, so small
    							// spelling differences in the same address still match.
    							streamingSameItem = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(streamingAudioItem.uri));
    						}
        				
        					if (activity.cacheService.hasCacheItem(playItemUri))
        					{	
        						CacheItem cacheItem = activity.cacheService.getCacheItem(playItemUri);
        
        						// A cached item whose file is missing loses its cached flag;
        						// without storage every cached item loses it, because hasFile
        						// stays false.
        						if (cacheItem.isCached)
        						{
        							boolean hasFile = false;
        							
                        			if (hasExternalStorage)
                        			{
                        				hasFile = (activity.cacheService != null &&
                        						cacheItem.fileName != null &&
                        						cacheItem.fileName.length() > 0 &&
                        						(new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists());
                        			}
        							
                        			if (!hasFile)
                        			{
                        				activity.cacheService.setCacheFlag(playItemUri, false);
                        				updated = true;
                        			}
        						}
        						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
        						{
        							boolean hasFile = false;
        							
                        			if (hasExternalStorage)
                        			{
                        				hasFile = (activity.cacheService != null &&
                        						cacheItem.fileName != null &&
                        						cacheItem.fileName.length() > 0 &&
                        						(new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists());
                        			}
        							
                        			if (hasFile)
                        			{
                        				activity.cacheService.setCacheFlag(playItemUri, true);
                        			}
                        			else
                        			{
                        				activity.cacheService.setStatus(playItemUri, CacheItem.CacheStatus.NONE);
                        			}
                        			
    								updated = true;
        						}
        						
        						CacheItem.CacheStatus cacheStatus = cacheItem.status;
        						
        						// A queued item starts downloading only when it is downloadable
        						// and not a stream; starting it does not count as an update.
        						if (onWiFi && cacheStatus == CacheItem.CacheStatus.QUEUED)
        						{
        							boolean startingDownload = true;
        							
        							if (audioItem.isDownloadable())
	            					{
	            						if (audioItem.type.isStream())
	            						{
	            							startingDownload = false;
	            						}
	            					}
	            					else
	            					{
	            						startingDownload = false;
	            					}
	            					
	            					if (startingDownload)
	            					{
	            						activity.cacheService.enqueueDownload(audioItem.uri);
	            					}
        						}
        						else
        						{
        							// A PLAYING or STREAMING status left on an item that is not
        							// the one the service plays is reset to STOPPED.
        							if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
        								cacheStatus == CacheItem.CacheStatus.STREAMING) &&
        								(!playingThisPlaylist || !streamingSameItem))
        							{
        								activity.cacheService.setStatus(playItemUri, CacheItem.CacheStatus.STOPPED);
								
        								updated = true;
        							}
        						}
        					}
                			
                			// The playing item's status is rewritten each pass, and updated is set
                			// even when the status already matched.
                			if (playingThisPlaylist && streamingSameItem)
                			{
	                			if (activity.audioService.isPlaying())
	                			{
	                    			if (activity.audioService.isStreaming())
	                    			{
	                        			activity.cacheService.setStatus(playItemUri, CacheItem.CacheStatus.STREAMING);
	        						}
	                    			else
	                    			{
	                        			activity.cacheService.setStatus(playItemUri, CacheItem.CacheStatus.PLAYING);
	        						}
	
	        						updated = true;
	                			}
	                			else if (activity.audioService.isPaused())
	                			{
	                    			activity.cacheService.setStatus(playItemUri, CacheItem.CacheStatus.PAUSED);
	    							
	                    			updated = true;
	                			}
                			}
        				}
            		}
            	}
            	else
            	{
            		// No audio service is bound.
            		
            		int itemCount = activity.playlist.size();
            		
            		// With no audio service only the file checks run; there is no queue handling
            		// and no playing-state update.
            		for (int i = 0; i < itemCount; i++)
            		{
                		if (isCancelled())
                		{
                			break;
                		}
                		
            			AudioItem audioItem = activity.playlist.getItem(i);
            		
            			if (audioItem != null)
        				{        				
                			String playItemUri = audioItem.uri;
                			
        					if (activity.cacheService.hasCacheItem(playItemUri))
        					{	
        						CacheItem cacheItem = activity.cacheService.getCacheItem(playItemUri);
        
        						if (cacheItem.isCached)
        						{
        							boolean hasFile = false;
        							
                        			if (hasExternalStorage)
                        			{
                        				hasFile = (activity.cacheService != null &&
                        						cacheItem.fileName != null &&
                        						cacheItem.fileName.length() > 0 &&
                        						(new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists());
                        			}
        							
                        			if (!hasFile)
                        			{
                        				activity.cacheService.setCacheFlag(playItemUri, false);
                        				updated = true;
                        			}
        						}
        						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
        						{
        							boolean hasFile = false;
        							
                        			if (hasExternalStorage)
                        			{
                        				hasFile = (activity.cacheService != null &&
                        						cacheItem.fileName != null &&
                        						cacheItem.fileName.length() > 0 &&
                        						(new File(activity.cacheService.getCachedPath(cacheItem.fileName))).exists());
                        			}
        							
                        			if (hasFile)
                        			{
                        				activity.cacheService.setCacheFlag(playItemUri, true);
                        			}
                        			else
                        			{
                        				activity.cacheService.setStatus(playItemUri, CacheItem.CacheStatus.NONE);
                        			}
                        			
    								updated = true;
        						}
        					}
        				}
            		}
            	}
        	}

            // Boxed because the task's raw types pass the result as an Object.
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
        	// A cancelled or unchanged pass leaves the rows as they are; cacheSyncTask stays set
        	// afterwards, so at most one pass runs per start and stop.
        	boolean updated = (Boolean)result;
        	
        	if (!isCancelled() && updated)
        	{
        		if (activity.playlistView != null)
        		{
        			RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
        			
        			if (adapter != null)
        			{
        				adapter.notifyDataSetChanged();
        			}
        		}
        	}
        }
    }
    
	/**
	 * The share item is either forced into the action bar with its icon or removed; the refresh
	 * item is kept only for expandable lists, where any pending progress starts now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        // Inflate the menu. This adds items to the action bar if it is present.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
        if (needRefreshAction)
		{
        	refreshItem = menu.findItem(R.id.refresh);
        	
        	if (startProgressPending)
        	{
        		updateRefreshItem();
        	}
		}
		else
		{
			refreshItem = null;
        	menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Take appropriate action for each action item click.
        boolean handled = false;
        
    	// Cases that leave handled false, such as the shuffle items, also go to the base class
    	// after acting.
    	switch (item.getItemId())
    	{
    	case R.id.refresh:
    		// The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
    		// restore it.
    		savePlaylistState();
	        expandPlaylist();
    		getEventName();
    		getActivityTitleForAnalytics();
    		
    		handled = true;
    		break;
    		
    	case R.id.goto_current_track:
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

    		handled = true;
    		break;
    		
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
    		break;

    	case R.id.shuffle_mode_off:
    		setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
    		break;
    		
    	case R.id.repeat_mode_single:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			handled = true;
    		}
    		break;
    		
    	case R.id.repeat_mode_all:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			handled = true;
    		}
    		break;
    		
    	case R.id.repeat_mode_off:
    		if (playlist != null)
    		{
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			handled = true;
    		}
    		break;

    	case R.id.share:
    		String nowPlaying = "";
    		
    		// For example, a playing remote track titled Song with URI U gives the listening_to
    		// text for Song followed by a space and U; the no-track text itself is not shared.
    		if (audioService != null && audioService.hasCurrentTrack())
    		{
    			String songName = audioService.getNowPlayingText();
    			
    			if (songName != null && songName.length() > 0 &&
    				!songName.equals(getString(R.string.no_track)))
    			{
    				nowPlaying = getString(R.string.listening_to, songName);            			
    			}
    			
    			AudioItem audioItem = audioService.getCurrentItem();
    			
    			if (audioItem != null && audioItem.isRemote())
    			{
    				if (nowPlaying.length() > 0)
    				{
    					nowPlaying += " ";
    				}
    				
    				nowPlaying += audioItem.uri;
    			}
    		}
    		else if (playlist != null && playlist.getCurrentIndex() != -1)
    		{
    			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
    		}

    		// With nothing playing and no current item, the screen's own title is shared instead.
    		if (nowPlaying.length() == 0)
    		{
    			nowPlaying = getString(R.string.listening_to,
    				ActivityNames.getTitle(this, activityIndex));
    		}

    		Intent sendIntent = new Intent(Intent.ACTION_SEND);
    		
    		sendIntent.setType("text/plain");
    		sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
    		startActivity(sendIntent);
    		
    		handled = true;
    		break;

    	case R.id.stop:
    		if (audioService != null)
    		{
        		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
        				audioService.getClass());

                startService(serviceIntent);
    		}

    		handled = true;
    		break;
    	}
        
        if (!handled)
        {
        	if (!super.onOptionsItemSelected(item))
        	{
            	return false;
        	}
        }

        return true;
    }
	
	/**
	 * Play, pause and stop are sent to the service as start intents; previous and next go to the
	 * service only when it is on this list, otherwise they just move the list's cursor.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play first hands this playlist to the service, then asks it to play the
						// list's current index, or 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; 

		                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
		                    	audioService.getClass());

		                int trackIndex = 0;
		                
		                if (playlist != null)
		                {
		                	trackIndex = playlist.getCurrentIndex();
		                }

		                serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.TRACK_INDEX", trackIndex);
		                serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.PLAYER_TYPE", 3);

		                startService(serviceIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					
					break;
				}
				
				case R.id.pause:
				{
					if (audioService != null)
					{
		                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
		                		audioService.getClass());
		                
		                startService(serviceIntent);		                
		            }
					
					break;
				}
				
				case R.id.stop:
				{
					if (audioService != null)
					{
		                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
		                		audioService.getClass());
		                
		                startService(serviceIntent);
		            }
					
					break;
				}
				
				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
						
						startService(serviceIntent);
					}
					else if (playlist != null)
					{
						// Without playback on this list, only the highlighted row moves and the
						// adapter redraws.
						playlist.moveToPrevious();
				
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
					
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					break;
				}
				
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		                
		                startService(serviceIntent);
					}
					else if (playlist != null)
					{
		                playlist.moveToNext(Playlist.Advance.MANUAL);
	
		                {
		        	        RecyclerView.Adapter adapter = playlistView.getAdapter();
		        	        
		        	        if (adapter != null)
		        	        {
		        	        	adapter.notifyDataSetChanged();
		        	        }
		                }
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					break;
				}
				
				case R.id.indicator_repeat:
				{
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
							
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
							
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					
					break;
				}
				
				case R.id.indicator_shuffle:
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode
					// getPlaylistMode reports.
					if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					
					break;
				}
			}
		}
	}
	
    /**
     * Cached title view; onStop and playTrack null it so the next refreshPlayerUi looks it up and
     * rewrites the title.
     */
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Row to play from the launch intent, or -1; cleared once it has been played or skipped.
     */
    private int autoPlayIndex = -1;
	private boolean autoPlayPending;
	private ImageButton playButton;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask currentTask;
	/**
	 * Track whose info is being fetched; saved as GettingTrackInfo so a recreated screen can fetch
	 * it again.
	 */
	AudioItem pendingTrack;
	
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
	private TextView currentTimeView;
	private AudioService audioService;
	/**
	 * serviceBinding is set from a bindService call until onStop, and together with serviceBound
	 * it keeps onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    
    /**
     * On connect, refreshes the controls, adopts the service's copy when it plays the same list,
     * and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
		@Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
			audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;
            refreshPlayerUi();
            
            if (audioService != null)
            {
            	if (isPlayingThisPlaylist())
            	{
            		if (audioService.getState() == AudioService.State.Paused)
            		{
            			startBlinking();
            		}
            	}
            }
                
            if (playlist != null && audioService != null)
            {
            	Playlist audioPlaylist = audioService.getPlaylist();
            	
	            // An idle service with no or an empty list takes this playlist without continuing
	            // any earlier playback.
	            if (audioPlaylist == null || audioPlaylist.size() == 0)
	            {
	            	// Set the current playing playlist to the newly created one.
	            	audioService.setPlaylist(playlist);
	            	audioService.playerType = 3;
	            	audioService.setContinuePlayback(false);
	            }
	            else
	            {
	            	boolean samePlaylist = playlist.isSame(audioPlaylist);
	            	
	        		// Sharing the service's object keeps the current index and state identical on
	        		// both sides; a different non-empty list on the service is left untouched.
	        		if (samePlaylist)
	            	{
		            	// The service is already playing this playlist; use its copy.
		            	playlist = audioPlaylist;
		            	audioService.playerType = 3;
		            	audioService.setContinuePlayback(false);
	            		
		            	PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		            	
		            	if (adapter != null)
		            	{
		            		adapter.setPlaylist(audioPlaylist);
		            	}
	            	}
	            }

            	// Here the launch index plays whatever state the service is in, and is cleared so
            	// refreshPlaylistView will not play it again.
            	if (autoPlayIndex >= 0)
            	{
            		playTrack(autoPlayIndex);
            		autoPlayIndex = -1;
            		autoPlayPending = false;
            	}
            	else if (autoPlayPending)
            	{
            		playTrack(0);
            		autoPlayPending = false;
            	}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // serviceBinding stays true here: the binding itself stays until onStop releases it.
            serviceBound = false;
        }
    };

	/**
	 * Sets the current index, then starts the service on that row and refreshes or binds; if the
	 * adapter has no item at that row, or there is no service, only the index is set.
	 */
	private void playTrack(int index)
    {
        if (playlist != null)
        {
        	playlist.setCurrentIndex(index);
        }

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem trackItem = null;
		
		if (adapter != null && adapter.playlist != null)
		{
			trackItem = adapter.playlist.getItem(index);
		}

    	if (trackItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
    			audioService.playerType = 3; 
    			audioService.setContinuePlayback(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.TRACK_INDEX", index);
		        
		        startService(serviceIntent);

		        // Dropping the cached title view makes refreshPlayerUi rewrite the title for the
		        // new track.
		        trackTitleView = null;
				
	            if (!serviceBound)
	            {
	            	serviceBinding = true;
	            	
	            	// Binding with the same play intent lets the connection's callback refresh the
	            	// controls once it arrives.
	            	bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	            }
	            else
	            {
	                refreshPlayerUi();
	            }
			}
		}
	}

	@Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row, player state and current index are saved each time the screen leaves the
        // foreground.
        savePlaylistState();
        
        retainedInstance = false;
 	}

	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;

    @Override
    protected void onStart()
    {
    	super.onStart();
    	
    	playerType = PodcastPreferences.getPlayerType(this);

    	// Binds the audio service with the START action and player type 3, unless a bind is
    	// already in place or pending.
    	if (!serviceBound && !serviceBinding)
    	{
    		serviceBinding = true;
    		
    		// Bind to the audio service, creating it if needed.
            Intent bindIntent = new Intent("com.mivorio.dev137436.app246761.audio.action.START", null, this, AudioService.class);

            bindIntent.putExtra("com.mivorio.dev137436.app246761.extra.PLAYER_TYPE", 3);

            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

    	// cacheBound turns true only once the cache service connects.
    	if (!cacheBound)
    	{
    		bindService(new Intent("com.mivorio.dev137436.app246761.AudioCache.action.START", null, this, AudioCacheService.class),
    				cacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.mivorio.dev137436.app246761.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

    	if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.mivorio.dev137436.app246761.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app246761.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

    	if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }	       

        // Brings the controls up to date with a service that may already be bound.
        refreshPlayerUi();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
    protected void onStop()
    {
        super.onStop();
        
		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable &&
			!Radio22797_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Cancelling here stops the background pass from touching this screen after it stops, and
		// clearing the field lets the next start run a new pass.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // A pending bind is released too, and both flags are cleared so onStart binds afresh.
        if (serviceBound || serviceBinding)
        {
            // A bind still pending at stop, or one whose service disconnected, is released too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

		// The cached title and seek bar views are dropped and looked up again on next use.
		trackTitleView = null;

		seekBar = null;
		
		hideRefreshProgress();
    }
	
    @Override
    protected void onDestroy()
    {
		// Cancels any metadata fetch and drops the track and service references before the base
		// class tears down.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrack = null;

		audioService = null;

        super.onDestroy();
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Returning from the write-settings screen: with access granted, the stored request
		// continues into the storage-permission step; otherwise it is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPosition != -1)
				{
					// For example, choosing alarm sound on row 4 without write access stores 3 and
					// 4; after access is granted this call leads to setRingtoneFromItem(4,
					// TYPE_ALARM).
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    public final void onItemClick(int position)
    {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }
    
	/**
	 * Entries use the row position as item id and the action as group; track info appears only for
	 * a real item, and ringtone also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled && hasTelephony())
		    	{
					menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		    	}
				
				if (notificationEnabled)
		    	{
					menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		    	}

		    	if (alarmEnabled)
		    	{
					menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		    	}

		    	if (shareEnabled)
				{
					menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 goes to the base
		// class.
		int position = item.getItemId();
		
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem != null)
						{
							// The track is stored first because onPrepareDialog of the progress
							// dialog reads it to start the fetch.
							pendingTrack = audioItem;
							showDialog(DIALOG_PROGRESS_METADATA);
						}
					}
					
					// Consumed even without a playlist or item, so the selection does not reach
					// the base class.
					return true;
				}
				
				case MENU_SHARE:
					if (shareEnabled)
					{
						Intent sendIntent = null;
						
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(position);
				
		        			if (track != null)
		        			{
		        				String nowPlaying = buildNowPlayingText(track);
            			
		        				if (nowPlaying.length() == 0)
		        				{
		        					nowPlaying = getString(R.string.listening_to,
		        						ActivityNames.getTitle(this, activityIndex));
		        				}
		        				
		        				sendIntent = new Intent(Intent.ACTION_SEND);
		        				sendIntent.setType("text/plain");
		        				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		        			}
		        			else
		        			{
		        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		        			}
					
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
	
						if (sendIntent != null)
		        		{
							startActivity(sendIntent);
							return true;
		        		}
					}
		        	
					break;
					
				// Each sound type first needs write-settings access, and then storage permission.
				// Request codes 2, 3 and 1 map to the notification, alarm and ringtone types.
				case MENU_NOTIFICATION_SOUND:
					// Each sound type asks for write-settings access first when it is missing, and
					// only then for storage permission.
					if (notificationEnabled)
			    	{
			    		if (canWriteSettings())
			    		{
			    			requestRingtonePermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}

			    		return true;
			    	}
					
					break;
					
				case MENU_ALARM_SOUND:
					if (alarmEnabled)
			    	{
			    		if (canWriteSettings())
			    		{
			    			requestRingtonePermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}

			    		return true;
			    	}
					
					break;
					
				case MENU_RINGTONE:
					if (ringtoneEnabled)
			    	{
			    		if (canWriteSettings())
			    		{
			    			requestRingtonePermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
			    		
				    	return true;
			    	}
					
					break;
					
				// Both play groups start the row at once, the same as a tap on the row.
				case MENU_DOWNLOADING_PLAY_NOW:
				case MENU_DOWNLOADING_PLAY:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();

	        		return true;
				
	        	// Sends the pause action only when the row is the current item of the list the
	        	// service is playing.
	        	case MENU_DOWNLOADING_PLAY_WHEN_READY:
		    		if (audioService != null && playlist != null)
					{
						if (playlist.isSame(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
		    				    audioService.playerType = 3;
		    				    audioService.setContinuePlayback(false);

		                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
		                        		audioService.getClass());
		                        
		                        startService(serviceIntent);

		                        return true;
							}
						}
					}
		    		
		    		break;
					
	        	case MENU_DOWNLOADING_STOP:
		    		if (audioService != null && playlist != null)
					{
						if (playlist.isSame(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
		    				    audioService.playerType = 3;
		    				    audioService.setContinuePlayback(false);

		                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
		                        		this, audioService.getClass());
		                        
		                        startService(serviceIntent);

		                        return true;
							}
						}
					}
		    		
		    		break;
					
	        	// Resets the row's cache progress to 0, stopping playback first when the row is
	        	// the one playing, then redraws the list.
	        	case MENU_DOWNLOAD_STREAM:
	        	{
	        		boolean listChanged = false;
	        		
	        		if (audioService != null && playlist != null)
					{
						if (playlist.isSame(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(position))
							{
		    				    audioService.playerType = 3;
		    				    audioService.setContinuePlayback(false);

		    				    audioService.stopPlayback();

			        		    if (cacheService != null)
			        			{
			        		    	cacheService.setProgress(playlist.getItemUri(position), 0);
			        			}

			        		    listChanged = true;
							}
							else if (cacheService != null)
		        			{
		        		    	cacheService.setProgress(playlist.getItemUri(position), 0);
		        		    	listChanged = true;
		        			}
						}
						else if (cacheService != null)
	        			{
	        		    	cacheService.setProgress(playlist.getItemUri(position), 0);
	        		    	listChanged = true;
	        			}

		        		if (listChanged)
		        		{
		        			RecyclerView.Adapter adapter = playlistView.getAdapter();
		        			
		        			if (adapter != null)
		        			{
		        				adapter.notifyDataSetChanged();
		        				
		        				return true;
		        			}
		        		}
					}
	        	}
	        		
	        		break;
					
	        	case MENU_DOWNLOAD_DOWNLOAD:
	        		if (playlist != null)
	        		{
		        		AudioItem audioItem = playlist.getItem(position);
		        		
		        		// Only downloadable non-stream items are queued; a bound cache service
		        		// gets the request directly, otherwise a DOWNLOAD intent starts the
		        		// service.
		        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream())
		        		{
		        			if (cacheService != null)
				        	{
				    			cacheService.enqueueDownload(audioItem.uri);
				    			return true;
				        	}
		        			
		            		Intent serviceIntent = new Intent("com.mivorio.dev137436.app246761.AudioCache.action.DOWNLOAD", null,
		            				getApplicationContext(), AudioCacheService.class);

		            		serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", audioItem.uri);
		            		serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY", false);
		                    startService(serviceIntent);
		                    
		                    return true;
		                }
	        		}
	        		
	        		break;
					
	        	case MENU_DOWNLOAD_COMPLETE_AND_PLAY:
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(position);
	        			
	        			if (audioItem != null)
	        			{
	                		if (audioItem.isDownloadable())
	                		{
	                			if (!audioItem.type.isStream())
	                			{
					                PendingIntent autoPlayIntent = null;
					                
					                // Each PendingIntent gets a fresh request code from
					                // IdGenerator, because PendingIntents with equal intents and
					                // request codes share one entry and would keep the first one's
					                // extras.
					                int requestCode = IdGenerator.nextId();
					                String title = audioItem.title;
					                
					                Intent autoPlayService = new Intent("com.mivorio.dev137436.app246761.audio.action.PLAY", null,
					                		this, AudioService.class);

							        autoPlayService.putExtra("com.mivorio.dev137436.app246761.extra.TRACK_INDEX", position);
							        autoPlayService.putExtra("com.mivorio.dev137436.app246761.extra.PLAYER_TYPE", 3);
							        
							        if (playlist != null)
				        			{
									    autoPlayService.putExtra("com.mivorio.dev137436.app246761.extra.PLAYLIST_ID",
									    		playlist.playlistId);
							        }

							        // The play intent carries the manager's action prefix and a
							        // nested intent that loads the playlist file, so playback can
							        // find this list after the download finishes.
							        autoPlayService.putExtra("com.mivorio.dev137436.app246761.extra.PLAYLIST_MANAGER_PREFIX",
				            			Radio22797_PlaylistManager.getActionPrefix());

									if (title != null && !title.isEmpty())
									{
								        autoPlayService.putExtra("com.mivorio.dev137436.app246761.extra.TITLE", title);
									}
							        
			        				Intent loadPlaylistIntent = Radio22797_PlaylistManager.createLoadIntent(this,
			        				    	"Radio22797_playlist.json");
			        				
			        				PendingIntent autoPlayPlaylistFileLoadIntent = PendingIntent.getService(this,
			        					IdGenerator.nextId(),
			        					loadPlaylistIntent, 0);
	
	    					        autoPlayService.putExtra("com.mivorio.dev137436.app246761.extra.PLAYLIST_LOAD_INTENT",
			        					autoPlayPlaylistFileLoadIntent);

	    					        autoPlayIntent = PendingIntent.getService(this, requestCode,
		                					autoPlayService, 0);
		                			
	                				if (autoPlayIntent != null)
					        		{
						        		// The cache service gets the play intent to fire once the
						        		// download completes; without a bound service the same
						        		// intent travels in a DOWNLOAD intent with AUTOPLAY true.
						        		if (cacheService != null)
							        	{
											cacheService.download(audioItem.uri, false, true, autoPlayIntent);
							        	}
						        		else
						        		{
						                	Intent downloadIntent = new Intent("com.mivorio.dev137436.app246761.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	
								            downloadIntent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", audioItem.uri);
								            downloadIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY", true);
								            downloadIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY_INTENT", autoPlayIntent);
								            startService(downloadIntent);
						        		}

						        		getEventName();
						        		getActivityTitleForAnalytics();
					        		}
	                				else
	                				{
				    		        	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                				}
				                }
	                		}
		        		}
	        		}
	        		
	        		break;
					
	        	case MENU_DOWNLOAD_CANCEL:
	        		if (playlist != null && cacheService != null)
	        		{
		        		AudioItem audioItem = playlist.getItem(position);
		        		
		        		if (audioItem != null)
		        		{
		        			String uri = audioItem.uri;
		        	
		        			AudioCacheService service = cacheService;
		        			boolean isQueued = false;
		        			
		        			if (service.cacheMap != null)
		        			{
		        				if (uri != null && uri.length() > 0)
		        				{
			            			CacheItem.CacheStatus status = service.cacheMap.getStatus(uri);
			            			
			            			// A cancel is sent only while the item is queued or
			            			// downloading; it carries the URI, the current time and the
			            			// current cache file name.
			            			if (status == CacheItem.CacheStatus.QUEUED ||
			            				status == CacheItem.CacheStatus.DOWNLOADING)
			            			{
			            				isQueued = true;
			            			}
			        			}
		        			}
		        			
		        			if (isQueued)
							{
								Intent serviceIntent = new Intent("com.mivorio.dev137436.app246761.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								
								serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", uri);
								serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.TIMESTAMP", System.currentTimeMillis());
								serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(serviceIntent);
								
				    			return true;		                            	
		        			}
		        		}
	        		}
					
	        		break;
					
	        	case MENU_DOWNLOAD_DELETE:
	        		if (playlist != null)
	        		{
		        		AudioItem audioItem = playlist.getItem(position);
		        		
		        		if (audioItem != null)
		        		{
		        			// Deletes through the bound cache service when there is one, otherwise
		        			// through a DELETE intent.
		        			if (cacheService != null)
				        	{
				    			cacheService.delete(audioItem.uri);
				    			return true;
				        	}
		        			
		            		Intent serviceIntent = new Intent("com.mivorio.dev137436.app246761.AudioCache.action.DELETE", null,
		            				getApplicationContext(), AudioCacheService.class);

		            		serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", audioItem.uri);
		                    startService(serviceIntent);
		                    
		                    return true; 
		                }
	        		}
	        		
	        		break;

	        	default:
	        		return super.onContextItemSelected(item);
			}

			// A case that breaks without acting still reaches this line, so the selection counts
			// as consumed.
			return true;
		}
			
		return super.onContextItemSelected(item);
	}

	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The static helper is shared by every instance of this class.
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static MivorioActivity.ParentHelper helper = new MivorioActivity.ParentHelper();
	/**
	 * Replaced by applyToolbarTheme, which onCreate calls with -1 before any swatch is ready.
	 */
	private int textColor = -536870913;
	private int iconColor = -536870913;
	
  	/**
  	 * Builds the info dialog, whose OK button and cancel clear showingTrackInfo, and the
  	 * indeterminate progress dialog shown while metadata is fetched.
  	 */
  	@Override
	protected Dialog onCreateDialog(int id)
    {
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).
					create();
				break;
	
			case DIALOG_PROGRESS_METADATA:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
	        
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels a running fetch and removes the
						// dialog, so it is rebuilt fresh the next time.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrack = null;
	
							removeDialog(DIALOG_PROGRESS_METADATA);
						}
					}                	
				});

				dialog = progressDialog;
				break;
	
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
    }

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad again once the base class signals a delayed ad load.
		super.onDelayedAdLoad();

		{
		    // Load the content ad view.
			LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
			
			AdHelper.loadContentAd(this, ad);
		}
	}
	
  	/**
  	 * Fills the info dialog from the saved fields, or starts the metadata fetch for the progress
  	 * dialog.
  	 */
  	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
		        {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					String title = trackInfoTitle;

					if (titleView != null)
	            	{
						// A missing title is shown as the no-title text.
						if (title == null || title.length() == 0)
						{
							title = getString(R.string.track_has_no_title);
						}

						titleView.setText(title);
	            	}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            	TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Artist, album, year, stats and description each show their heading, rule and
					// text only when the field is non-empty, and hide all three otherwise.
					if (trackInfoArtist == null || trackInfoArtist.length() == 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null)
		            	{
							artistView.setVisibility(View.GONE);
		            	}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null)
		            	{
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
		            	}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
	            	TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null)
		            	{
							albumView.setVisibility(View.GONE);
		            	}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null)
		            	{
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
		            	}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear == null || trackInfoYear.length() == 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null)
		            	{
							yearView.setVisibility(View.GONE);
		            	}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null)
		            	{
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
		            	}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null)
		            	{
							shoutcastView.setVisibility(View.GONE);
		            	}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null)
		            	{
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
		            	}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            	TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription == null || trackInfoDescription.length() == 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionView != null)
		            	{
							descriptionView.setVisibility(View.GONE);
		            	}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null)
		            	{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
				                // The scroll is posted so it runs after the new description has
				                // been laid out; it is restored only when there is a description.
				                scrollView.post(new Runnable()
				                {
				                	@Override
				                	public final void run()
				                	{
				                		scrollView.scrollTo(0, trackInfoScrollY);
				                	}
				                });
							}
		            	}
					}
		        }
			}
		}
		else if (id == DIALOG_PROGRESS_METADATA)
		{
			AudioItem track = pendingTrack;

			if (track != null)
			{
				// For a stream whose URI isNewMetadata reports as not new, the dialog opens at
				// once with empty info; otherwise a StreamInfoTask fetches it.
				if (track.type.isStream())
				{
					if (!isNewMetadata(track.uri))
					{
						showTrackInfo(track, TrackInfo.empty());
						return;
					}
			
					this.pendingTrack = track;
					StreamInfoCallback streamCallback = new StreamInfoCallback(this, track);
					
					StreamInfoTask task = new StreamInfoTask(streamCallback);
					currentTask = task;
					task.execute(track.uri);
				}
				else
				{
					this.pendingTrack = track;
					FileInfoCallback fileCallback = new FileInfoCallback(this, track);
					
					// Asset tracks are read through a file descriptor, other files through
					// InfoFetchTask with the URI.
					if (track.isAsset())
			        {
						FileInfoTask task = new FileInfoTask(fileCallback);

						currentTask = task;

						try
						{
							String assetPath = playlist.folder;

							// For example, folder music and uri a.mp3 give music/a.mp3, while an
							// empty folder leaves just a.mp3.
							if (assetPath != null && !("".equals(assetPath)))
							{
								assetPath += "/" + track.uri;
							}
							else
							{
								assetPath = track.uri;
							}
							
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// On failure the fetch state is cleared before posting the error, so
							// nothing waits on a task that never started.
							currentTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new FileInfoErrorRunnable(this, track));
							}

							return;
						}
			        }
			        else
			        {
						InfoFetchTask task = new InfoFetchTask(fileCallback);
						
						currentTask = task;
						task.execute(track.uri);
			        }
				}
			}
			else
			{
				if (handler != null)
				{
					// With no track to fetch, the posted runnable closes the progress dialog and
					// shows an error toast.
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
    }
}

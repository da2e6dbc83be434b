package com.mivorio.dev137436.app246761;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with MediaPlayer. Driven by startService actions (PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS); bound clients read its state directly. Every change is told through
 * local broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.mivorio.dev137436.app246761.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev137436.app246761.broadcast.";
	private static final String EXTRA = "com.mivorio.dev137436.app246761.extra.";
	private static final String NOTIFICATION_CHANNEL = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist manager's static calls. */
	private static volatile AudioService instance;

	public int playerType;

	/**
	 * On the main looper, so playlists from the manager's worker thread are handled on the thread
	 * that runs the commands and player callbacks.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private Playlist.RepeatMode repeatMode;

	// A PLAY waiting for the playlist manager to load its playlist.
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

		// The screen keeps the repeat mode under its AudioActivity preferences.
		String mode = getSharedPreferences("com.mivorio.dev137436.app246761.AudioActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", null);
		// valueOf throws when the stored name is not a RepeatMode.
		repeatMode = (mode != null) ? Playlist.RepeatMode.valueOf(mode) : Playlist.RepeatMode.OFF;

		// Set last, so the static calls never reach a service whose broadcaster is not ready.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// Cleared first, so playlists arriving from now on are dropped.
		instance = null;

		if (state != State.Stopped)
		{
			halt();
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;

		if (getPlayAction().equals(action))
		{
			// Kept from the last PLAY when the extra is absent; every STATE_CHANGED carries it.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			onPlay(intent);
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stopPlayback();
		}
		else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.moveToNext(Playlist.Advance.MANUAL))
			{
				playItem(playlist.getCurrentIndex());
			}
		}
		else if (getPreviousAction().equals(action))
		{
			if (playlist != null && playlist.moveToPrevious())
			{
				playItem(playlist.getCurrentIndex());
			}
		}

		// Not restarted after being killed, as a null intent would carry no command.
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	/** Called by the playlist manager (on its worker thread) when it has loaded a playlist. */
	public static void onPlaylistLoaded(Playlist p)
	{
		deliverPlaylist(p);
	}

	/** Called by the playlist manager (on its worker thread) when it has expanded a playlist. */
	public static void onExpandedPlaylistReceived(Playlist p)
	{
		deliverPlaylist(p);
	}

	private static void deliverPlaylist(final Playlist p)
	{
		final AudioService service = instance;

		// Dropped when no service is running; a playlist arriving then is not kept for later.
		if (service != null && p != null)
		{
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.playlistArrived(p);
				}
			});
		}
	}

	private void playlistArrived(Playlist p)
	{
		// Only the playlist a PLAY asked for is taken; any other, and any later copy, is ignored.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(p.playlistId))
		{
			pendingPlaylistId = null;
			setPlaylist(p);
			play(pendingIndex);
		}
	}

	private void onPlay(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

		// Without a playlist id or load intent the track index is taken as one in the current
		// playlist.
		if (playlistId != null && loadIntent != null
				&& (playlist == null || !playlistId.equals(playlist.playlistId)))
		{
			// Not our playlist: have the manager load it; playlistArrived plays the track.
			pendingPlaylistId = playlistId;
			pendingIndex = index;

			try
			{
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				// Cleared so a later playlist with this id does not start playing.
				pendingPlaylistId = null;
				fail(e.toString());
			}
		}
		else
		{
			play(index);
		}
	}

	/**
	 * Plays the track at index (the current one when the index is invalid). A paused current
	 * track is resumed instead of restarted.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}

		if (!playlist.isValidIndex(index))
		{
			index = playlist.getCurrentIndex();
		}

		AudioItem item = playlist.getItem(index);

		if (item == null)
		{
			return;
		}

		// Resume rather than restart; isSame compares uris only, so the same uri at another index
		// also resumes, taking that index.
		if (state == State.Paused && AudioItem.isSame(item, currentItem))
		{
			playlist.setCurrentIndex(index);
			player.start();
			setState(State.Playing);
		}
		else
		{
			playItem(index);
		}
	}

	private void playItem(int index)
	{
		AudioItem item = playlist.getItem(index);

		if (item == null)
		{
			return;
		}

		// Released first, so two players never play at once.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The partial wake lock keeps the CPU running with the screen off; it needs the WAKE_LOCK
		// permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		try
		{
			if (item.isAsset())
			{
				// Asset paths are relative to the playlist's folder: folder "music" and uri
				// "a.mp3" open "music/a.mp3".
				AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);

				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// The descriptor may be closed once setDataSource has returned.
					afd.close();
				}
			}
			else
			{
				player.setDataSource(item.uri);
			}

			// Asynchronous, so a slow stream does not block this thread; onPrepared starts
			// playback.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// The text is built before fail runs halt, which clears currentItem.
			fail(getString(R.string.player_error, getNowPlayingText()));
			return;
		}

		// Reached only when prepareAsync was accepted; a failure leaves the Stopped state set by
		// fail.
		setState(State.Preparing);
		broadcaster.sendBroadcast(newBroadcast("TRACK_CHANGED"));
		broadcaster.sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private void pause()
	{
		if (state == State.Playing)
		{
			player.pause();
			setState(State.Paused);
			// Sent after the pause, so it reports where playback stopped.
			broadcaster.sendBroadcast(newBroadcast("POSITION_CHANGED")
					.putExtra(EXTRA + "SEEK_POSITION", getPosition()));
		}
	}

	public void stopPlayback()
	{
		halt();
		// halt comes first, so STATE_CHANGED Stopped goes out before the service may be destroyed;
		// onDestroy then skips halt.
		stopSelf();
	}

	private void halt()
	{
		releasePlayer();
		currentItem = null;
		setState(State.Stopped);
	}

	/** Stops with the ERROR broadcast after the Stopped state, so the message stays shown. */
	private void fail(String message)
	{
		halt();
		broadcaster.sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// When the playlist has no next item the service stops itself.
		if (playlist != null && playlist.moveToNext(Playlist.Advance.AUTOMATIC))
		{
			playItem(playlist.getCurrentIndex());
		}
		else
		{
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.player_error, getNowPlayingText()) + " (" + what + ", " + extra + ")");

		// Handled: no completion follows.
		return true;
	}

	private void setState(State newState)
	{
		state = newState;

		if (playlist != null)
		{
			// The playlist holds a copy of the state for readers that have only the playlist.
			playlist.playerState = newState;
		}

		if (newState == State.Playing)
		{
			// Each switch to Playing posts a fresh notification with the current now-playing text.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else if (newState == State.Stopped)
		{
			// Paused keeps the foreground notification; only Stopped removes it.
			stopForeground(true);
		}

		broadcaster.sendBroadcast(newBroadcast("STATE_CHANGED")
				.putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	/** Playing in the foreground keeps the system from stopping the service once the screen is gone. */
	private Notification buildNotification()
	{
		// Channels exist from API 26; creating an existing channel again only updates its name, so
		// this runs on every call.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}

		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getNowPlayingText())
				.build();
	}

	private Intent newBroadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		return intent;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The service's repeat mode (kept by the screen in preferences) applies to the playlist it gets. */
	public void setPlaylist(Playlist p)
	{
		playlist = p;

		if (p != null)
		{
			// The service's mode replaces the playlist's own, and the playlist takes the current
			// player state.
			p.repeatMode = repeatMode;
			p.playerState = state;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode()
	{
		return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		repeatMode = mode;

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	/**
	 * The screen turns continued playback off whenever it takes the service over. This service
	 * plays only what it is asked to (and what completion moves on to), so there is nothing to
	 * turn off.
	 */
	public void setContinuePlayback(boolean continuePlayback)
	{
	}

	public State getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.type.isStream();
	}

	public boolean hasCurrentTrack()
	{
		return currentItem != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/** The elapsed time in ms, -1 when nothing is playing or paused. */
	public int getPosition()
	{
		// player is non-null in Playing and Paused; Preparing gives -1 although a player exists.
		return (state == State.Playing || state == State.Paused) ? player.getCurrentPosition() : -1;
	}

	/** "title (album, artist, year)" without the empty parts; the uri when there is no title. */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return "";
		}

		if (currentItem.title == null || currentItem.title.length() == 0)
		{
			return (currentItem.uri != null) ? currentItem.uri : "";
		}

		StringBuilder details = new StringBuilder();

		for (String part : new String[] { currentItem.album, currentItem.artist, currentItem.year })
		{
			if (part != null && part.length() > 0)
			{
				// Title "Song", album "", artist "Band" and year "Live" give "Song (Band, Live)".
				details.append(details.length() > 0 ? ", " : "").append(part);
			}
		}

		return (details.length() > 0) ? currentItem.title + " (" + details + ")" : currentItem.title;
	}
}

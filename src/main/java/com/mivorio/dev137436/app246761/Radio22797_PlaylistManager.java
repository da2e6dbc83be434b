/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND turns the current playlist into an expanded one built from four
 * string-array resources, and SAVE writes the current playlist to a private file. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the running loader or expander.
 * Results and errors go out as local broadcasts. Each step records a PlaylistStatus both in a
 * field and in shared preferences, which the static helpers read. The static currentPlaylist links
 * the actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it.
 */
package com.mivorio.dev137436.app246761;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app246761.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app246761.Playlist.PlaylistExpander.ExpandState;
import com.mivorio.dev137436.app246761.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app246761.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio22797_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy use it to stop work that
	 * is still running.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * The STATUS extra of every broadcast reports this value, so each path sets it before it
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, because it takes any
	 * maxAgeMs <= 0 as no limit.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(
				"com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.LOAD", null, context, Radio22797_PlaylistManager.class);
		i.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public Radio22797_PlaylistManager() {
		super("Radio22797_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME");
				// Without the extra a cached file is accepted for up to a day.
				final long maxAgeMs = intent.getLongExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				// Null and empty file names are both rejected without trying a load.
				if (fileName == null || "".equals(fileName)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist p = loadPlaylist(fileName, maxAgeMs);
					// A CANCEL can arrive on the main thread while the load runs, so the flags are
					// checked after the load rather than before it.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a failed load,
						// so the STATUS extra tells receivers which of these happened.
						if (p == null){
							final Intent response = new Intent();
							response.setAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.STATUS", status.name());
							response.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(response);
						} else {
							final Intent response = new Intent();
							response.setAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = p;
							response.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME", fileName);
							response.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.PLAYLIST_ID", p.playlistId);
							broadcaster.sendBroadcast(response);
						}
					}
				}
			} else if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Radio22797_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.playlistId;
					Playlist expandedPlaylist = null;
					// Every resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app246761.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app246761.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev137436.app246761.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev137436.app246761.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean doSave = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Checked before any work, so a cancel that comes in before the expand starts
					// skips it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					} else {
						final Resources r = getResources();
						// With no Resources, expandedPlaylist stays null and the request ends as
						// ERROR_EXPANDING.
						if (r != null) {
							expander = new PlaylistExpander(
									playlist.playlistId, playlist.rootPath);
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.createdAt = playlist.createdAt;
							expander.fileName = playlist.fileName;
							expander.displayName = playlist.displayName;
							expander.cacheDir = playlist.cacheDir;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// The expander can be cancelled from the main thread during expand(), so the
					// result is dropped if that happened.
					if (expander != null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onExpandedPlaylistReceived(playlist);
						final Intent response = new Intent();
						response.setAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						response.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
						broadcaster.sendBroadcast(response);
						// Saving comes after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (doSave){
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						"com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the work in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is also passed to super and queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field to write, so a save still in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == LoadState.PENDING || loader.state == LoadState.IN_PROGRESS)) {
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.state == ExpandState.PENDING
				|| expander.state == ExpandState.IN_PROGRESS)) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMs){
		Playlist p = null;
		this.loader = new PlaylistLoader();
		try {
			// Taken before loading, so the age is measured from when the request started. Example:
			// with the one-day default of 86,400,000 ms, a file last modified 25 hours earlier has
			// ageMs 90,000,000, so it is STALE and null is returned.
			final long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled()
					|| loader.state == LoadState.FAILED) {
				return null;
			} else {
				final long ageMs = now - loader.lastModified;
				// A negative age, meaning lastModified is later than now, also counts as stale
				// when a limit is set.
				if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
					p = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
					return p;
				} else {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
		} catch (FileNotFoundException fnf){
			setStatus(PlaylistStatus.NOT_FOUND);
			return p; // null
		} catch (IOException ex){
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return p; // null
		}
	}

	private void savePlaylist(final Playlist p, final String fileName){
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a PlaylistLoader, whose write() serialises it.
			this.loader = new PlaylistLoader(p);
			try {
				final PlaylistLoader loader = this.loader;
				loader.state = LoadState.IN_PROGRESS;
				DataOutputStream dos = null;
				boolean success = false;
				try {
					dos = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(fileName, MODE_PRIVATE)));
					loader.write(dos);
					loader.state = LoadState.COMPLETED;
					success = true;
				} catch (IOException ex) {
					// The loader is marked FAILED and the exception is rethrown, so the outer
					// catch reports ERROR_SAVING.
					loader.state = LoadState.FAILED;
					throw ex;
				} finally {
					// Flush and close run on success and on failure; an IOException they throw
					// also reaches the outer catch.
					if (dos != null) {
						dos.flush();
						dos.close();
					}
				}
				if (success){
					setStatus(PlaylistStatus.SAVED);
					final Intent response = new Intent();
					response.setAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.PLAYLIST_SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME",
							fileName);
					broadcaster.sendBroadcast(response);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Written to preferences with commit() so the static helpers, which run in other components,
	 * read the same status synchronously.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev137436.app246761.Radio22797.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper){
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		final PlaylistStatus pStatus = readStatus(contextWrapper);
		return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		final PlaylistStatus pStatus = readStatus(contextWrapper);
		return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev137436.app246761.Radio22797.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")){
				final String persisted = sharedPreferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(persisted);
			}
		}
		return status;
	}

	/**
	 * Sends the status held at the time of the call, so callers set the failure status first;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId){
		final Intent error = new Intent();
		error.setAction("com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.mivorio.dev137436.app246761.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	static void setCurrentPlaylist(Playlist p){
		Radio22797_PlaylistManager.currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return Radio22797_PlaylistManager.currentPlaylist;
	}

	/**
	 * The prefix shared by the action and broadcast names used in this class.
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.";
	}
}

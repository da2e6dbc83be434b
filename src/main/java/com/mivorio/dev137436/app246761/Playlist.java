package com.mivorio.dev137436.app246761;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current position and modes. It is built from the resource
 * arrays by PlaylistExpander, or from the saved JSON file by PlaylistLoader.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum UpdateMode { AUTOMATIC }

	public enum Advance { MANUAL, AUTOMATIC }

	/**
	 * Shared by all playlists; only the shuffle in moveToNext draws from it.
	 */
	private static final Random random = new Random();

	/**
	 * Written last by every constructor and read by prepare(), so a playlist built on the
	 * manager's worker thread is seen whole by the thread that compares it.
	 */
	private static volatile int buildCount;

	public String name;
	public String playlistId;
	public String title;
	public String folder;
	public String rootPath;
	public String source;
	public String fileName;
	public String displayName;
	public String cacheDir;
	public long createdAt;
	public String ownerClassName;
	public List<AudioItem> items = new ArrayList<>();
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public UpdateMode updateMode = UpdateMode.AUTOMATIC;
	public AudioService.State playerState = AudioService.State.Stopped;

	/**
	 * Meaningful only while items is non-empty. setCurrentIndex keeps it in range, while fromJson
	 * sets it from the saved file as it stands.
	 */
	private int currentIndex;

	private Playlist() {
	}

	/**
	 * The playlist the loader read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// Shares the loader's item list instead of copying it.
		final Playlist p = loader.playlist;
		name = p.name;
		playlistId = p.playlistId;
		title = p.title;
		folder = p.folder;
		rootPath = p.rootPath;
		source = p.source;
		fileName = p.fileName;
		displayName = p.displayName;
		cacheDir = p.cacheDir;
		createdAt = p.createdAt;
		ownerClassName = p.ownerClassName;
		items = p.items;
		playlistMode = p.playlistMode;
		repeatMode = p.repeatMode;
		updateMode = p.updateMode;
		currentIndex = p.currentIndex;
		buildCount++;
	}

	/**
	 * Makes playlists built on another thread (the playlist manager's worker) fully visible to
	 * the caller before it compares their fields, by reading the volatile their constructors
	 * write last.
	 */
	static void prepare() {
		final int built = buildCount;
	}

	/**
	 * True while the device has a network connection, because expanding fetches the remote
	 * playlists.
	 */
	static boolean isExpandable(Context context) {
		return ConnectionUtils.isConnected();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getItemUri(int i) {
		final AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		// -1 for an empty list, so getCurrentItem then returns null.
		return items.isEmpty() ? -1 : currentIndex;
	}

	/**
	 * An invalid index leaves the current index as it is.
	 */
	public void setCurrentIndex(int i) {
		if (isValidIndex(i)) {
			currentIndex = i;
		}
	}

	public boolean isCurrentIndex(int i) {
		return isValidIndex(i) && i == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(getCurrentIndex());
	}

	/**
	 * Steps back in list order (shuffle keeps no history); ALL_TRACKS wraps from the first track
	 * to the last. Returns false, staying put, when there is no track before.
	 */
	public boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		// At the first track, only ALL_TRACKS wraps; shuffle makes no difference here.
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Returns true when there is a track to play next: the same one for ONE_TRACK at the end of
	 * a track (AUTOMATIC), another one picked at random for SHUFFLE, else the following one,
	 * wrapping to the first for ALL_TRACKS. Returns false, staying on the last track, at the end
	 * of the list otherwise.
	 */
	public boolean moveToNext(Advance advance) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only when a track ends by itself; a MANUAL skip moves on as usual.
		if (repeatMode == RepeatMode.ONE_TRACK && advance == Advance.AUTOMATIC) {
			return true;
		}
		final int size = items.size();
		// With a single track, shuffle falls through to the sequential rules below.
		if (playlistMode == PlaylistMode.SHUFFLE && size > 1) {
			// One of the other size - 1 tracks, each equally likely.
			final int pick = random.nextInt(size - 1);
			// Skips the current index: with size 4 and current 2, a pick of 0 or 1 stays as it is
			// and a pick of 2 becomes 3, so 2 is never chosen.
			currentIndex = pick < currentIndex ? pick : pick + 1;
			return true;
		}
		if (currentIndex + 1 < size) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Same playlist means same playlistId.
	 */
	public boolean isSame(Playlist other) {
		// A playlist without an id never matches any playlist, itself included.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * Folder of a resource name: "Radio22797/radio_playlist_..." gives "Radio22797".
	 */
	private static String folderOf(String resourceName) {
		final int slash = resourceName.lastIndexOf('/');
		// A name without a slash has the folder "".
		return slash < 0 ? "" : resourceName.substring(0, slash);
	}

	private static String lastSegmentOf(String path) {
		// A path without a slash is returned whole.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Builds a playlist from the station's resource arrays: load() takes them as they are,
	 * expand() replaces remote .pls and .m3u entries by the streams they list.
	 */
	public static class PlaylistExpander {

		public enum ExpandState { PENDING, IN_PROGRESS, COMPLETED, FAILED, CANCELLED }

		private static final int CONNECT_TIMEOUT_MS = 5000;
		private static final int READ_TIMEOUT_MS = 10000;

		public String resourceName;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public long createdAt;
		public String fileName;
		public String displayName;
		public String cacheDir;
		public volatile ExpandState state = ExpandState.PENDING;

		private String playlistId;
		private String rootPath;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(Context context) {
			createdAt = System.currentTimeMillis();
			cacheDir = context.getCacheDir().getAbsolutePath();
		}

		/**
		 * For rebuilding the playlist of that id; the caller copies the other fields over.
		 */
		public PlaylistExpander(String playlistId, String rootPath) {
			this.playlistId = playlistId;
			this.rootPath = rootPath;
		}

		/**
		 * Takes the items of the arrays named after resourceName's folder ("<folder>_track_files",
		 * "_titles", "_descriptions", "_types") as they are.
		 */
		public PlaylistExpander load(Context context) {
			final Resources r = context.getResources();
			// For "Radio22797/radio_playlist_x" the arrays are "Radio22797_track_files",
			// "Radio22797_track_titles" and so on.
			final String prefix = folderOf(resourceName) + "_track_";
			final String pkg = context.getPackageName();
			// A missing array gets id 0 from getIdentifier, and getStringArray then throws
			// Resources.NotFoundException.
			addItems(r.getStringArray(r.getIdentifier(prefix + "files", "array", pkg)),
					r.getStringArray(r.getIdentifier(prefix + "titles", "array", pkg)),
					r.getStringArray(r.getIdentifier(prefix + "descriptions", "array", pkg)),
					r.getStringArray(r.getIdentifier(prefix + "types", "array", pkg)),
					false);
			return this;
		}

		/**
		 * Takes the items, where an entry whose file is a remote .pls or .m3u playlist becomes
		 * the stream(s) that playlist lists; an entry whose playlist can't be fetched stays.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			state = ExpandState.IN_PROGRESS;
			addItems(files, titles, descriptions, types, true);
			// A cancel during the loop keeps CANCELLED, and the items added before it stay.
			if (state != ExpandState.CANCELLED) {
				state = ExpandState.COMPLETED;
			}
			return this;
		}

		private void addItems(String[] files, String[] titles, String[] descriptions,
				String[] types, boolean expand) {
			// The four arrays are parallel, so each needs at least files.length entries. An
			// unknown type name makes valueOf throw IllegalArgumentException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				final AudioItem item = new AudioItem();
				item.uri = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = AudioItem.Type.valueOf(types[i]);
				// Only expand() fetches over the network; load() passes false and never does.
				final List<String> streams = expand && item.isRemote() ? fetchStreams(item.uri) : null;
				if (streams == null || streams.isEmpty()) {
					items.add(item);
				} else {
					for (String stream : streams) {
						final AudioItem streamItem = new AudioItem();
						streamItem.uri = stream;
						streamItem.title = item.title;
						streamItem.description = item.description;
						// Every listed address becomes a STREAM that keeps the entry's title and
						// description.
						streamItem.type = AudioItem.Type.STREAM;
						items.add(streamItem);
					}
				}
			}
		}

		/**
		 * The stream addresses a remote .pls or .m3u playlist lists; null for any other entry or
		 * when the fetch fails.
		 */
		private static List<String> fetchStreams(String uri) {
			final String path = uri.toLowerCase().replaceAll("[?#].*$", "");
			final boolean pls = path.endsWith(".pls");
			if (!pls && !path.endsWith(".m3u")) {
				return null;
			}
			HttpURLConnection connection = null;
			try {
				connection = DownloadHelper.openConnection(uri, null, null, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
				// Any status other than 200 gives null, which leaves the entry unexpanded.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				final List<String> streams = new ArrayList<>();
				for (String line : readAll(connection.getInputStream()).split("\r?\n|\r")) {
					line = line.trim();
					String entry = null;
					if (pls) {
						// "File1=http://host/stream"
						final int eq = line.indexOf('=');
						// Only keys that start with "file" count; lines such as Title1= and
						// Length1= are skipped.
						if (eq > 0 && line.substring(0, eq).trim().toLowerCase().startsWith("file")) {
							entry = line.substring(eq + 1).trim();
						}
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entry = line;
					}
					if (entry != null && entry.length() > 0) {
						// A relative entry resolves against the playlist's own URL. A malformed
						// entry throws MalformedURLException, an IOException, so the whole fetch
						// gives null.
						streams.add(new URL(new URL(uri), entry).toString());
					}
				}
				// May be empty; addItems then keeps the original entry.
				return streams;
			} catch (IOException ex) {
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public Playlist build() {
			final Playlist p = new Playlist();
			// Without a given id, the resource name is the id and its folder is the root path.
			p.playlistId = playlistId != null ? playlistId : resourceName;
			p.rootPath = playlistId != null ? rootPath : folderOf(resourceName);
			p.folder = p.rootPath;
			p.name = lastSegmentOf(p.playlistId);
			p.source = resourceName;
			p.title = displayName;
			p.displayName = displayName;
			p.fileName = fileName;
			p.cacheDir = cacheDir;
			p.createdAt = createdAt;
			p.ownerClassName = ownerClassName;
			p.updateMode = updateMode;
			p.playlistMode = playlistMode;
			p.repeatMode = repeatMode;
			// A copy, so items the expander adds later do not reach this playlist.
			p.items = new ArrayList<>(items);
			buildCount++;
			return p;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist as the JSON file the playlist manager keeps.
	 */
	public static class PlaylistLoader {

		public enum LoadState { PENDING, IN_PROGRESS, COMPLETED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		public long lastModified;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist saved in the app's file fileName; FAILED when it holds no playlist.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoadState.IN_PROGRESS;
			final String json;
			try {
				// A missing file marks FAILED before the exception is rethrown.
				json = readAll(context.openFileInput(fileName));
			} catch (FileNotFoundException ex) {
				state = LoadState.FAILED;
				throw ex;
			}
			lastModified = context.getFileStreamPath(fileName).lastModified();
			try {
				playlist = fromJson(new JSONObject(json));
			} catch (JSONException | IllegalArgumentException ex) {
				state = LoadState.FAILED;
				return;
			}
			// A cancel made while reading keeps CANCELLED.
			if (state != LoadState.CANCELLED) {
				state = LoadState.COMPLETED;
			}
		}

		/**
		 * Writes the playlist as JSON in UTF-8.
		 */
		public void write(DataOutputStream out) throws IOException {
			try {
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
			} catch (JSONException ex) {
				throw new IOException(ex);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			final JSONObject o = new JSONObject();
			o.put("name", p.name);
			o.put("playlistId", p.playlistId);
			o.put("title", p.title);
			o.put("folder", p.folder);
			o.put("rootPath", p.rootPath);
			o.put("source", p.source);
			o.put("fileName", p.fileName);
			o.put("displayName", p.displayName);
			o.put("cacheDir", p.cacheDir);
			o.put("createdAt", p.createdAt);
			o.put("ownerClassName", p.ownerClassName);
			// Enums are stored by name, so renaming a constant makes files saved earlier fail to
			// load.
			o.put("playlistMode", p.playlistMode.name());
			o.put("repeatMode", p.repeatMode.name());
			o.put("updateMode", p.updateMode.name());
			// Saved so that fromJson restores the position together with the items.
			o.put("currentIndex", p.currentIndex);
			final JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				final JSONObject i = new JSONObject();
				i.put("title", item.title);
				i.put("album", item.album);
				i.put("artist", item.artist);
				i.put("year", item.year);
				i.put("description", item.description);
				i.put("uri", item.uri);
				i.put("type", item.type.name());
				items.put(i);
			}
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			final Playlist p = new Playlist();
			p.name = string(o, "name");
			p.playlistId = string(o, "playlistId");
			p.title = string(o, "title");
			p.folder = string(o, "folder");
			p.rootPath = string(o, "rootPath");
			p.source = string(o, "source");
			p.fileName = string(o, "fileName");
			p.displayName = string(o, "displayName");
			p.cacheDir = string(o, "cacheDir");
			p.createdAt = o.getLong("createdAt");
			p.ownerClassName = string(o, "ownerClassName");
			p.playlistMode = PlaylistMode.valueOf(o.getString("playlistMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.updateMode = UpdateMode.valueOf(o.getString("updateMode"));
			p.currentIndex = o.getInt("currentIndex");
			final JSONArray items = o.getJSONArray("items");
			for (int n = 0; n < items.length(); n++) {
				final JSONObject i = items.getJSONObject(n);
				final AudioItem item = new AudioItem();
				item.title = string(i, "title");
				item.album = string(i, "album");
				item.artist = string(i, "artist");
				item.year = string(i, "year");
				item.description = string(i, "description");
				item.uri = string(i, "uri");
				item.type = AudioItem.Type.valueOf(i.getString("type"));
				p.items.add(item);
			}
			return p;
		}

		/**
		 * A null field is left out of the JSON and read back as null.
		 */
		private static String string(JSONObject o, String key) throws JSONException {
			return o.has(key) ? o.getString(key) : null;
		}
	}

	/**
	 * Closes the stream in every case. Decodes as UTF-8, the encoding write() uses.
	 */
	private static String readAll(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}

/*
 * Tests the station screen's playlist jobs through the screen Radio22797 (started by AppHost), the
 * Radio22797_PlaylistManager service (driven by action intents), and the loading, expanding and
 * navigation of Playlist. Before each test, a local broadcast receiver records every manager
 * broadcast into heard as its action suffix plus ":STATUS". The tests then compare heard with
 * expected sequences. host() registers the receiver again on each new AppHost's broadcaster.
 * serve() starts a small local HTTP server that answers playlist fetches, and stop() shuts it down
 * after the test. Tests that use manager() build the service directly and idle the main looper so
 * its broadcasts arrive before the assertions run.
 */
package com.mivorio.dev137436.app246761;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev137436.app246761.AudioService.State;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 3: the station screen's playlist jobs, through the screen and manager, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
	/**
	 * Every action is built as M + "action." + name and every broadcast as M + "broadcast." +
	 * name, so M must match the manager's own prefix exactly or nothing is received.
	 */
	static final String M = "com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.";
	static final String X = "com.mivorio.dev137436.app246761.PlaylistManager.extra.";
	static final String FILE = "Radio22797_playlist.json";
	final Context app = RuntimeEnvironment.getApplication();
	final List<String> heard = new ArrayList<>();
	HttpServer server;
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			String status = i.getStringExtra(X + "STATUS");
			// Skipping M plus the ten characters of "broadcast." keeps only the name. For example,
			// action M + "broadcast.ERROR" with STATUS "CANCELLED_LOADING" is recorded as
			// "ERROR:CANCELLED_LOADING", and a broadcast with no status is recorded as the bare
			// name.
			heard.add(i.getAction().substring(M.length() + 10) + (status == null ? "" : ":" + status));
		}
	};

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(M + "broadcast." + b);
		}
		// Every category an intent carries must appear in the filter, so adding DEFAULT lets
		// broadcasts that carry that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void stop() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// server stays null when a test serves nothing or when port 8000 was already bound.
		if (server != null) {
			server.stop(0);
		}
	}

	/** Each AppHost starts a fresh broadcaster: listen to that one. */
	AppHost host() {
		AppHost host = new AppHost();
		listen();
		return host;
	}

	/** Serves path, body, ... on port (0: a free one); a null body answers 404. */
	static HttpServer serve(int port, final String... pathsAndBodies) throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 asks for the system default.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// Arguments are read in path/body pairs, so an odd count makes the last path read past the
		// end of the array.
		for (int n = 0; n < pathsAndBodies.length; n += 2) {
			final String body = pathsAndBodies[n + 1];
			s.createContext(pathsAndBodies[n], new HttpHandler() {
				@Override
				public void handle(HttpExchange e) throws IOException {
					// A length of -1 tells HttpExchange there is no response body, which goes with
					// the 404 case.
					e.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
					e.getResponseBody().write(body == null ? new byte[0] : body.getBytes());
					e.close();
				}
			});
		}
		s.start();
		return s;
	}

	static Playlist shown(Radio22797 screen) {
		// Reaches through the recycler's adapter to the Playlist instance the screen is actually
		// displaying.
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	/**
	 * Builds the manager with the job intent and runs onHandleIntent on the test thread. If
	 * cancelFirst is set, CANCEL arrives through onStartCommand beforehand, so the job starts
	 * already cancelled. Idling the main looper afterwards delivers the broadcasts into heard.
	 */
	void manager(String action, String fileName, long maxAge, boolean cancelFirst) {
		Intent i = new Intent(M + "action." + action).putExtra(X + "FILENAME", fileName).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		Radio22797_PlaylistManager manager = Robolectric.buildService(Radio22797_PlaylistManager.class, i).create().get();
		if (cancelFirst) {
			manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
		}
		manager.onHandleIntent(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the station playlist from the bundled arrays named by resourceName, without any
	 * network fetch.
	 */
	Playlist station() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.resourceName = "Radio22797/radio_playlist_246761_137436_22797";
		return expander.load(app).build();
	}

	@Test
	public void firstStartOnlineExpandsSavesAndShows() throws Exception {
		try {
			// The arrays name port 8000; the stand-in, if it holds it, serves the same.
			server = serve(8000, "/listen.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:8000/stream\n");
		} catch (BindException taken) {
		}
		// With no saved file yet, the expected order is a NOT_FOUND load, then an expand, then a
		// save, and both items resolve to the one stream URL from the served playlist.
		Playlist p = shown(host().start());

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals("http://127.0.0.1:8000/stream http://127.0.0.1:8000/stream", p.getItemUri(0) + " " + p.getItemUri(1));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(app, FILE);
		// The file the screen saved, read back from disk, must hold the same items that are shown.
		assertEquals(p.items, new Playlist(saved, app).items);
	}

	@Test
	public void nextStartLoadsAFreshFileAndReExpandsAStaleOne() {
		host().start();
		heard.clear();
		// The second start finds the file written by the first start and reports PLAYLIST_LOADED
		// first.
		assertEquals(2, shown(host().start()).size());
		assertEquals("PLAYLIST_LOADED", heard.get(0));

		heard.clear();
		// Backdates the file by 86,400,000 ms plus 60,000 ms, just past one day. The test expects
		// the screen to treat that age as stale and expand again.
		app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 86400000L - 60000);
		host().start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED"), heard.subList(0, 2));
	}

	@Test
	public void offlineStartBuildsFromTheArrays() {
		// A null active network makes the start offline. No manager broadcast is expected, and the
		// playlist comes straight from the arrays.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Playlist p = shown(host().start());

		assertTrue(heard.isEmpty());
		assertEquals(station().items, p.items);
		assertEquals("Radio22797", p.folder);
	}

	@Test
	public void menuRefreshSpinsAndModesAreSet() {
		AppHost host = host();
		Radio22797 screen = host.start();
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Shuffle is switched on first so each refresh can be checked for keeping SHUFFLE after an
		// expand.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		// The first pass refreshes normally. The second pass clears the manager's current playlist
		// so the expand fails with ERROR_EXPANDING. In both passes the spinning action view must
		// collapse once host.pump() runs the job.
		for (boolean fail : new boolean[] { false, true }) {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertTrue(refresh.isActionViewExpanded());
			if (fail) {
				Radio22797_PlaylistManager.setCurrentPlaylist(null);
			}
			host.pump();
			assertFalse(refresh.isActionViewExpanded());
			assertEquals(Playlist.PlaylistMode.SHUFFLE, shown(screen).playlistMode); // an expand keeps it
		}
		assertEquals("ERROR:ERROR_EXPANDING", heard.get(heard.size() - 1));

		Playlist p = shown(screen);
		SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev137436.app246761.AudioActivity", 0);
		int[] ids = { R.id.shuffle_mode_on, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.shuffle_mode_off, R.id.repeat_mode_off };
		// Each click changes one mode and keeps the other. For example, after shuffle_mode_on
		// gives SHUFFLE OFF, repeat_mode_single gives SHUFFLE ONE_TRACK. Each pair is checked on
		// the shown playlist, on the service's playlist and in the saved preferences.
		String[] modes = { "SHUFFLE OFF", "SHUFFLE ONE_TRACK", "SHUFFLE ALL_TRACKS", "SEQUENTIAL ALL_TRACKS", "SEQUENTIAL OFF" };
		for (int n = 0; n < ids.length; n++) {
			shadowOf(screen).clickMenuItem(ids[n]);
			for (Playlist q : new Playlist[] { p, host.service(AudioService.class).getPlaylist() }) {
				assertEquals(modes[n], q.playlistMode + " " + q.repeatMode);
			}
			// REPEAT_MODE defaults to "OFF" here so a missing key reads the same as the off mode.
			assertEquals(modes[n], prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", "OFF"));
		}
		View indicator = new View(screen);
		// Starting from SEQUENTIAL OFF, the test expects two taps on the repeat indicator to reach
		// ALL_TRACKS and two taps on the shuffle indicator to cancel out.
		for (int id : new int[] { R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_shuffle, R.id.indicator_shuffle }) {
			indicator.setId(id);
			screen.onClick(indicator);
		}
		assertEquals("SEQUENTIAL ALL_TRACKS", p.playlistMode + " " + p.repeatMode);
		// Nothing is playing at this point, so this menu item only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelStopsALoadOrExpand() {
		Radio22797_PlaylistManager.setCurrentPlaylist(station());
		// Both jobs are cancelled before they run. LOAD must report CANCELLED_LOADING and EXPAND
		// must report CANCELLED_EXPANDING, in that order.
		manager("LOAD", FILE, 0, true);
		manager("EXPAND", FILE, 0, true);
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
	}

	@Test
	public void rowsMarkTheCurrentItemTapPlaysLongPressMenus() {
		AppHost host = host();
		Radio22797 screen = host.start();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		Playlist p = shown(screen);
		for (AudioItem item : p.items) {
			// Gives every item's URI a one-hour media entry so the shadow media player can prepare
			// whichever item the service plays.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
		p.setCurrentIndex(1);
		for (State state : new State[] { State.Paused, State.Playing }) {
			p.playerState = state;
			list.getAdapter().notifyDataSetChanged();
			// Measuring and laying out the list makes it bind rows, so view holders exist for
			// positions 0 and 1.
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			View row = list.findViewHolderForAdapterPosition(1).itemView;
			assertEquals(p.items.get(1).description, ((TextView) row.findViewById(R.id.playlist_item_description)).getText().toString());
			assertEquals(state == State.Paused ? R.drawable.row_paused : R.drawable.row_playing,
					shadowOf(((ImageView) row.findViewById(R.id.playlist_item_state)).getDrawable()).getCreatedFromResId());
			// Only the current row shows a state icon; the other row's icon stays invisible.
			assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playlist_item_state).getVisibility());
		}

		View first = list.findViewHolderForAdapterPosition(0).itemView;
		// Tapping row 0 and pumping must hand this same playlist to AudioService with item 0
		// current.
		first.performClick();
		host.pump();
		AudioService service = host.service(AudioService.class);
		assertTrue(p.isSame(service.getPlaylist()));
		assertEquals(p.items.get(0), service.getCurrentItem());

		first.performLongClick();
		// The long press opens a dialog whose first list entry is expected to be the track-info
		// menu item.
		MenuItem info = (MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0);
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
	}

	@Test
	public void cacheServiceIsBoundAndCacheSyncStarted() throws Exception {
		Radio22797 screen = host().start();
		for (String name : new String[] { "cacheBound", "cacheSyncTask" }) {
			Field f = Radio22797.class.getDeclaredField(name);
			f.setAccessible(true);
			// Each field fails the check if it is null or Boolean.FALSE, so a flag must be true
			// and a task must exist.
			assertFalse(name, f.get(screen) == null || Boolean.FALSE.equals(f.get(screen)));
		}
	}

	@Test
	public void managerErrorsForMissingFileNameOrPlaylist() {
		Radio22797_PlaylistManager.setCurrentPlaylist(null);
		// The cases are: a null file name and an empty file name cannot load, an empty file name
		// cannot save, and with no current playlist neither SAVE nor EXPAND has anything to work
		// on.
		String[][] jobs = { { "LOAD", null }, { "LOAD", "" }, { "SAVE", "" }, { "SAVE", FILE }, { "EXPAND", FILE } };
		for (String[] job : jobs) {
			manager(job[0], job[1], 0, false);
		}
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING",
				"ERROR:ERROR_EXPANDING"), heard);
		// None of the failed saves may leave a file behind.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void jsonRoundTripAndFreshnessByAge() throws Exception {
		Playlist p = station();
		// Non-ASCII letters and quotes check that the JSON written and read back keeps text exact.
		p.items.get(0).title = "Grüße \"☕\"";
		p.setCurrentIndex(1);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
			new Playlist.PlaylistLoader(p).write(out);
		}
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		Playlist q = new Playlist(loader, app);
		// The current index 1, the repeat mode and the file's modification time must survive the
		// round trip, and the first item's album must come back null.
		assertEquals(Arrays.asList(p.items, p.playlistId, p.folder, 1, p.repeatMode, null, app.getFileStreamPath(FILE).lastModified()),
				Arrays.asList(q.items, q.playlistId, q.folder, q.getCurrentIndex(), q.repeatMode, q.items.get(0).album, loader.lastModified));

		long hour = 3600000L, day = 24 * hour, now = System.currentTimeMillis();
		// Each case is {age, maximum age}. One hour under a one-day limit loads. A day and an hour
		// is stale. A time one hour in the future is also stale. A maximum of 0 loads whatever the
		// age, as the expected list shows.
		long[][] ageAndMax = { { hour, day }, { day + hour, day }, { -hour, day }, { day + hour, 0 } };
		for (long[] c : ageAndMax) {
			app.getFileStreamPath(FILE).setLastModified(now - c[0]);
			manager("LOAD", FILE, c[1], false);
		}
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED"), heard);
	}

	@Test
	public void expandReplacesPlsAndM3uKeepsWhatFailsToFetch() throws Exception {
		// a.pls lists two entries, b.M3U lists one relative entry, and gone.pls answers 404.
		server = serve(0, "/a.pls", "[playlist]\nFile1=http://h/one\nTitle1=x\nFile2=http://h/two\n",
				"/b.M3U", "#EXTM3U\n#EXTINF:-1,x\nrel/three\n", "/gone.pls", null);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		String[] files = { base + "a.pls", base + "b.M3U?x=1", base + "gone.pls", base + "direct" };
		String[] t = { "A", "B", "C", "D" };
		// The title array t is passed twice. The last array gives each source's type.
		Playlist p = new Playlist.PlaylistExpander("id", "root").expand(files, t, t, new String[] { "FILE", "STREAM", "STREAM", "FILE" }).build();

		List<String> got = new ArrayList<>();
		for (AudioItem item : p.items) {
			got.add(item.title + " " + item.type + " " + item.uri.replace(base, "/"));
		}
		// Each .pls entry replaces its source and inherits its title with type STREAM. The
		// relative M3U entry resolves against b.M3U's folder with the query dropped. The 404
		// source and the direct URI are kept unchanged.
		assertEquals(Arrays.asList("A STREAM http://h/one", "A STREAM http://h/two", "B STREAM /rel/three", "C STREAM /gone.pls",
				"D FILE /direct"), got);
	}

	/** "REPEAT from ADVANCE|PREVIOUS" -> "index moved". */
	static String step(Playlist p, String c) {
		// The case is split into the repeat mode, the start index, and either "PREVIOUS" or an
		// Advance name passed to moveToNext.
		String[] w = c.split(" ");
		p.repeatMode = Playlist.RepeatMode.valueOf(w[0]);
		p.setCurrentIndex(Integer.parseInt(w[1]));
		boolean moved = "PREVIOUS".equals(w[2]) ? p.moveToPrevious() : p.moveToNext(Playlist.Advance.valueOf(w[2]));
		return p.getCurrentIndex() + " " + moved;
	}

	@Test
	public void moveToNextAndPreviousUnderEachMode() {
		Playlist p = station();
		// A third item makes the indices run 0 to 2, so end and wrap cases can be tested.
		p.items.add(new AudioItem());
		String[] cases = { "OFF 0 MANUAL", "OFF 2 AUTOMATIC", "ALL_TRACKS 2 AUTOMATIC", "ONE_TRACK 1 AUTOMATIC", "ONE_TRACK 1 MANUAL",
				"ONE_TRACK 2 MANUAL", "OFF 0 PREVIOUS", "OFF 2 PREVIOUS", "ALL_TRACKS 0 PREVIOUS" };
		// For example, OFF at index 2 with AUTOMATIC stays at 2 and returns false, ALL_TRACKS
		// wraps from 2 to 0, ONE_TRACK with AUTOMATIC stays on 1 but returns true while MANUAL
		// moves on, and ALL_TRACKS going back from 0 wraps to 2.
		String[] expected = { "1 true", "2 false", "0 true", "1 true", "2 true", "2 false", "0 false", "1 true", "2 true" };
		for (int n = 0; n < cases.length; n++) {
			assertEquals(cases[n], expected[n], step(p, cases[n]));
		}
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		// In shuffle, each of 30 automatic steps must land on a different index and report a move.
		for (int n = 0; n < 30; n++) {
			String to = step(p, "OFF " + n % 3 + " AUTOMATIC");
			assertFalse(to, to.startsWith(n % 3 + " ") || to.endsWith("false"));
		}
		p.items.clear();
		// With no items the index becomes -1 and nothing moves, even under ALL_TRACKS.
		assertEquals("-1 false", step(p, "ALL_TRACKS 0 MANUAL"));
	}
}

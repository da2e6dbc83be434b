package com.mivorio.dev137436.app246761;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The station screen's playlist jobs, through the screen and the manager as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
	static final String M = "com.mivorio.dev137436.app246761.Radio22797.PlaylistManager.";
	static final String X = "com.mivorio.dev137436.app246761.PlaylistManager.extra.";
	static final String FILE = "Radio22797_playlist.json";
	final Context app = RuntimeEnvironment.getApplication();
	final List<String> heard = new ArrayList<>();
	HttpServer server;

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(M + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String status = i.getStringExtra(X + "STATUS");
				heard.add(i.getAction().substring((M + "broadcast.").length()) + (status == null ? "" : ":" + status));
			}
		}, filter);
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves path -> body on port (0: a free one); a path with a null body answers 404. */
	static HttpServer serve(int port, final String... pathsAndBodies) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (int n = 0; n < pathsAndBodies.length; n += 2) {
			final String body = pathsAndBodies[n + 1];
			s.createContext(pathsAndBodies[n], new HttpHandler() {
				@Override
				public void handle(HttpExchange e) throws IOException {
					byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
					e.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
					try (OutputStream out = e.getResponseBody()) {
						out.write(bytes);
					}
				}
			});
		}
		s.start();
		return s;
	}

	static Playlist shown(Radio22797 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		return ((PlaylistAdapter) list.getAdapter()).playlist;
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void firstStartOnlineExpandsThePlsSavesAndShows() throws Exception {
		try {
			// The arrays name the station at port 8000; when the stand-in holds it, it serves the same.
			server = serve(8000, "/listen.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:8000/stream\n");
		} catch (BindException taken) {
		}
		Radio22797 screen = new AppHost().start();

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		Playlist p = shown(screen);
		assertEquals(Arrays.asList("http://127.0.0.1:8000/stream", "http://127.0.0.1:8000/stream"),
				Arrays.asList(p.getItemUri(0), p.getItemUri(1)));
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.load(app, FILE);
		assertEquals(p.items, new Playlist(saved, app).items);
	}

	@Test
	public void nextStartLoadsAFreshFileAndReExpandsAStaleOne() {
		new AppHost().start();
		heard.clear();
		Radio22797 screen = new AppHost().start();
		assertEquals("PLAYLIST_LOADED", heard.get(0));
		assertEquals(2, shown(screen).size());

		heard.clear();
		app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 86400000L - 60000);
		new AppHost().start();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED"), heard.subList(0, 2));
	}

	@Test
	public void offlineStartBuildsFromTheArrays() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Radio22797 screen = new AppHost().start();

		assertTrue(heard.isEmpty());
		Playlist p = shown(screen);
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Radio22797_track_files)),
				Arrays.asList(p.getItemUri(0), p.getItemUri(1)));
		assertEquals("Radio22797", p.folder);
	}

	@Test
	public void menuRefreshSpinsUntilExpandedOrErrorAndSetsModes() throws Exception {
		AppHost host = new AppHost();
		Radio22797 screen = host.start();
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		for (boolean fail : new boolean[] { false, true }) {
			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertTrue(refresh.isActionViewExpanded());
			if (fail) {
				Radio22797_PlaylistManager.setCurrentPlaylist(null);
			}
			host.pump();
			assertFalse(refresh.isActionViewExpanded());
		}
		assertEquals("ERROR:ERROR_EXPANDING", heard.get(heard.size() - 1));

		AudioService service = host.service(AudioService.class);
		Playlist p = shown(screen);
		String[] ids = { "shuffle_mode_on", "repeat_mode_single", "repeat_mode_all", "shuffle_mode_off", "repeat_mode_off" };
		String[] modes = { "SHUFFLE OFF", "SHUFFLE ONE_TRACK", "SHUFFLE ALL_TRACKS", "SEQUENTIAL ALL_TRACKS", "SEQUENTIAL OFF" };
		for (int n = 0; n < ids.length; n++) {
			shadowOf(screen).clickMenuItem(screen.getResources().getIdentifier(ids[n], "id", app.getPackageName()));
			android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev137436.app246761.AudioActivity", 0);
			for (Playlist q : new Playlist[] { p, service.getPlaylist() }) {
				assertEquals(modes[n], q.playlistMode + " " + q.repeatMode);
			}
			assertEquals(modes[n], prefs.getString("PLAYLIST_MODE", "SEQUENTIAL") + " " + prefs.getString("REPEAT_MODE", "OFF"));
		}
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelStopsARunningLoadOrExpand() throws Exception {
		new AppHost().start();
		heard.clear();
		for (String action : new String[] { "LOAD", "EXPAND" }) {
			Intent job = new Intent(M + "action." + action).putExtra(X + "FILENAME", FILE);
			Radio22797_PlaylistManager manager = org.robolectric.Robolectric.buildService(Radio22797_PlaylistManager.class, job).create().get();
			manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 1);
			manager.onHandleIntent(job);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
	}

	@Test
	public void rowsMarkTheCurrentItemAndTapPlaysLongPressOpensTrackInfo() throws Exception {
		AppHost host = new AppHost();
		Radio22797 screen = host.start();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		Playlist p = shown(screen);
		p.setCurrentIndex(1);
		for (AudioService.State state : new AudioService.State[] { AudioService.State.Paused, AudioService.State.Playing }) {
			p.playerState = state;
			list.getAdapter().notifyDataSetChanged();
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			View row = list.findViewHolderForAdapterPosition(1).itemView;
			assertEquals(p.items.get(1).description, ((TextView) row.findViewById(R.id.playlist_item_description)).getText().toString());
			ImageView marker = (ImageView) row.findViewById(R.id.playlist_item_state);
			assertEquals(state == AudioService.State.Paused ? R.drawable.row_paused : R.drawable.row_playing,
					shadowOf(marker.getDrawable()).getCreatedFromResId());
			assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playlist_item_state).getVisibility());
		}

		View first = list.findViewHolderForAdapterPosition(0).itemView;
		first.performClick();
		host.pump();
		AudioService service = host.service(AudioService.class);
		assertTrue(p.isSame(service.getPlaylist()));
		assertEquals(p.items.get(0), service.getCurrentItem());

		first.performLongClick();
		ListAdapter menu = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), ((MenuItem) menu.getItem(0)).getTitle().toString());
	}

	@Test
	public void cacheServiceIsBoundAndCacheSyncStarted() throws Exception {
		Radio22797 screen = new AppHost().start();
		assertEquals(true, field(screen, "cacheBound"));
		assertNotNull(field(screen, "cacheSyncTask"));
	}

	@Test
	public void managerErrorsForMissingFileNameOrPlaylist() throws Exception {
		Radio22797_PlaylistManager.setCurrentPlaylist(null);
		String[][] jobs = { { "LOAD", null }, { "LOAD", "" }, { "SAVE", "" }, { "SAVE", FILE }, { "EXPAND", FILE } };
		for (String[] job : jobs) {
			Intent i = new Intent(M + "action." + job[0]).putExtra(X + "FILENAME", job[1]);
			Radio22797_PlaylistManager manager = org.robolectric.Robolectric.buildService(Radio22797_PlaylistManager.class, i).create().get();
			manager.onHandleIntent(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING",
				"ERROR:ERROR_EXPANDING"), heard);
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}
}

/*
 * Robolectric tests of playback, both through the launcher screen bound to a real AudioService by
 * AppHost and on an AudioService driven directly by intents. ShadowMediaPlayer is told each URL's
 * duration, and time is moved on by idling the main looper for set spans, which drives the
 * position, the screen's clock and track completion.
 */
package com.mivorio.dev137436.app246761;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.app246761.AudioService.State;
import com.mivorio.dev137436.app246761.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private static final String X = "com.mivorio.dev137436.app246761.extra.";
	/**
	 * The two station URIs that get media info; tapping list row 1 plays STATION[1].
	 */
	private static final String[] STATION = { "http://127.0.0.1:8000/listen.pls", "http://127.0.0.1:8000/stream" };
	private static final String A = "http://h/a", B = "http://h/b";

	/**
	 * Every host started here, so stopScreens can take each screen down.
	 */
	private final List<AppHost> hosts = new ArrayList<>();

	/** LocalBroadcastManager outlives a test: stop the screens so their receivers go. */
	@After
	public void stopScreens() {
		for (AppHost host : hosts) {
			host.screen.pause().stop().destroy();
		}
	}

	private Radio22797 start(AppHost host) {
		hosts.add(host);
		return host.start();
	}

	private static void media(MediaInfo info, String... urls) {
		for (String url : urls) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
		}
	}

	/**
	 * Advances the main looper clock by ms and runs what falls due, which moves the shadow players
	 * and the screen's updates on.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String text(Radio22797 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int visibility(Radio22797 screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	private static void click(AppHost host, Radio22797 screen, int id) {
		screen.findViewById(id).performClick();
		// pump delivers the service intents the click started.
		host.pump();
	}

	/** A service holding a two-track list of 1 s tracks, as the system would create it. */
	private static AudioService service() {
		// MediaInfo(1000, 0) means 1000 ms long with no preparation delay, so a track ends after
		// idle(1000).
		media(new MediaInfo(1000, 0), A, B);
		Playlist p = new Playlist.PlaylistExpander("test/list", "test")
				.expand(new String[] { A, B }, new String[] { "a", "b" }, new String[] { "", "" },
						new String[] { "FILE", "FILE" }).build();
		AudioService s = Robolectric.buildService(AudioService.class).create().get();
		s.setPlaylist(p);
		return s;
	}

	private static void send(AudioService s, String action, int index) {
		// Calls the service directly with a track index; idle(0) runs posted work without moving
		// time.
		s.onStartCommand(new Intent(action).putExtra(X + "TRACK_INDEX", index), 0, 1);
		idle(0);
	}

	@Test
	public void playPauseResumeStopFromTheScreen() {
		// One-hour station media never completes within a test.
		media(new MediaInfo(3600000, 0), STATION);
		AppHost host = new AppHost();
		Radio22797 screen = start(host);
		AudioService service = host.service(AudioService.class);

		click(host, screen, R.id.play);
		assertEquals(State.Playing, service.getState());
		assertTrue(service.getNowPlayingText().startsWith("Radio 22797"));
		assertEquals(service.getNowPlayingText(), text(screen, R.id.track_title));
		assertEquals(View.GONE, visibility(screen, R.id.play));
		assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
		// 1500 ms played shows 0:01 and 2500 ms shows 0:02, since only whole seconds are shown.
		idle(1500);
		assertEquals("0:01", text(screen, R.id.time_current));
		idle(1000);
		assertEquals("0:02", text(screen, R.id.time_current));

		click(host, screen, R.id.pause);
		assertEquals(State.Paused, service.getPlaylist().playerState);
		int pausedAt = service.getPosition();
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		// While paused the clock blinks: its visibility differs between two points 500 ms apart.
		idle(500);
		int shown = visibility(screen, R.id.time_current);
		idle(500);
		assertNotEquals(shown, visibility(screen, R.id.time_current));

		click(host, screen, R.id.play);
		assertEquals(State.Playing, service.getState());
		assertTrue(service.getPosition() >= pausedAt); // resumed, not restarted

		click(host, screen, R.id.stop);
		assertTrue(service.isStopped());
		// Stop resets the clock and clears the title.
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
	}

	@Test
	public void rowTapPlaysThatStationMenuStopsAndRepeatModeOutlivesTheService() {
		media(new MediaInfo(3600000, 0), STATION);
		AppHost host = new AppHost();
		Radio22797 screen = start(host);
		AudioService service = host.service(AudioService.class);
		idle(100);

		RecyclerView list = screen.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		host.pump();
		assertEquals(State.Playing, service.getState());
		assertEquals(STATION[1], service.getCurrentItem().uri);
		assertTrue(service.isStreaming());

		// The menu's stop drops the current track as well as stopping.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		assertEquals("0:00", text(screen, R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		Playlist p = service.getPlaylist();
		p.repeatMode = RepeatMode.OFF; // as a fresh load leaves it
		// A new service given the playlist applies the mode chosen in the menu, so the choice
		// outlives the service that held it.
		Robolectric.buildService(AudioService.class).create().get().setPlaylist(p);
		assertEquals(RepeatMode.ALL_TRACKS, p.repeatMode);
	}

	@Test
	public void autoPlayTrackPlaysOnceAndARotationDoesNotRestartIt() {
		media(new MediaInfo(3600000, 0), STATION);
		AppHost host = new AppHost();
		hosts.add(host);
		// Offline the playlist is built from the arrays at once, so it is there when the service connects.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// AutoPlayTrack 1 asks the screen to play row 1 on launch.
		Intent launch = new Intent(host.app, Radio22797.class).putExtra("AutoPlayTrack", 1);
		host.screen = Robolectric.buildActivity(Radio22797.class, launch).setup();
		host.pump();
		AudioService service = host.service(AudioService.class);
		assertEquals(STATION[1], service.getCurrentItem().uri);
		idle(1500);
		// After 1500 ms a recreate, as on rotation, must not restart the track, so the position
		// stays at or past 1000.
		host.screen.recreate();
		host.pump();
		assertTrue(service.getPosition() >= 1000);
	}

	@Test
	public void playerErrorStopsAndTheScreenShowsTheMessage() {
		MediaInfo info = new MediaInfo(3600000, 0);
		// An I/O error at 1000 ms into the stream; by 1500 ms the service has stopped.
		info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		media(info, STATION);
		AppHost host = new AppHost();
		Radio22797 screen = start(host);
		AudioService service = host.service(AudioService.class);

		click(host, screen, R.id.play);
		idle(1500);
		assertEquals(State.Stopped, service.getState());
		// The title shows the failure message in place of the track name.
		assertTrue(text(screen, R.id.track_title).startsWith("Unable to play Radio 22797"));
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
	}

	@Test
	public void playForAPlaylistNotHeldLoadsItThenPlays() {
		media(new MediaInfo(3600000, 0), STATION);
		start(new AppHost()); // the screen saves the station's playlist file
		AppHost host = new AppHost(); // a fresh service, holding no playlist
		AudioService service = host.service(AudioService.class);
		assertNull(service.getPlaylist());

		Intent load = Radio22797_PlaylistManager.createLoadIntent(host.app, "Radio22797_playlist.json");
		// A play request naming a playlist the service does not hold, with a PendingIntent that
		// loads it from the saved file.
		host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1)
				.putExtra(X + "PLAYLIST_ID", "Radio22797/radio_playlist_246761_137436_22797")
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0)));
		host.pump();
		assertEquals(State.Playing, service.getState());
		assertEquals("Radio22797/radio_playlist_246761_137436_22797", service.getPlaylist().playlistId);
		// The track index from the request is applied to the loaded list.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(STATION[1], service.getCurrentItem().uri);
	}

	@Test
	public void completionMovesOnByTheRepeatModeKeptInPreferences() {
		// The repeat mode is read from these preferences, so ALL_TRACKS is in force before any
		// call sets it.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev137436.app246761.AudioActivity", 0)
				.edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		AudioService s = service();
		send(s, s.getPlayAction(), 1);
		idle(1000); // ALL_TRACKS wraps to the first track
		assertEquals(0, s.getPlaylist().getCurrentIndex());
		assertEquals(State.Playing, s.getState());

		s.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK replays index 0 from position 0 when it ends.
		idle(1000);
		assertEquals(0, s.getPlaylist().getCurrentIndex());
		assertEquals(0, s.getPosition());

		s.setRepeatMode(RepeatMode.OFF);
		idle(1000);
		assertEquals(1, s.getPlaylist().getCurrentIndex());
		idle(1000); // OFF stops at the end
		assertEquals(State.Stopped, s.getPlaylist().playerState);
		// Past the end with OFF the position reads -1.
		assertEquals(-1, s.getPosition());
	}

	@Test
	public void nextAndPreviousFollowRepeatAndPlaylistMode() {
		AudioService s = service();
		send(s, s.getPlayAction(), 0);
		send(s, s.getPreviousAction(), 0); // OFF: nothing before the first
		assertEquals(0, s.getPlaylist().getCurrentIndex());
		s.setRepeatMode(RepeatMode.ONE_TRACK); // repeats on completion only
		send(s, s.getNextAction(), 0);
		assertEquals(B, s.getCurrentItem().uri);
		s.setRepeatMode(RepeatMode.OFF);
		send(s, s.getNextAction(), 0); // OFF: nothing after the last
		assertEquals(B, s.getCurrentItem().uri);

		s.getPlaylist().playlistMode = Playlist.PlaylistMode.SHUFFLE; // picks another track
		// With two tracks, a shuffle away from B can only land on A.
		send(s, s.getNextAction(), 0);
		assertEquals(A, s.getCurrentItem().uri);

		s.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS lets previous wrap from the first track to the last.
		send(s, s.getPreviousAction(), 0);
		assertEquals(B, s.getCurrentItem().uri);
		assertEquals(State.Playing, s.getState());
	}

	@Test
	public void playResumesThePausedTrackAndRestartsAnother() {
		AudioService s = service();
		send(s, s.getPlayAction(), 0);
		idle(400);
		send(s, s.getPauseAction(), 0);
		// The shadow player counts time exactly, so 400 ms of idling gives position 400.
		assertEquals(400, s.getPosition());
		send(s, s.getPlayAction(), 0);
		assertEquals(State.Playing, s.getState());
		assertEquals(400, s.getPosition());

		send(s, s.getPauseAction(), 0);
		send(s, s.getPlayAction(), -1); // invalid index: the current track
		assertEquals(400, s.getPosition());

		send(s, s.getPauseAction(), 0);
		// A different index starts that track from 0 instead of resuming.
		send(s, s.getPlayAction(), 1);
		assertEquals(B, s.getCurrentItem().uri);
		assertEquals(0, s.getPosition());
	}

	@Test
	public void timeFormat() {
		// Traced: 601000 ms is 601 s, which is 10 min 1 s, shown as "10:01"; 36061000 ms is 36061
		// s, which is 10 h 1 min 1 s, shown as "10:01:01".
		assertEquals("0:00", TimeFormat.format(0));
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("10:01", TimeFormat.format(601000));
		assertEquals("59:59", TimeFormat.format(3599000));
		assertEquals("1:00:00", TimeFormat.format(3600000));
		assertEquals("10:01:01", TimeFormat.format(36061000));
	}
}

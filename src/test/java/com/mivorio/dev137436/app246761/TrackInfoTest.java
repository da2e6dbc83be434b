/*
 * Runs the Track info action on the first playlist row under Robolectric and checks what the
 * resulting dialog shows. Each test starts a new screen and a StationServer on a free loopback
 * port, which is stopped after the test. chooseTrackInfo long-presses the row, picks the menu
 * entry and idles the main looper. shown reads one dialog line, or null when that line is hidden.
 * The last test calls StreamInfoTask.parse directly on sample status pages and never uses the
 * dialog.
 */
package com.mivorio.dev137436.app246761;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The dialog joins its lines with the platform line separator, so expected texts are built
	 * with it.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final StationServer station;
	private final AppHost host = new AppHost();
	private final Radio22797 screen = host.start();
	/**
	 * Field initializers run before the constructor body, so the screen and its first playlist
	 * item exist before the server starts. Each test then points this item at its own URL or file.
	 */
	private final AudioItem item = ((PlaylistAdapter) list().getAdapter()).playlist.getItem(0);

	public TrackInfoTest() throws IOException {
		// Port 0 lets the server take any free port, and url() reads the bound port back.
		station = StationServer.start(0);
	}

	@After
	public void stopStation() {
		station.stop();
	}

	@Test
	public void streamShowsItsServersFigures() throws Exception {
		// Opening /stream and reading one byte waits until the server has registered this
		// connection. The status line then reports one listener, one unique address and a peak of
		// one.
		HttpURLConnection listener = (HttpURLConnection) new URL(url("/stream")).openConnection();
		InputStream audio = listener.getInputStream();
		audio.read();
		item.uri = url("/stream");

		Dialog dialog = chooseTrackInfo();

		// Two line separators set the item's own title apart from the song title on the status
		// line.
		assertEquals(item.title + NL + NL + StationServer.SONG_TITLE, shown(dialog, R.id.title_text));
		// Max listeners and bitrate are the server's MAX_LISTENERS of 32 and BITRATE of 128.
		assertEquals("Online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
				+ "Max listeners: 32" + NL + "Bitrate: 128 kbps", shown(dialog, R.id.shoutcast_text));
		assertEquals(item.description, shown(dialog, R.id.description_text));
		// For a stream, the artist, album and year lines stay hidden.
		assertNull(shown(dialog, R.id.artist_text));
		assertNull(shown(dialog, R.id.album_text));
		assertNull(shown(dialog, R.id.year_text));
		listener.disconnect();
	}

	@Test
	public void fileShowsItsOwnTitleAndTheFiguresOfThatInfo() {
		item.type = AudioItem.Type.FILE;
		item.uri = "/sdcard/Music/song.mp3";
		// The shadow retriever supplies the title that the file's metadata yields for this path.
		ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song, Take 2");

		Dialog dialog = chooseTrackInfo();

		assertEquals(item.title + NL + NL + "Song, Take 2", shown(dialog, R.id.title_text));
		// A file has no status page, so the figures line shows Offline and zeros.
		assertEquals("Offline" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
				+ "Max listeners: 0" + NL + "Bitrate: 0 kbps", shown(dialog, R.id.shoutcast_text));
		assertEquals(item.description, shown(dialog, R.id.description_text));
	}

	@Test
	public void unreachableOrNonStatusServerGivesTitleAndDescriptionOnly() throws IOException {
		// Binding a socket and then closing it leaves a loopback port with nothing listening, so
		// the fetch cannot connect.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// This page has commas but only four fields, too few for a status line.
				byte[] page = "<html><body>Nothing, to, see, here</body></html>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		other.start();
		try {
			for (int port : new int[] { closed.getLocalPort(), other.getAddress().getPort() }) {
				item.uri = "http://127.0.0.1:" + port + "/stream";

				Dialog dialog = chooseTrackInfo();

				assertEquals(item.title, shown(dialog, R.id.title_text));
				// In both cases the figures line stays hidden, and only the title and description
				// show.
				assertNull(shown(dialog, R.id.shoutcast_text));
				assertEquals(item.description, shown(dialog, R.id.description_text));
				dialog.dismiss();
			}
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() {
		final List<Runnable> background = new ArrayList<>();
		// Background work is only queued here, so the fetch cannot finish while the progress
		// dialog is up.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				background.add(command);
			}
		});
		item.uri = url("/stream");

		Dialog progress = chooseTrackInfo();
		MetadataTask task = screen.currentTask;
		// Cancel first and idle so the cancellation is delivered on the main looper. Then run the
		// queued fetch and idle again, so anything it posts is also delivered before the asserts.
		progress.cancel();
		idle();
		for (Runnable work : background) {
			work.run();
		}
		idle();

		assertTrue(task.isCancelled());
		assertFalse(screen.showingTrackInfo);
		// The latest dialog is still the progress dialog, so no track info dialog opened after the
		// cancel.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
	}

	@Test
	public void statusPageParsing() {
		// Fields in order are current listeners, stream status, peak, max, unique and bitrate,
		// then the song title.
		TrackInfo info = StreamInfoTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,5,32,2,64,Artist - Song, Part 2, Live</body></html>");
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(5, info.peakListeners);
		assertEquals(32, info.maxListeners);
		assertEquals(2, info.uniqueListeners);
		assertEquals(64, info.bitrate);
		// The title is everything after the sixth comma, its own commas included. A trailing comma
		// gives an empty title.
		assertEquals("Artist - Song, Part 2, Live", info.getStreamTitle());
		assertEquals("", StreamInfoTask.parse("0,0,0,0,0,0,").getStreamTitle());

		// These pages are rejected: an empty page, too few fields, six figures with no title
		// field, a non-number field, and a page with no commas.
		for (String page : new String[] { "", "1,1,5", "<html><body>1,1,5,32,2,128</body></html>",
				"<html><body>1,one,5,32,2,128,Song</body></html>", "<html><body>ICY 404</body></html>" }) {
			// On failure parse returns the same TrackInfo.empty() instance; the page string serves
			// as the assertion message.
			assertSame(page, TrackInfo.empty(), StreamInfoTask.parse(page));
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + station.getPort() + path;
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Without a layout pass no row views exist, and findViewHolderForAdapterPosition returns
		// null.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** Long-presses the first row, chooses Track info and lets the fetch run; returns the latest dialog. */
	private Dialog chooseTrackInfo() {
		list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
		ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		Adapter choices = menu.getAdapter();
		for (int i = 0; i < choices.getCount(); i++) {
			// Menu entries are matched by their displayed title from the string resource, not by
			// position.
			if (((MenuItem) choices.getItem(i)).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
				menu.clickOnItem(i);
			}
		}
		// Runs the work the menu click posted, such as starting the fetch and showing its dialog.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a dialog line, or null when its row is hidden. */
	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}

/*
 * Robolectric tests of the audio cache: a local HttpServer serves zero-filled bodies, the real
 * AudioCacheService comes from an AppHost, and a receiver turns each local broadcast into a short
 * string in events that the tests search. The big body can be held halfway with the two latches,
 * which lets a test act while a download is running. Some tests drive FileDownloader or the map
 * classes directly to check what the intents alone cannot show.
 */
package com.mivorio.dev137436.app246761;

import static com.mivorio.dev137436.app246761.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes action names and X prefixes extra keys, e.g. X + "FROM_URI".
     */
    static final String P = "com.mivorio.dev137436.app246761.", X = P + "extra.";
    /**
     * The server counts halfSent down when it pauses mid-body, then waits on goOn, at most 10 s,
     * before sending the rest.
     */
    final CountDownLatch halfSent = new CountDownLatch(1), goOn = new CountDownLatch(1);
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    AppHost host;
    AudioCacheService service;
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the one it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Paths starting /big get 5 MiB (5 << 20 = 5,242,880 bytes), all others 3000; /page is
            // labelled text/html so the cache has to refuse it.
            int size = path.startsWith("/big") ? 5 << 20 : 3000;
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=UTF-8" : "audio/mpeg");
            ex.sendResponseHeaders(200, size);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < size; i += 1024) {
                    out.write(new byte[Math.min(1024, size - i)]);
                    // Only a body longer than 9 << 18 = 2,359,296 bytes reaches this, so only /big
                    // pauses, after 2,360,320 bytes have been flushed.
                    if (i == 9 << 18) {
                        out.flush();
                        halfSent.countDown();
                        goOn.await(10, TimeUnit.SECONDS);
                    }
                }
            } catch (IOException | InterruptedException clientGaveUp) {
            }
        });
        // A pool of threads lets /song.mp3 be served while a /big handler is held on goOn.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (String name : "audio_cache.dat Radio22797_cache.dat a.dat b.dat".split(" ")) {
            AudioCacheService.registerCacheMap(name, null); // a static registry
        }
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        // Downloads are queued only while connected, as the first test shows by refusing one
        // offline.
        setConnected(true);
        IntentFilter filter = new IntentFilter();
        for (String a : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADED DELETED SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // A filter lacking a category that a broadcast carries would not match it, so the default
        // category is listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // Each event is the action's last segment followed by STATUS and FILE when a
                // status is present, else FROM_URI and FILENAME, e.g. "SAVED null audio_cache.dat"
                // for a save, which has no FROM_URI.
                String status = i.getStringExtra(X + "STATUS");
                events.add(i.getAction().replaceAll(".*\\.", "") + " " + (status != null ? status + " " + i.getStringExtra(X + "FILE")
                        : i.getStringExtra(X + "FROM_URI") + " " + i.getStringExtra(X + "FILENAME")));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing goOn first means no handler thread is left waiting up to 10 s.
        goOn.countDown();
        server.stop(0);
    }

    void setConnected(boolean connected) {
        // ShadowNetworkInfo.newInstance takes state, type, subtype, available and connected; only
        // the last one varies.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    void send(String action, String extra, String value) {
        // Started through the application so AppHost delivers it to the real service, after which
        // pump runs all it set off.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(X + extra, value));
        host.pump();
    }

    void open(String fileName) {
        // Switches the service straight to that cache file; pump then lets the work it started
        // finish.
        service.switchCacheFile(fileName, false);
        host.pump();
    }

    @Test
    public void downloadIsQueuedFetchedAndSaved_thenFoundInCache_deleted_andNotQueuedOffline() throws Exception {
        open("audio_cache.dat");
        String uri = base + "song.mp3";
        // Called directly rather than through send so the foreground notification can be checked
        // before pump delivers the download and it ends.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.pump();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(events.containsAll(Arrays.asList("STATUS_CHANGE QUEUED " + uri, "STATUS_CHANGE DOWNLOADING " + uri,
                "PROGRESS " + uri + " null", "STATUS_CHANGE DOWNLOADED " + uri, "SAVED null audio_cache.dat")));
        // containsAll ignores order, so QUEUED before DOWNLOADING is checked separately.
        assertTrue(events.indexOf("STATUS_CHANGE QUEUED " + uri) < events.indexOf("STATUS_CHANGE DOWNLOADING " + uri));
        File file = new File(service.getCachedPath(uri));
        assertEquals(new File(service.cacheMap.getCacheDirectory()), file.getParentFile());
        // 3000 bytes is the whole body the server sends for song.mp3, and the map on disk already
        // lists the URI.
        assertEquals(3000, file.length());
        assertTrue(AudioCacheLoader.readMap(host.app, "audio_cache.dat").isInCache(uri));

        send("DOWNLOAD", "FROM_URI", uri);
        assertTrue(events.contains("ALREADY_IN_CACHE " + uri + " null"));
        assertTrue(shadowOf(service).isForegroundStopped()); // nothing to download, no notification

        send("DELETE", "FROM_URI", uri);
        assertTrue(events.contains("DELETED " + uri + " null"));
        assertFalse(file.exists() || service.isInCache(uri));

        setConnected(false);
        // Offline, enqueueDownload returns false and starts no service, so no notification is
        // raised.
        assertFalse(service.enqueueDownload(base + "other.mp3"));
        assertNull(host.shadowApp.getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() {
        open("audio_cache.dat");
        String uri = base + "page.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        // The HTML answer marks the item ERROR and leaves no file behind.
        assertEquals(ERROR, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachedPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadWhenUriAndTimestampMatch_andQueuedOnesStillRun() throws Exception {
        open("audio_cache.dat");
        String uri = base + "big.mp3", song = base + "song.mp3";
        service.enqueueDownload(uri);
        Intent download = host.shadowApp.getNextStartedService();
        // FileDownloader is driven by hand so the test decides when each start and cancel intent
        // arrives.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download, 0, 1); // runs on its worker thread
        // Waiting for halfSent ensures the big download is mid-transfer before any cancel is sent.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        long started = download.getLongExtra(X + "TIMESTAMP", 0);
        // Neither cancel matches: the first has the right URI but a timestamp one lower, the
        // second the right timestamp but another URI.
        downloader.onStartCommand(cancel(uri, started - 1), 0, 2);
        downloader.onStartCommand(cancel(song, started), 0, 3);
        // song.mp3 is queued behind the running download.
        service.enqueueDownload(song);
        downloader.onStartCommand(host.shadowApp.getNextStartedService(), 0, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("CANCELLED " + uri + " null"));
        downloader.onStartCommand(cancel(uri, started), 0, 5);
        assertFalse(shadowOf(downloader).isStoppedBySelf()); // the queued download stays
        goOn.countDown();
        // Polls for up to 10 s, idling the main looper so broadcasts posted from the worker thread
        // get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains("STATUS_CHANGE DOWNLOADED " + song) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events.contains("STATUS_CHANGE CANCELLED " + uri));
        assertEquals(2, Collections.frequency(events, "CANCELLED " + uri + " null"));
        assertFalse(new File(service.getCachedPath(uri)).exists());
        assertTrue(events.contains("STATUS_CHANGE DOWNLOADED " + song));

        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 6); // cancels whatever runs
        shadowOf(Looper.getMainLooper()).idle();
        // Only events starting "CANCELLED " count, not "STATUS_CHANGE CANCELLED", so the bare
        // cancel added exactly one to the earlier two.
        assertEquals(3, events.stream().filter(e -> e.startsWith("CANCELLED ")).count());
    }

    Intent cancel(String uri, long timestamp) {
        // An explicit cancel aimed at FileDownloader, carrying the URI and timestamp that must
        // both match the running download.
        return new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", timestamp);
    }

    @Test
    public void saveCacheWritesTheMapAndLoadCacheReadsItBack() {
        open("audio_cache.dat");
        service.setStatus("k", READY);
        // An empty file name still saves the current file, audio_cache.dat.
        send("SAVE_CACHE", "FILENAME", "");
        assertTrue(events.contains("SAVED null audio_cache.dat"));
        service.setStatus("k", PLAYING);
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(events.contains("LOADED null audio_cache.dat"));
        assertEquals(READY, service.getCacheItem("k").status); // the file's item wins the merge
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedLater() throws InterruptedException {
        open("audio_cache.dat");
        service.setStatus("k", READY);
        service.saveCache("audio_cache.dat");
        // The pause lets the save begin before the next change is made.
        Thread.sleep(5);
        service.setStatus("k", PLAYING);
        host.pump();
        assertTrue(events.contains("SAVED null audio_cache.dat"));
        // The later change is still unsaved, so destroying the service starts AudioCacheSaver to
        // write it.
        service.onDestroy();
        assertEquals(AudioCacheSaver.class.getName(), host.shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bindingOpensTheAudioCacheAndMergesAndDeletesTheScreensCacheFile() throws IOException {
        // Prepares a screen cache file holding one DOWNLOADED item.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("old", DOWNLOADED);
        AudioCacheSaver.writeMap(host.app, "Radio22797_cache.dat", old);
        host.start();
        assertEquals("audio_cache.dat", service.currentFileName);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals(DOWNLOADED, service.getCacheItem("old").status);
        assertFalse(host.app.getFileStreamPath("Radio22797_cache.dat").exists());
        // After the merge the flag in the AudioCacheService preferences is set, just as it is when
        // no file exists (next test).
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio22797_cache.dat", false));
    }

    @Test
    public void missingScreenCacheFileIsMarkedNotFound() {
        host.start();
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio22797_cache.dat", false));
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsWrittenThereAndAutoplays() throws IOException {
        open("a.dat");
        String uri = base + "song.mp3";
        // The PendingIntent is the autoplay action; its broadcast is expected once the file is in.
        service.download(uri, false, true, PendingIntent.getBroadcast(host.app, 1, new Intent("PLAY_IT"), 0));
        // The FileDownloader intent is taken back and held so the cache file can be switched
        // before it runs.
        Intent download = host.shadowApp.getNextStartedService();
        service.saveCache("a.dat");
        // a.dat is saved and released and b.dat opened, so the download finishes for a map that is
        // no longer current.
        service.releaseCache("a.dat");
        service.switchCacheFile("b.dat", false);
        host.app.startService(download);
        host.pump();
        // The finished download is written into a.dat on disk, not into the b.dat map now held.
        assertTrue(AudioCacheLoader.readMap(host.app, "a.dat").isInCache(uri));
        assertFalse(service.hasCacheItem(uri));
        assertTrue(events.contains("DOWNLOADED " + uri + " null"));
        assertEquals("PLAY_IT", host.shadowApp.getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void mapRules() throws IOException {
        List<String> heard = new ArrayList<>(), deleted = new ArrayList<>();
        AudioCacheMap mine = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + ok));
        mine.statusListener = (key, status) -> heard.add(key + " " + status);
        mine.setStatus("a", READY);
        // Setting the same status twice is reported once.
        mine.setStatus("a", READY);
        mine.setStatus("a", PLAYING);
        assertEquals(Arrays.asList("a READY", "a PLAYING"), heard);
        String name = mine.generatePath("http://h/x/song.ogg?q=1");
        // Generated names end with the extension, not the query, contain no slash, and differ for
        // the same file name under another path.
        assertTrue(name.endsWith(".ogg") && !name.contains("/"));
        assertNotEquals(name, mine.generatePath("http://h/y/song.ogg"));
        mine.setPath("a", name);
        mine.setCacheFlag("a", true);
        String full = new File(mine.getCacheDirectory(), name).getAbsolutePath();
        // getCachedPath takes a key or a bare file name, and gives an empty string for an unknown
        // URI.
        assertEquals(full, mine.getCachedPath("a"));
        assertEquals(full, mine.getCachedPath(name));
        assertEquals("", mine.getCachedPath("http://h/unknown.mp3"));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "theirs.mp3");
        other.setCacheFlag("a", true);
        other.setStatus("b", QUEUED);
        File theirs = new File(mine.getCachedPath("theirs.mp3"));
        theirs.getParentFile().mkdirs();
        assertTrue(theirs.createNewFile() && new File(full).createNewFile());
        // Merging keeps mine's file for "a" and deletes theirs, reporting it through the delete
        // listener, while "b" is taken over.
        mine.mergeFrom(other);
        assertEquals(full, mine.getCachedPath("a"));
        assertEquals(QUEUED, mine.getStatus("b"));
        assertFalse(theirs.exists());
        assertEquals(Arrays.asList("a true"), deleted);
        other.setPath("a", name); // the same file in both maps is kept
        mine.mergeFrom(other);
        assertTrue(new File(full).exists());
        assertEquals(1, deleted.size());
    }

    @Test
    public void downloadHelperChecksContentTypeAndStopsWhenAsked() throws IOException {
        List<String> html = Collections.singletonList("text/html");
        // page.mp3 is served as text/html and flagged; song.mp3, served as audio/mpeg, is not.
        assertTrue(DownloadHelper.hasUnacceptableContentType(DownloadHelper.openConnection(base + "page.mp3", "audio/*", null, 5000, 5000), html));
        assertFalse(DownloadHelper.hasUnacceptableContentType(DownloadHelper.openConnection(base + "song.mp3", "audio/*", null, 5000, 5000), html));
        // Releasing goOn first lets the big body stream through without the mid-body pause.
        goOn.countDown();
        long[] total = {0};
        List<Long> reports = new ArrayList<>();
        File to = File.createTempFile("big", ".mp3");
        DownloadHelper.download(DownloadHelper.openConnection(base + "big.mp3", null, null, 5000, 5000), to, new DownloadHelper.TransferCallback() {
            public int getBufferSize() {
                return 1 << 20;
            }

            public boolean publishProgress(long bytes) {
                reports.add(bytes);
                // Answering true on the second report asks the download to stop.
                return reports.size() == 2;
            }

            public void setTotalBytes(long bytes) {
                total[0] = bytes;
            }
        });
        assertEquals(5 << 20, total[0]);
        assertEquals(2, reports.size());
        // With 1 MiB reads the first report comes after at least 1 MiB and the second after at
        // least 2 MiB but before the full 5 MiB; the stopped download leaves no file.
        assertTrue(reports.get(0) >= 1 << 20 && reports.get(1) >= 2 << 20 && reports.get(1) < 5 << 20);
        assertFalse(to.exists());
    }
}

/*
 * Keeps an in-memory map of cached audio items for the current cache file and hands the slow work
 * to other services started by intent: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write cache files, and AudioCacheUpdater records downloads made for a
 * file that is no longer current. Four inner receivers follow those services' local broadcasts,
 * update cacheMap and re-broadcast AudioCache events to the rest of the app. Shared state ties it
 * together: currentFileName names the file cacheMap belongs to, and the static cacheMaps registry
 * lets helper services find a map by file name. savingFileName and loadingFileName block a second
 * save or load of the same name, and activeDownloads with pendingDownloads decides when the
 * foreground notification can be dropped. onCreate must register the receivers before results
 * arrive, and onDestroy unregisters them, saves if lastUpdateTime is past lastSaveTime, and
 * detaches its listeners from the map.
 */
package com.mivorio.dev137436.app246761;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the save now running, or "" when none; startSaver refuses a second save of this same
     * name, and the saver receiver only acts on results whose FILENAME matches it, then clears it.
     */
    private String savingFileName;
    /**
     * Name of the load now running, or "" when none; startLoad skips a request for this same name,
     * and loader results for other names are ignored.
     */
    private String loadingFileName;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Downloads that keep the service in the foreground: incremented by download() just before
     * startForeground, decremented when a counted download finishes, is cancelled or fails; on
     * reaching zero or below it is clamped to 0, the cache is saved if changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in flight; kept null rather than empty once the last entry is removed, so
     * every reader goes through isPendingDownload or a null check.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes text
     * and progress on the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    //Cache maps currently held in memory, by file name
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Cache file that cacheMap belongs to, "" until switchCacheFile runs; SAVE_CACHE and
     * LOAD_CACHE fall back to it when FILENAME is missing, and download() tags each download with
     * it so the downloader receiver can tell whether a result belongs to the current file.
     */
    String currentFileName = "";
    /**
     * A load to run once the current save ends: the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and startLoad clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients get a ServiceBinder built around this instance, giving them the
        // AudioCacheApi methods below.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because download() and delete() both consult ConnectionUtils.isConnected.
        ConnectionUtils.init(this);

        // Must be assigned before the receivers register below and before any broadcast method
        // runs; every event in this service goes through this app-local broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the "audio_cache" id must match the one
        // getNotificationBuilder uses, and the channel is kept quiet: low importance, hidden on
        // the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or AudioCacheMap.EMPTY with a fresh map carrying deleteListener, so
        // the setters below always have a map of their own to write to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            //(Re)create empty cache map
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The field initialiser runs before internalStatusListener is assigned, so the status
        // listener can only be attached here.
        cacheMap.statusListener = internalStatusListener;
        // Each receiver block follows one pattern: a filter for one helper service's result
        // actions plus CATEGORY_DEFAULT, registered on the local broadcaster, with the receiver
        // kept in a field so onDestroy can unregister it; the null check keeps it from being
        // registered twice.
        if (fileDownloaderReceiver == null) {
            //Add FileDownloader notifications
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app246761.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(fileDownloaderReceiver, statusIntentFilter);
        }
        if (saverReceiver == null) {
            //Add saver notifications
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app246761.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, statusIntentFilter);
            // No save is in flight yet, so the guard starts empty.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            //Add loader notifications
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, statusIntentFilter);
            // No load is in flight yet, so the guard starts empty.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            //Add updater notifications
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev137436.app246761.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev137436.app246761.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, statusIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no late helper result reaches a service being torn down.
        if (fileDownloaderReceiver != null) {
            broadcaster.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard before saveIfChanged means the final save is never blocked by a
            // save of the same name that was still running.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set: startSaver registers it under currentFileName, and
        // the saver intent carries only that name.
        saveIfChanged();
        // The map stays in the static registry after this service is gone, so both listeners are
        // detached to stop it calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only defers to Service; no cache state is released on low memory or when the task is
        // removed.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; actions not listed below are ignored.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond making sure the service is running.
        if (action.equals("com.mivorio.dev137436.app246761.AudioCache.action.START")) {
            //Nothing to do
        } else if (action.equals("com.mivorio.dev137436.app246761.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // saveCache still runs but startSaver ignores the empty name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                //Update current cache map if file name isn't specified
                fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always starts; with it, e.g. lastUpdateTime 1000
            // and lastSaveTime 1000, isSaveNeeded is false and nothing is saved.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev137436.app246761.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                //Update current cache map if file name isn't specified
                fileName = currentFileName;
            }
            // startLoad does nothing for an empty name or one already loading.
            startLoad(fileName);
        } else if (action.equals("com.mivorio.dev137436.app246761.AudioCache.action.SET_ITEM")) {
            //Nothing to do
        } else if (action.equals("com.mivorio.dev137436.app246761.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT may be absent; download() only forwards it to the downloader when it
            // is non-null.
            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev137436.app246761.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY: if the process is killed the system does not recreate the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    /**
     * Makes filename the current cache file. If no map is registered under it, a fresh empty map
     * is registered and a load started; the loader's LOADED result for that name then calls this
     * method again and finds the registered map. The previous map's items are not carried over on
     * that path. If a map is registered, both listeners are reattached, and with saveAnyChanges
     * the previous current map is merged into it, e.g. switching from "a" to a registered "b" runs
     * b.mergeFrom(a's map) before b becomes cacheMap.
     */
    final void switchCacheFile(String filename, boolean saveAnyChanges) {
        //Load cache map
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            //Map isn't in memory. Load it.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            newMap.deleteCallback = deleteListener;
            newMap.statusListener = internalStatusListener;
            if (saveAnyChanges && cacheMap != null) {
                //Merge current map into the new map
                if (newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set last, after cacheMap is swapped, so a LOADED result for this name matches
        // currentFileName in the loader receiver.
        currentFileName = filename;
    }

    final void startLoad(String filename) {
        // Repeated requests for the name already loading are dropped; a request for a different
        // name replaces the guard, so only the newest load's results are acted on.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.FILENAME", filename);
            // Set before startService so a request arriving while this load runs sees the guard.
            loadingFileName = filename;
            startService(serviceIntent);
            // Clears the queued name so the saver receiver does not start the same load a second
            // time.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone, as a
     * boolean "notfound_" + key, e.g. "notfound_old.cache"; apply writes in the background. Called
     * after merge-and-delete loads, both when the old file was merged and deleted and when it was
     * not found. Null or empty keys are skipped.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    final void saveCache(String filename) {
        // Saves the current map under filename; nothing happens for an empty name, a null map or a
        // save of that name already running.
        startSaver(filename, cacheMap);
    }

    /**
     * Detaches this service's listeners from the map registered for filename; the map stays
     * registered, because a save started just before still looks it up by that name.
     */
    final void releaseCache(String filename) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            if (map.statusListener == internalStatusListener) {
                map.statusListener = null;
            }
            if (map.deleteCallback == deleteListener) {
                map.deleteCallback = null;
            }
        }
    }

    private void startSaver(String saveFilename, AudioCacheMap map) {
        // Guard: a non-empty name, a map to write, and no save of this same name already running.
        if (saveFilename != null && saveFilename.length() > 0 && map != null && !saveFilename.equals(savingFileName)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, since the intent carries only the file name and
            // the saver has to reach the map through the static registry.
            registerCacheMap(saveFilename, map);
            serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.FILENAME", saveFilename);
            savingFileName = saveFilename;
            // Start time of this save; the SAVED result copies it to lastSaveTime. If a save
            // starts at 100 and a status change lands at 150, lastUpdateTime 150 still exceeds
            // lastSaveTime 100 after SAVED, so another save is needed.
            saveTime = System.currentTimeMillis();
            // From API 26 this starts the saver as a foreground service, which must then call
            // startForeground itself; on older versions it is a plain startService.
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Static registry shared with the helper services, created lazily as a ConcurrentHashMap; a
     * null map removes the entry instead of storing null, and a null or empty name is ignored, so
     * no null key or value ever reaches the map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before any map has been registered, or when the name has
        // no entry.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * lastUpdateTime is set by every status change and by loads; lastSaveTime only by a confirmed
     * SAVED result, to the time that save started, so a cancelled or failed save, or a change made
     * while the save ran, leaves a save still needed.
     */
    private boolean isSaveNeeded() {
        return lastUpdateTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (isSaveNeeded()) {
            // Saves under currentFileName; while that is "" startSaver starts nothing.
            startSaver(currentFileName, cacheMap);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once: ongoing so it cannot be swiped away, alert-once so progress updates stay
        // silent, and tied to the "audio_cache" channel from onCreate; callers set the content
        // text each time.
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps one entry per URI, so adding a URI already present, as the
            // DOWNLOADING handler does, changes nothing.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Each broadcast method below sends an app-local intent with CATEGORY_DEFAULT, so a receiving
     * filter must list that category to match.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic failure with FILE set to "" and no ERROR_MESSAGE, for saver and loader errors and
     * downloader errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but naming the failing URI and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate; every broadcast and receiver registration depends on it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Given to each map this service creates or adopts: a successful delete becomes a DELETED
     * broadcast, a failed one an ERROR carrying the unable_to_delete_file text for the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initialisers run in declaration order, so deleteListener is already set here while
     * internalStatusListener is still null; onCreate attaches the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Start time of the latest save, copied to lastSaveTime only on a matching SAVED result.
     */
    private long saveTime;
    /**
     * Attached to the current map as its status listener; each call marks the cache as changed for
     * isSaveNeeded, then broadcasts STATUS_CHANGE with the enum name under STATUS and the key
     * under FILE, so receivers can rebuild the status with valueOf.
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            //Broadcast status change and notify callback
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app246761.extra.STATUS", newStatus.name());
            intent.putExtra("com.mivorio.dev137436.app246761.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            //Notify external listener
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    final void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app246761.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * All three outcomes act only when FILENAME matches savingFileName, so results for any other
     * save are ignored. Each frees the guard and starts a queued load; only SAVED advances
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app246761.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFilename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
                if (saveFilename != null && saveFilename.equals(savingFileName)) {
                    // The start time, not now, so changes made while the save ran still leave a
                    // save needed.
                    lastSaveTime = saveTime;
                    broadcastCacheSaved(saveFilename);
                    savingFileName = "";
                    // A queued load waits until the save is over, whatever its outcome.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        //Start pending load
                        startLoad(pendingLoadFileName);
                        // Cleared here as well, because startLoad skips a name already loading and
                        // then leaves the queue untouched.
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        //Start pending load
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        //Start pending load
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for two kinds of load: normal loads of the current file, and
     * MERGE_AND_DELETE loads that fold an older cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFilename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
                if (loadFilename != null && loadFilename.length() > 0) {
                    // Merge-and-delete: the loaded map for the old name absorbs the current map,
                    // takes its place under currentFileName, and the old file and registry entry
                    // are removed. E.g. current "new.cache", loaded "old.cache": the old map gets
                    // new's items, is registered as "new.cache", the "old.cache" entry is removed,
                    // the file deleted and notfound_old.cache set.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.MERGE_AND_DELETE", false)) {
                        //Merge old file into current and delete it
                        if (!loadFilename.equals(currentFileName)) {
                            //Load cache map
                            boolean merged = false;
                            AudioCacheMap map = getCacheMap(loadFilename);
                            // Nothing happens unless the loader left a map registered under the
                            // old name.
                            if (map != null) {
                                map.deleteCallback = deleteListener;
                                map.statusListener = internalStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    //Merge current map into the loaded map
                                    map.mergeFrom(cacheMap);
                                }
                                // The merged map becomes current; registering it under
                                // currentFileName replaces the entry so later lookups and saves
                                // use it.
                                cacheMap = map;
                                //Replace cache map with new cache
                                registerCacheMap(currentFileName, cacheMap);
                                //Delete old file
                                File oldCache = getFileStreamPath(loadFilename);
                                String filePath = oldCache.getAbsolutePath();
                                if (oldCache.exists()) {
                                    // FileDeleteTask runs on the path and reports through this
                                    // listener; the outcome is not used.
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean deleted) {
                                            //Result is ignored
                                        }
                                    }).execute(filePath);
                                }
                                merged = true;
                                // Records the old file as gone once its items are merged.
                                markNotFound(AudioCacheService.this, loadFilename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(loadFilename);
                                }
                            }
                            if (merged) {
                                // Marks the merged map as changed, so the next saveIfChanged
                                // writes it under the current name.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(loadFilename);
                            }
                        }
                    } else if (loadFilename.equals(currentFileName)) {
                        //Replace cache map with new cache
                        switchCacheFile(loadFilename, true);
                        if (loadFilename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // Marks the cache as changed so the loaded state counts for isSaveNeeded,
                        // then announces it and frees the load guard.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(loadFilename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
                // Cancellation only matters for the load in flight.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
                // A missing old file for a merge-and-delete is just recorded as not found; only a
                // missing current load is reported as an error.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
                // Errors on merge-and-delete loads are dropped silently; only the load in flight
                // is reported.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each downloader result carries AUDIO_CACHE_FILENAME, copied from currentFileName when the
     * download started. A result is applied to cacheMap when that file is still current or
     * cacheMap already holds the URI. Only downloads for the current file or still in
     * pendingDownloads are counted down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloaderFile = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = downloaderFile != null && downloaderFile.equals(currentFileName);
            if ("com.mivorio.dev137436.app246761.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Records the download as running, adds it to the pending set, and relays it
                    // as an AudioCache DOWNLOADING broadcast with the target path.
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        //Broadcast download
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.DOWNLOADING");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.mivorio.dev137436.app246761.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                }
            }
            if ("com.mivorio.dev137436.app246761.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.TO_PATH");
                        // Marks the item as cached before setting DOWNLOADED.
                        cacheMap.setCacheFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay fires the caller's PendingIntent; one that has been cancelled
                        // is skipped.
                        if(intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    //Ignore
                                }
                            }
                        }
                        // Decided before the URI leaves pendingDownloads, since isPendingDownload
                        // reads that same set.
                        boolean decrementDownloads = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // E.g. two downloads give activeDownloads 2: the first DOWNLOADED leaves 1
                        // and stays in the foreground; the second reaches 0, saves the cache if
                        // changed and stopForeground(true) removes the notification.
                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                //All downloads done. Save cache and disable foreground notification
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater so
                    // it is recorded in that file, whether or not cacheMap also holds the URI.
                    if (!isCurrentFile) {
                        //Downloader not current file. Add/remove to cache here
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.TO_PATH");
                        // All three of cache file name, URI and path must be non-empty.
                        if (downloaderFile != null && !downloaderFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev137436.app246761.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // Downloader extras such as AUTOPLAY and AUTOPLAY_INTENT are
                                // copied first, then the three updater fields are written over
                                // them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUDIO_CACHE_FILENAME", downloaderFile);
                            updaterIntent.putExtra("com.mivorio.dev137436.app246761.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev137436.app246761.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        long bytes = intent.getLongExtra("com.mivorio.dev137436.app246761.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev137436.app246761.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.TO_PATH");
                        if (filename != null) {
                            // Shows only the last path segment, trying '/' then '\\', e.g.
                            // "/data/cache/abc.mp3" gives "abc.mp3"; a null path shows "".
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        } else {
                            filename = "";
                        }
                        // Byte counts are narrowed to int for setProgress, and the notification id
                        // is the one download() passed to startForeground, so each update replaces
                        // the foreground notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Marks the item cancelled; like ERROR below, only current-file or pending
                        // downloads count down.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // The URI leaves the pending set before the decrement, so a later result
                        // for it is not counted again.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                //All downloads done. Save cache and disable foreground notification
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Marks the item as failed and relays the downloader's message when there
                        // is one, else a generic error.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                //All downloads done. Save cache and disable foreground notification
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results of AudioCacheUpdater runs, keyed by KEY, which the DOWNLOADED handler starts for
     * downloads belonging to a file that is no longer current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app246761.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.PATH");
                    // Autoplay fires here when the updater's extras ask for it; a cancelled
                    // PendingIntent is skipped.
                    if(intent.getBooleanExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                //Ignore
                            }
                        }
                    }
                    //Check if this was left pending
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            //All downloads done. Save cache and disable foreground notification
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    //Check if this was left pending
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            //All downloads done. Save cache and disable foreground notification
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app246761.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    //Check if this was left pending
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            //All downloads done. Save cache and disable foreground notification
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //Methods from AudioCacheApi
    @Override
    public final boolean hasCacheItem(String key) {
        // cacheMap is null after onDestroy; the API accessors then answer false, CacheItem.empty()
        // or "" instead of touching a map.
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.isInCache(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final boolean enqueueDownload(String fromUri) {
        // Plain enqueue: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // True when the URI is already downloading, already cached with its file present, or a new
        // download was started; false for a null map, an empty URI, or no connection when the file
        // has to be fetched.
        boolean result = false;
        // A download already pending is reported as started without starting another.
        if (isPendingDownload(fromUri)) {
            //Report download started
            result = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                // Only when the map says the URI is cached is the file checked on disk; if the
                // file is missing, result stays false and the code falls through to a fresh
                // download.
                if (!overwrite && cacheMap.isInCache(fromUri)) {
                    //File may already be cached
                    String path = cacheMap.getCachedPath(fromUri);
                    File downloadedFile = new File(path);
                    if (downloadedFile.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.mivorio.dev137436.app246761.AudioCache.broadcast.ALREADY_IN_CACHE");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", fromUri);
                        statusIntent.putExtra("com.mivorio.dev137436.app246761.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(statusIntent);
                        result = true;
                    }
                }
                // The cache hit above sets result, so a download starts only when nothing usable
                // was found and a connection is up.
                if (!result && ConnectionUtils.isConnected()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted before startForeground; each download that ends counts down again in
                    // the receivers.
                    activeDownloads++;
                    // Same id the PROGRESS handler uses, so progress updates land on this
                    // foreground notification.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    File cacheDir = new File(cacheMap.getCacheDirectory());
                    // Makes sure the map's cache directory exists before a path inside it is
                    // handed to the downloader.
                    cacheDir.mkdirs();
                    // The map generates and stores the target path, and TO_PATH is read back from
                    // it so the map and downloader agree on the file.
                    String path = cacheMap.generatePath(fromUri);
                    cacheMap.setPath(fromUri, path);
                    Intent serviceIntent = new Intent(this, FileDownloader.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.FROM_URI", fromUri);
                    serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
                    serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current now, which the downloader
                    // receiver compares against currentFileName later.
                    serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always sent OVERWRITE false; the overwrite argument only
                    // skips the cache check above.
                    serviceIntent.putExtra("com.mivorio.dev137436.app246761.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    serviceIntent.putStringArrayListExtra("com.mivorio.dev137436.app246761.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(serviceIntent);
                    // Added after the start so a repeat call for this URI returns true at the
                    // pending check.
                    addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean delete(String fromUri) {
        // True once the URI is cached and a connection is up, even though the file is removed
        // later and its outcome is only broadcast.
        boolean result = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectionUtils.isConnected() && cacheMap.isInCache(fromUri)) {
                String path = cacheMap.getCachedPath(fromUri);
                result = true;
                // An empty path leaves the item unchanged but still returns true.
                if (path != null && path.length() > 0) {
                    //Delete cached file
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean success) {
                                // On success the cached flag is cleared, the item set READY and
                                // DELETED broadcast; on failure an ERROR with the path is sent and
                                // the item is left as it was.
                                if (success) {
                                    cacheMap.setCacheFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    //Broadcast error if file deletion failed
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // The file is already gone, so the item is cleared straight away without a
                        // broadcast.
                        cacheMap.setCacheFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void setCacheFlag(String key, boolean cachedFlag) {
        // The setters pass through to cacheMap and do nothing once onDestroy has cleared it.
        if (cacheMap != null) {
            cacheMap.setCacheFlag(key, cachedFlag);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
}

/*
 * Records one finished download in a cache map and saves it, reusing the loader's readMap, the
 * saver's writeMap and the saver's foreground notification. A map the service already holds in
 * memory is changed in place and then written. A map read from the file, or newly made, is only
 * written and is not registered with the service.
 */
package com.mivorio.dev137436.app246761;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of cache file AUDIO_CACHE_FILENAME
 * (the one in memory, else the file's, else a new one) and writes that file; broadcasts SAVED,
 * or ERROR, carrying every extra it got. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForeground runs before the action check, so the foreground start is made even for
        // an intent this service then ignores.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        if (!"com.mivorio.dev137436.app246761.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, fileName);
                } catch (FileNotFoundException e) {
                    // When there is no file yet, a fresh map holding only this item is written.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setCacheFlag(key, true);
            // Path and flag are set before the status, so a status listener on a registered map
            // sees the item already cached.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeMap(this, fileName, map);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev137436.app246761.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

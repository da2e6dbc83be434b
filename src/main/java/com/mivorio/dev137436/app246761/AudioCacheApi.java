package com.mivorio.dev137436.app246761;

import android.app.PendingIntent;

/**
 * What the audio cache service offers its clients: cache entries by key (the item's uri),
 * downloads into the cache and deletion from it.
 */
public interface AudioCacheApi {
    boolean hasCacheItem(String key);

    CacheItem getCacheItem(String key);

    boolean isInCache(String key);

    String getCachedPath(String key);

    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUri);

    void setCacheFlag(String key, boolean cachedFlag);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    /**
     * AudioCacheMap.setStatus calls this only on a real change, including a new item, and outside
     * the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }
}

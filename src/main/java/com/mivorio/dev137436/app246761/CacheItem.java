package com.mivorio.dev137436.app246761;

/**
 * One entry of the audio cache: whether its file is cached, the file's name inside the cache
 * directory, its status and its progress.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean isCached;
    /**
     * Only a bare name; AudioCacheMap.getCachedPath joins it to the cache directory.
     */
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A fresh item that stands for "nothing known"; a new instance each time, so no caller can
     * change what another one sees.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field copied, so mergeFrom never lets two maps share one item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.isCached = isCached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}

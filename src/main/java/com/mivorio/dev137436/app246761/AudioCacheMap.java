package com.mivorio.dev137436.app246761;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the item's uri). Cached files live in one
 * directory on external storage. The methods are synchronized because the service, the
 * screen's sync task and the saver reach a map from different threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** Placeholder for "no map"; the service never changes it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read into a local by setStatus and called outside the lock; null means nobody hears changes.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null: a missing key yields a new empty item, and writing to it leaves the map
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Callers must hold the map's lock; a missing key gets a new item with status NONE.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Creates the item when it is missing; the status listener hears of every change, outside the
     * map's lock.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // Compared before the update, so a new item counts as a change even when the status
            // set is NONE.
            changed = item == null || item.status != status;
            obtainItem(key).status = status;
        }
        // Copied to a local so a listener cleared by another thread between the check and the call
        // is not called as null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCacheFlag(String key, boolean cachedFlag) {
        obtainItem(key).isCached = cachedFlag;
    }

    public synchronized void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    /** Keeps only the file name: every cached file lives in the cache directory. */
    public synchronized void setPath(String key, String path) {
        // new File("a/b.mp3").getName() is "b.mp3"; getCachedPath joins the name to the cache
        // directory.
        obtainItem(key).fileName = new File(path).getName();
    }

    public synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isCached;
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app246761/cache/audio").getAbsolutePath();
    }

    /**
     * A file name made from the key: the MD5 of the key in hex, plus the extension of the url's
     * file when it has one.
     */
    public String generatePath(String key) {
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"))) {
                // Each byte as two lowercase hex digits, a byte of -1 giving "ff", so 16 bytes
                // make 32 characters.
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // MD5 and UTF-8 are both required on every Java platform, so this is not expected to
            // run.
            throw new IllegalStateException(e);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension != null && extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    /**
     * The full path in the cache directory for a key (its item's file; "" when it has none) or
     * for a bare file name; "" for anything else.
     */
    public String getCachedPath(String keyOrFileName) {
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(keyOrFileName);
            // A key with an item gives that item's file name; otherwise the argument itself is
            // taken as a file name.
            fileName = item != null ? item.fileName : keyOrFileName;
        }
        // Only a bare name inside the cache directory is accepted: an empty one, or one containing
        // '/', yields "".
        if (fileName == null || fileName.length() == 0 || fileName.indexOf('/') >= 0) {
            return "";
        }
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * Adds the items this map lacks. Where both maps hold a cached file for a key, this map's
     * file is kept and the other's is deleted (unless it is the same file), telling deleteCallback.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copied under the other map's lock and released before taking ours, so the two locks are
        // never held together and two maps merging into each other cannot deadlock.
        synchronized (other) {
            otherItems = new HashMap<>(other.items);
        }
        Map<String, String> toDelete = new HashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null) {
                    // A copy, so later changes in either map leave the other untouched.
                    items.put(entry.getKey(), theirs.copy());
                } else if (mine.isCached && theirs.isCached && theirs.fileName != null && theirs.fileName.length() > 0
                        && !theirs.fileName.equals(mine.fileName)) {
                    // Only paths are collected under the lock; the files are deleted after it is
                    // dropped, so disk work does not hold up other threads.
                    toDelete.put(entry.getKey(), new File(getCacheDirectory(), theirs.fileName).getAbsolutePath());
                }
            }
        }
        for (Map.Entry<String, String> entry : toDelete.entrySet()) {
            // File.delete returns false rather than throwing; the callback hears either outcome.
            boolean deleted = new File(entry.getValue()).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(entry.getKey(), entry.getValue(), deleted);
            }
        }
    }

    /** Writes the items: their count, then per item key, file name, cached flag, status, progress. */
    public synchronized void write(DataOutput out) throws IOException {
        // read() takes the fields in this same order, so any change must be made in both.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF cannot take null, so a null name is stored as "".
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.isCached);
            // Stored by name: renaming or removing a CacheStatus constant makes read() throw
            // IllegalArgumentException for files holding it.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads items written by write(), adding them to this map. */
    public synchronized void read(DataInput in) throws IOException {
        // A negative count reads nothing; a short file ends in EOFException, and the items read
        // before it stay in the map.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.isCached = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            // A key already present is replaced.
            items.put(key, item);
        }
    }
}

package com.mivorio.dev137436.app246761;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file (FILENAME, written by AudioCacheSaver), registers the map with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. Every broadcast carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readMap(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // Read with no delete callback; whoever registers or merges the map can set one on its
            // public field.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(fileName, readMap(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev137436.app246761.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file, and which
        // MERGE_AND_DELETE, the result is for.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

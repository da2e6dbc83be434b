package com.mivorio.dev137436.app246761;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that private file and
 * broadcasts SAVED, or ERROR when there is no such map or the write fails. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service in the foreground, on the "audio_cache" channel. */
    static Notification foregroundNotification(Service service) {
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates an existing file, so the whole map is rewritten each time.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            // write() holds the map's lock throughout, so changes to the map wait until the file
            // is written.
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes first: a service started with startForegroundService must call startForeground
        // soon or the system stops it with an error.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app246761.extra.FILENAME");
        // null when the service has no map under this name, which gives ERROR without touching the
        // file.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.mivorio.dev137436.app246761.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras travel back so a receiver can match the result to its request.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

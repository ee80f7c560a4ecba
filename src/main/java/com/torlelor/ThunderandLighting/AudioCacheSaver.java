package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file. Started as
 * a foreground service, it shows a notification on the "audio_cache" channel while it works.
 * Answers SAVED, ERROR (no such map, or the write failed) or CANCELLED (the service was torn down
 * before the write), carrying FILENAME back.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // The notification that the saver and the updater show on the "audio_cache" channel while they work.
    static Notification workNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_saver_notification, workNotification(this));
        String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache == null) {
            result = "ERROR";
        } else {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent answer = new Intent("com.torlelor.ThunderandLighting.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.torlelor.ThunderandLighting.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }
}

package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache that is not the current one (SET_DOWNLOADED): takes the map
 * registered under AUDIO_CACHE_FILENAME, or reads it from that file, marks KEY cached at PATH and
 * saves the map. Started as a foreground service, it shows a notification on the "audio_cache"
 * channel while it works. Answers SAVED, ERROR or CANCELLED (the service was torn down before the
 * save), carrying the request's extras back (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.workNotification(this));
        String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.KEY");
        String path = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.PATH");
        String result;
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                try {
                    cache.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache that was never saved starts empty.
                }
            }
            cache.setFilename(key, new File(path).getName());
            cache.setFileCached(key, true);
            cache.setStatus(key, CacheItem.State.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.torlelor.ThunderandLighting.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        stopForeground(true);
    }
}

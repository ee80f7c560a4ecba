package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the download-cache issue gives this its behaviour.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

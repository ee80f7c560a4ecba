package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the download-cache issue gives this its behaviour.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

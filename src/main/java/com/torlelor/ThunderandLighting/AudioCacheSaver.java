package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the download-cache issue gives this its behaviour.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

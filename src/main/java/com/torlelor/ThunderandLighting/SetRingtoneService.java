package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: the ringtone issue gives this its behaviour.
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}

// Stand-in for the ad service: shows no ad and leaves the ad layout empty.
package com.torlelor.ThunderandLighting;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void showAd(Activity activity, LinearLayout adLayout) {
    }

    static void refreshAd() {
    }
}

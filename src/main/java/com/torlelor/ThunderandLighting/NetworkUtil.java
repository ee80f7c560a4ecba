package com.torlelor.ThunderandLighting;

// SKELETON: the download-cache issue gives this its behaviour.
final class NetworkUtil {
    private NetworkUtil() {
    }

    static boolean isOnWifi() { return false; }

    static boolean isNetworkAvailable() { return false; }
}

/*
 * Callback that receives a file name and its new cache state.
 */
package com.torlelor.ThunderandLighting;

interface StatusListener {
    void onStatusChanged(String filename, CacheItem.State status);
}

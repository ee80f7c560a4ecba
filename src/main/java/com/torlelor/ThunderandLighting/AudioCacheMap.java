package com.torlelor.ThunderandLighting;

// SKELETON: the download-cache issue gives this its behaviour.
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String from, String toFilepath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void merge(AudioCacheMap other) { }
    boolean hasItem(String from) { return false; }
    CacheItem getItem(String from) { return CacheItem.empty(); }
    CacheItem.State getState(String from) { return CacheItem.State.NONE; }
    void setStatus(String from, CacheItem.State state) { }
    void setFileCached(String from, boolean cached) { }
    boolean isFileCached(String from) { return false; }
    String getFilePath(String from) { return ""; }
    String getDirectory() { return ""; }
    String createFilename(String from) { return ""; }
    void setFilename(String from, String filename) { }
    void setProgress(String from, int progress) { }
    void setProgressAndStatus(String from, int progress, CacheItem.State state) { }
    String getKey(String toFilePath) { return ""; }
}

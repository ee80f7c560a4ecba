package com.torlelor.ThunderandLighting;

/**
 * What the download cache knows of one url: its file in the cache folder, whether that file is
 * there (isMarked), the item's status and the resume position.
 */
final class CacheItem {
    enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR, READY }

    // Handed out for urls the cache doesn't hold; never changed.
    private static final CacheItem EMPTY = new CacheItem();

    boolean isMarked;
    State state = State.NONE;
    String fileName;
    int progress;

    static CacheItem empty() { return EMPTY; }
}

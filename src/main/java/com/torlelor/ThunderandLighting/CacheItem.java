package com.torlelor.ThunderandLighting;

// SKELETON: the download-cache issue gives this its behaviour.
final class CacheItem {
    enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, CANCELLED, ERROR, READY }

    private static final CacheItem EMPTY = new CacheItem();

    boolean isMarked;
    State state = State.NONE;
    String fileName;

    static CacheItem empty() { return EMPTY; }
}

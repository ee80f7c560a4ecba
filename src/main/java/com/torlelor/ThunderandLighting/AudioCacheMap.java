package com.torlelor.ThunderandLighting;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One download cache: a CacheItem for each url, in the order they came. Past its capacity the
 * oldest item goes, and its cached file is deleted and reported to the deleteListener. The
 * cached files of every map lie in one folder; a map is saved as a JSON array in the app's files
 * folder. The loader, saver and updater use maps on their own threads, so access is synchronized.
 */
final class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String from, String toFilepath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The folder of the cached files, the app's external cache folder: AudioCacheService.onCreate
    // sets it, and the maps are used only once the cache service exists.
    static File directory;

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().isMarked) {
                    String path = getFilePath(eldest.getKey());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    // Adds other's items; for a url that both hold, other's item wins.
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized boolean hasItem(String from) {
        return items.containsKey(from);
    }

    synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.State getState(String from) {
        return getItem(from).state;
    }

    void setStatus(String from, CacheItem.State state) {
        synchronized (this) {
            item(from).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(from, state);
        }
    }

    synchronized void setFileCached(String from, boolean cached) {
        item(from).isMarked = cached;
    }

    synchronized boolean isFileCached(String from) {
        return getItem(from).isMarked;
    }

    // A url's file; a name that is no url of the map (such as an item's fileName) is taken as
    // the name of a file in the folder.
    synchronized String getFilePath(String from) {
        CacheItem item = items.get(from);
        return new File(directory, item != null && item.fileName != null ? item.fileName : from).getPath();
    }

    String getDirectory() {
        return directory.getPath();
    }

    // The url's hash keeps apart two urls that end in the same file name.
    String createFilename(String from) {
        return Integer.toHexString(from.hashCode()) + "_" + URLUtil.guessFileName(from, null, null);
    }

    synchronized void setFilename(String from, String filename) {
        item(from).fileName = filename;
    }

    synchronized void setProgress(String from, int progress) {
        item(from).progress = progress;
    }

    void setProgressAndStatus(String from, int progress, CacheItem.State state) {
        setProgress(from, progress);
        setStatus(from, state);
    }

    // The url whose file is at toFilePath, or "" when there is none.
    synchronized String getKey(String toFilePath) {
        for (String from : items.keySet()) {
            if (getFilePath(from).equals(toFilePath)) {
                return from;
            }
        }
        return "";
    }

    // Adds the items saved under filename; FileNotFoundException when nothing was saved there.
    void load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(text.toString("UTF-8"));
        synchronized (this) {
            for (int n = 0; n < array.length(); n++) {
                JSONObject entry = array.getJSONObject(n);
                CacheItem item = item(entry.getString("url"));
                item.fileName = entry.optString("fileName", null);
                item.isMarked = entry.getBoolean("cached");
                item.state = CacheItem.State.valueOf(entry.getString("state"));
                item.progress = entry.getInt("progress");
            }
        }
    }

    void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                        .put("cached", item.isMarked).put("state", item.state.name()).put("progress", item.progress));
            }
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    // The url's item, added when the map has none.
    private CacheItem item(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }
}

/*
 * Keeps one in-memory audio cache map as the current cache, named by currentName, and runs
 * downloads, saves and loads of that map through separate services. Those services answer with
 * local broadcasts. Four inner receivers turn the answers back into map updates and into this
 * service's own AudioCache broadcasts. A download handed to FileDownloader adds its URI to
 * pendingDownloads and raises activeDownloads, which also moves the service to the foreground.
 * Each finished, cancelled or failed download lowers the count again, and at zero the map is saved
 * if it changed and the foreground state is dropped. Status changes reported by the map move
 * lastChangeTime, and a finished save moves lastSaveTime; together these two fields decide whether
 * a save is still needed.
 */
package com.torlelor.ThunderandLighting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it either through start intents, dispatched in onStartCommand, or through the
 * binder returned by onBind, which calls the public methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Set in onCreate, and used both to register the four receivers and to send every outgoing
     * AudioCache broadcast, so none of these work before onCreate has run.
     */
    LocalBroadcastManager localBroadcasts;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set to the current time by statusCallback on every item status change, and by the loader
     * receiver after a load or a merge.
     */
    private long lastChangeTime;
    /**
     * Set only when a save succeeds, to saveStartTime rather than to the finish time. Example: a
     * save starts at t=100, a status change lands at t=150 and the save reports SAVED at t=200;
     * lastSaveTime becomes 100, which is less than 150, so hasChangesPending stays true.
     */
    private long lastSaveTime;
    private long saveStartTime; // when the running save started
    /**
     * URIs whose downloads this service is tracking. Every removal site sets the field back to
     * null once the set is empty, and isDownloading treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the save now running, or "" when none runs. startSaver refuses a second save under
     * the same name, and the saver receiver ignores broadcasts for any other name.
     */
    private String savingName;
    /**
     * Name of the load now running, or "" when none runs. It plays the same role for startLoader
     * and the loader receiver as savingName does for saves.
     */
    private String loadingName;
    /**
     * A non-empty value is handed to startLoader when the running save ends, whatever its outcome.
     * startLoader and a matching LOADED both clear it.
     */
    private String queuedName = "";
    /**
     * Name of the current map. Each download is tagged with this name when it is enqueued, and
     * FileDownloaderReceiver compares the tag against it to tell events for the current cache from
     * events for another.
     */
    String currentName = "";
    /**
     * Created lazily by registerCacheMap and null until then; getCacheMap reads null as "no map".
     * Because the field is static, its entries outlive a single instance of the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // register of active cache maps, by filename
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per download handed to FileDownloader, in promoteToForeground, and lowered by
     * terminal download broadcasts. It is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Receives every status change after statusCallback has recorded and broadcast it, when it is
     * non-null.
     */
    private StatusListener statusListener;



    /* This receiver listens for AudioCacheUpdater broadcasts */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {

            super();
        }

        /**
         * A SAVED with a non-empty key fires the autoplay intent if one was asked for, then
         * rebroadcasts DOWNLOADED. The count is released only when the key is still in
         * pendingDownloads. CANCELLED and ERROR do nothing unless the key is pending; for a
         * pending key they only release the count and send nothing to the app.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // listen self::SAVED, self::CANCELLED and self::ERROR broadcasts

            final String action = intent.getAction();
            String key;

            if ("com.torlelor.ThunderandLighting.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // A missing or empty key drops the broadcast without any effect.
                key = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.PATH");
                    if (intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY", false)) {
                        // The PendingIntent comes back in the broadcast's extras, so the code that
                        // asked for the download decides what playback means.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // A cancelled PendingIntent means its target no longer wants the
                                // call, so the failure is swallowed and the download is still
                                // reported.
                                ;
                            }
                        }
                    }
                    // Only keys this service is tracking lower activeDownloads. Other keys still
                    // produce a DOWNLOADED broadcast, but the count is left alone.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads running, the first SAVED takes the count
                        // from 2 to 1 and nothing else happens. The second takes it to 0, which
                        // saves a changed map and ends the foreground state.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Resets any value that went below zero, so a later
                            // promoteToForeground counts up from zero again.
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification, which was
                            // posted under the same id as the foreground notification.
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.torlelor.ThunderandLighting.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }

            } else if ("com.torlelor.ThunderandLighting.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }



    /* This receiver listens for download-related broadcasts from FileDownloader */

    public class FileDownloaderReceiver extends BroadcastReceiver {


        public FileDownloaderReceiver() {

            super();
        }

        /**
         * An event is treated as belonging to the current cache when its AUDIO_CACHE_FILENAME tag
         * equals currentName. An event tagged for another cache is still applied when the current
         * map already holds its URI. A missing tag makes isCurrent false.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // listen self::DOWNLOADING, self::PROGRESS, self::DOWNLOADED, self::CANCELLED and self::ERROR broadcasts

            final String action = intent.getAction();
            boolean isCurrent;

            String audioCacheFilename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.AUDIO_CACHE_FILENAME");
            isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentName);
            String from;

            if ("com.torlelor.ThunderandLighting.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
                // The URI is added to pendingDownloads here as well as at enqueue time, so a
                // download that is already running is tracked after a reload. Adding a URI that is
                // already present changes nothing.
                if (from != null && from.length() > 0 && (isCurrent || cache.hasItem(from))) {
                    String to = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.State.DOWNLOADING);
                    markDownloading(from);
                    broadcastDownloading(from, to);
                }

            } else if ("com.torlelor.ThunderandLighting.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrent || cache.hasItem(from))) {
                    // A missing PROGRESS_BYTES or TOTAL_BYTES extra reads as 0.
                    long bytesLoaded = intent.getLongExtra("com.torlelor.ThunderandLighting.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.torlelor.ThunderandLighting.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        // Keeps the part after the last separator, trying '/' first and then '\\'.
                        // For example "/data/cache/song.mp3" gives "song.mp3", and a path with
                        // neither separator is used whole.
                        int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex < 0)
                            sepIndex = toPath.lastIndexOf('\\');
                        if (sepIndex >= 0) {
                            filename = toPath.substring(sepIndex + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // The shared builder is changed in place, so this content text stays on the
                    // builder until the next setContentText call.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) bytesTotal, (int) bytesLoaded, false)
                            .build();
                    // The id matches the one passed to startForeground, so each progress update
                    // replaces the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.torlelor.ThunderandLighting.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Starts at true and is recomputed below for events that touch the current map.
                boolean handledDownload = true;
                from = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.hasItem(from)) {
                        String toPath = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.TO_PATH");
                        // Update cache for current Audio Cache
                        cache.setFileCached(from, true);
                        cache.setStatus(from, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ;
                                }
                            }
                        }
                        // Must be computed before the URI is removed from pendingDownloads,
                        // because isDownloading returns false once it has been removed.
                        handledDownload = isCurrent || isDownloading(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Sent for every URI the current map holds, even when activeDownloads is
                        // left unchanged.
                        broadcastDownloaded(from, toPath);

                        // Only downloads tagged for the current cache, or tracked in
                        // pendingDownloads, lower the count, so events for other caches leave it
                        // alone.
                        if (handledDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // If downloaded for another cache, let the updater record it in that cache
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && from != null && !from.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Sent to AudioCacheUpdater as SET_DOWNLOADED;
                            // AudioCacheUpdaterReceiver handles the SAVED, CANCELLED and ERROR
                            // broadcasts from that service.
                            Intent updaterIntent = new Intent(
                                    "com.torlelor.ThunderandLighting.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copy all extras to updaterIntent
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.torlelor.ThunderandLighting.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.torlelor.ThunderandLighting.extra.KEY", from);
                            updaterIntent.putExtra("com.torlelor.ThunderandLighting.extra.PATH", toPath);
                            // ContextCompat chooses startForegroundService on platforms that need
                            // it, and a plain startService on older ones.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            } else if ("com.torlelor.ThunderandLighting.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Starts at true and is recomputed below from isCurrent and pendingDownloads.
                boolean handledDownload = true;
                from = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
                // A download started for an earlier cache is released too, and marked only where
                // it is held.
                if (from != null && from.length() > 0 && (isCurrent || cache.hasItem(from) || isDownloading(from))) {
                    // Update cache for current Audio Cache
                    if (isCurrent || cache.hasItem(from)) cache.setStatus(from, CacheItem.State.CANCELLED);
                    // A URI that is only in pendingDownloads is released here without any status
                    // being set on the current map.
                    handledDownload = isCurrent || isDownloading(from);
                    if (handledDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Same release sequence as DOWNLOADED: remove from the set, lower the
                        // count, and at zero save and leave the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.torlelor.ThunderandLighting.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean handledDownload = true;
                from = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
                // As for CANCELLED, a download started for an earlier cache is released too.
                if (from != null && from.length() > 0 && (isCurrent || cache.hasItem(from) || isDownloading(from))) {
                    // Update cache for current Audio Cache
                    if (isCurrent || cache.hasItem(from)) cache.setStatus(from, CacheItem.State.ERROR);
                    // A non-empty message goes out in the FILE extra of an AudioCache ERROR.
                    // Without one, broadcastError sends the same action with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILE", errorMessage);
                        localBroadcasts.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Computed after the error broadcast but before the URI is removed, for the
                    // same reason as in the DOWNLOADED branch.
                    handledDownload = isCurrent || isDownloading(from);
                    if (handledDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }



    /* This receiver listens for AudioCacheSaver broadcasts */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // Local Broadcast receiver that listens for success, cancellation or error from an AudioCacheSaver run
        public AudioCacheSaverReceiver() {

            super();
        }

        /**
         * Acts only on broadcasts whose FILENAME equals savingName, so the result of an earlier
         * save that has since been replaced by another is ignored. Each of the three outcomes
         * clears savingName and then starts any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // listen self::SAVED, self::CANCELLED and self::ERROR broadcasts

            final String action = intent.getAction();

            if ("com.torlelor.ThunderandLighting.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // lastSaveTime moves only on success, so after a cancel or error
                    // hasChangesPending stays true and a later saveIfChanged retries. It takes the
                    // time the save started, so a change made while it ran is still pending.
                    lastSaveTime = saveStartTime;
                    // The app's SAVED broadcast is sent only after lastSaveTime has been updated.
                    broadcastSaved(filename);
                    // savingName is cleared before startLoader runs, so a save requested during
                    // the load is not blocked by the save that just ended.
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }

            } else if ("com.torlelor.ThunderandLighting.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // No lastSaveTime update here, so the changes remain pending.
                    broadcastCancelled(filename);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }

            } else if ("com.torlelor.ThunderandLighting.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
                if (filename != null && filename.equals(savingName)) {
                    // The app gets the generic error with an empty FILE extra; the failing
                    // filename is not passed on.
                    broadcastError();
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        startLoader(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }




    /* This receiver listens for AudioCacheLoader broadcasts */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // Local Broadcast receiver that listens for success, cancellation, error or file-not-found from an AudioCacheLoader run
        public AudioCacheLoaderReceiver() {

            super();
        }

        /**
         * A LOADED with MERGE_AND_DELETE folds a map that is held under another name into the
         * current one and retires that name. A plain LOADED is accepted only for currentName. A
         * plain CANCELLED, FILE_NOT_FOUND or ERROR is accepted only for the name in loadingName.
         * When MERGE_AND_DELETE is set, FILE_NOT_FOUND just records the name in preferences and
         * ERROR is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // listen self::LOADED, self::CANCELLED, self::FILE_NOT_FOUND and self::ERROR broadcasts

            final String action = intent.getAction();

            if ("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // merge the loaded cache into the current one and delete its file
                    if (intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.MERGE_AND_DELETE", false)) {
                        boolean found = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentName)) {
                                // Only merge if different name than current cache
                                AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
                                if (newCache != null) {
                                    found = true;
                                    // The listeners are moved onto the loaded map before it
                                    // becomes the current one, so its later status changes and
                                    // deletions reach this service.
                                    newCache.deleteListener = deleteListener;
                                    newCache.statusListener = statusCallback;
                                    // The merge is skipped when both references point to the same
                                    // map or when there is no current map.
                                    if (newCache != cache && cache != null)
                                        newCache.merge(cache);
                                    cache = newCache;
                                    // The merged map is registered under currentName, not under
                                    // the loaded filename, whose registry entry is removed below.
                                    AudioCacheService.registerCacheMap(currentName, cache);
                                    // now delete old cache file
                                    File oldFile = getFileStreamPath(filename);
                                    String oldFilepath  = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        (new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public void onDeleteResult(boolean success) {
                                            }
                                        })).execute(oldFilepath);
                                    }
                                    // Records the retired name in preferences, where
                                    // isMarkedNotFound will report it.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        // The retired name is removed from the registry so
                                        // getCacheMap no longer returns the merged map under it.
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        if (found) {
                            // The merge changed the current map, so the change time moves and the
                            // next saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else {
                        // A LOADED for any other name is ignored here, and loadingName is left as
                        // it is.
                        if (filename.equals(currentName)) {
                            // loadingName still equals filename during this call. If switchCache
                            // finds no registered map and calls startLoader, that guard stops the
                            // same load from starting a second time. loadingName is cleared only
                            // afterwards.
                            switchCache(filename, true);
                            if (filename.equals(queuedName)) {
                                queuedName = "";
                            }

                            // Marks the merged result as changed, so the next saveIfChanged writes
                            // it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingName = "";
                        }
                    }
                }

            } else if ("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
                if (filename != null && filename.equals(loadingName)) {
                    broadcastCancelled(filename);
                    loadingName = "";
                }

            } else if ("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
                // A missing file during a merge is recorded in preferences only; no broadcast is
                // sent and loadingName is left as it is.
                if (intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }

            } else if ("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
                // Errors from merge loads never reach the app.
                if (!intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }




    /**
     * Each call adds one to activeDownloads. Calling startForeground again with the same id only
     * replaces the notification.
     */
    private void promoteToForeground(Notification notification) {
        activeDownloads++;
        // Start service on the foreground so that it won't be killed off
        startForeground(R.id.audio_download_notification, notification);

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The network checks and the cache folder are used only once this service exists.
        NetworkUtil.context = getApplicationContext();
        // These two static fields are written here, so their users depend on this service having
        // been created.
        AudioCacheMap.directory = getExternalCacheDir();

        localBroadcasts = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel for status updates on the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" has to match the one used in getNotificationBuilder.
            // Low importance means the progress notification makes no sound.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen, shows no launcher badge, and uses no light
            // or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map when none exists or when it is the EMPTY value, so the service always
        // starts with a usable map of capacity 1024.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, deleteListener);
        }

        // The cache field is initialized before statusCallback in field order, so the map made at
        // construction only gets its status listener here.
        cache.statusListener = statusCallback;

        // Register for broadcasts from the FileDownloader service
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.ThunderandLighting.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcasts.registerReceiver(downloaderReceiver, filter);
        }

        // Register for local broadcasts from the AudioCacheSaver service
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.ThunderandLighting.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torlelor.ThunderandLighting.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torlelor.ThunderandLighting.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcasts.registerReceiver(saverReceiver, filter);
                // Cleared here so that a stale name cannot block the first save through
                // startSaver's guard.
                savingName = "";
            }
        }

        // Register for local broadcasts from the AudioCacheLoader service
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torlelor.ThunderandLighting.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcasts.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so the first startLoader is not blocked.
                loadingName = "";
            }
        }

        // Register for local broadcasts from the AudioCacheUpdater service
        if (updaterReceiver == null) {
            // Listens for the replies to the SET_DOWNLOADED intents sent for other caches.
            IntentFilter filter = new IntentFilter("com.torlelor.ThunderandLighting.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torlelor.ThunderandLighting.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torlelor.ThunderandLighting.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcasts.registerReceiver(updaterReceiver, filter);
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each request is dispatched by its action string; START and SET_ITEM have no effect here
        // beyond making sure the service has been created.
        String action = intent.getAction();
        String filename;
        if (action.equals("com.torlelor.ThunderandLighting.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.torlelor.ThunderandLighting.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentName. If both are empty, saveCache
            // is given no usable name and startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0)
                filename = currentName;
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only while
            // hasChangesPending is true.
            if (!intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.ONLY_IF_CHANGED", false) || hasChangesPending()) {
                saveCache(filename);
            }
        } else if (action.equals("com.torlelor.ThunderandLighting.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FILENAME");
            // Uses the same fallback to currentName as SAVE_CACHE. startLoader ignores an empty
            // name, and also a name that is already loading.
            if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0)
                filename = currentName;
            startLoader(filename);
        } else if (action.equals("com.torlelor.ThunderandLighting.AudioCache.action.SET_ITEM")) {
            ;
        } else if (action.equals("com.torlelor.ThunderandLighting.AudioCache.action.DOWNLOAD")) {
            String downloadFrom = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.OVERWRITE", false);
            boolean toPlay = intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; the outcome reaches the app through broadcasts.
            enqueueDownload(downloadFrom, overwrite, toPlay, playIntent);
        } else if (action.equals("com.torlelor.ThunderandLighting.AudioCache.action.DELETE")) {
            String deleteFrom = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
            deleteCache(deleteFrom);
        }

        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentName, and only when a status change or a load happened
     * after the last successful save started.
     */
    private void saveIfChanged() {
        if (hasChangesPending()) {
            long changeTime = System.currentTimeMillis();
            startSaver(currentName, cache);
        }
    }

    /**
     * Saves unconditionally, subject only to startSaver's guards, with the current map under the
     * given name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Nothing happens for an empty name, a null map, or a name that is already being saved. A
        // different name overwrites savingName, so the saver receiver then only accepts results
        // for the newest save.
        if (filename != null && filename.length() > 0 && cache != null &&
                !filename.equals(savingName)) {
            // enqueue cache save job
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename because the saver intent carries only the
            // name.
            registerCacheMap(filename, cache);
            saverIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILENAME", filename);
            savingName = filename;
            // Taken before the saver starts, so a change made while it runs is later than this
            // time and stays pending.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    final void startLoader(String filename) {
        // Nothing happens for an empty name or for the name already in loadingName.
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingName)) {
            // enqueue cache load job
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILENAME", filename);
            loadingName = filename;
            // Started with a plain startService, unlike the saver, which goes through
            // startForegroundService.
            startService(loaderIntent);
            // A queued request for this same name is now satisfied, so it is dropped.
            if (filename.equals(queuedName))
                queuedName = "";
        }
    }

    /**
     * Registers the map under a non-empty key, or removes the key when the map is null. Empty keys
     * are ignored.
     */
    public static void registerCacheMap(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, for an unknown key, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null)
                cache = cacheMaps.get(key);
        }
        return cache;
    }

    /**
     * If a map is already registered for the name, it becomes the current map, and with merge set
     * the previous current map is merged into it first. Otherwise a new empty map of capacity 1024
     * is registered and a load is started to fill it. Both paths attach this service's listeners,
     * and only then is currentName updated.
     */
    final void switchCache(String filename, boolean merge) {
        // read current filename's cache list
        AudioCacheMap newCache = getCacheMap(filename);
        // Without a registered map, the merge flag has no effect and the previous map's contents
        // are not carried over.
        if (newCache == null) {
            cache = new AudioCacheMap(1024, deleteListener);
            cache.statusListener = statusCallback;
            registerCacheMap(filename, cache);
            startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;
            if (merge && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        currentName = filename;
    }

    private boolean hasChangesPending() {
        // A strict comparison, so a change recorded in the same millisecond the save started
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void markDownloading(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * No overwrite, no autoplay, and no play intent.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Built once and reused by every notification. Content text set by one caller stays until
     * another caller replaces it, which is why enqueueDownload resets it to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or
     * has just been handed to FileDownloader. Returns false for a null map, an empty URI, or no
     * network; in the no-network case no status is set and nothing is broadcast.
     */
    public final boolean enqueueDownload(String downloadFrom, boolean overwrite, boolean toPlayAfterDownload, PendingIntent playIntent) {
        // enqueue cache download job
        if (isDownloading(downloadFrom)) {
            return true; // already downloading, just report true
        }

        boolean wasEnqueued = false;
        String toFilepath;
        if (cache != null && downloadFrom != null && downloadFrom.length() > 0) {
            // A cached entry whose file has gone missing falls through to a fresh download.
            if (!overwrite && cache.isFileCached(downloadFrom)) {
                // Data is already in cache, just notify and return true
                toFilepath = cache.getFilePath(downloadFrom);
                File toFile = new File(toFilepath);
                if (toFile.exists()) {
                    cache.setStatus(downloadFrom, CacheItem.State.READY);
                    broadcastAlreadyInCache(downloadFrom, toFilepath);
                    wasEnqueued = true;
                }
            }
            if (!wasEnqueued) {
                // NetworkUtil answers through the application context that onCreate stored, so it
                // relies on onCreate having run.
                if (NetworkUtil.isNetworkAvailable()) {
                    // network is available, can download file
                    cache.setStatus(downloadFrom, CacheItem.State.QUEUED);

                    // Creates the cache directory if it is missing; the mkdirs result is not
                    // checked.
                    new File(cache.getDirectory()).mkdirs();
                    String filename = cache.createFilename(downloadFrom);
                    // The filename has to be stored before getFilePath below, which builds TO_PATH
                    // from it.
                    cache.setFilename(downloadFrom, filename);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", downloadFrom);
                    downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.TO_PATH", cache.getFilePath(downloadFrom));
                    downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY", toPlayAfterDownload);

                    // The download is tagged with the cache name current at enqueue time, so a
                    // cache switch before it finishes makes FileDownloaderReceiver treat it as
                    // another cache's download.
                    downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.AUDIO_CACHE_FILENAME", currentName);
                    downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.TIMESTAMP", System.currentTimeMillis());

                    if (playIntent != null) {
                        downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    downloadIntent.putExtra("com.torlelor.ThunderandLighting.extra.OVERWRITE", false);
                    // A response of type text/html is listed as unacceptable.
                    ArrayList<String> badMimes = new ArrayList<>();
                    badMimes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.torlelor.ThunderandLighting.extra.UNACCEPTABLE_MIME_TYPES", badMimes);

                    // Promote service to foreground so that it's not killed off; only a download
                    // handed to FileDownloader ends in a broadcast that lowers the count again.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The count rises before the downloader starts, so any terminal broadcast it
                    // sends finds the count already raised.
                    promoteToForeground(notification);
                    startService(downloadIntent);
                    wasEnqueued = true;

                    // Tracked only when a download was really started; the already-cached path
                    // never enters pendingDownloads.
                    markDownloading(downloadFrom);
                }
            }
        }
        return wasEnqueued;
    }

    /**
     * Returns true whenever the entry is marked cached, even when its path is empty and nothing
     * else happens. An existing file is deleted in the background and the result is reported by
     * broadcast. A file that is already gone is unmarked at once, with no broadcast.
     */
    public final boolean deleteCache(String downloadFrom) {
        // delete cached file and its cache entry, report the deletion
        boolean wasEnqueued = false;
        if (cache != null && downloadFrom != null && downloadFrom.length() > 0) {
            String toFilepath;
            if (cache.isFileCached(downloadFrom)) {
                toFilepath = cache.getFilePath(downloadFrom);
                if (toFilepath != null && toFilepath.length() > 0) {
                    File cacheFile = new File(toFilepath);
                    if (cacheFile.exists()) {
                        // This local listener shadows the deleteListener field and is used only
                        // for this one task.
                        FileDeleteTask.DeleteResultListener deleteListener = new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    // first delete cache item entry so that isFileCached returns false for other thread updates
                                    cache.setFileCached(downloadFrom, false);
                                    // then update item status
                                    cache.setStatus(downloadFrom, CacheItem.State.READY);
                                    broadcastDeleted(downloadFrom, toFilepath);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, toFilepath);
                                    broadcastErrorMessage(downloadFrom, message);
                                }
                            }
                        };
                        FileDeleteTask deleteCacheFileTask = new FileDeleteTask(deleteListener);
                        deleteCacheFileTask.execute(toFilepath);
                    } else {
                        // No DELETED broadcast is sent here; only the status change reaches
                        // listeners, through statusCallback.
                        cache.setFileCached(downloadFrom, false);
                        cache.setStatus(downloadFrom, CacheItem.State.READY);
                    }
                }
                wasEnqueued = true;
            }
        }
        return wasEnqueued;
    }

    /**
     * Like the getters and setters below, this falls back to an empty or false value, or does
     * nothing, once onDestroy has set cache to null.
     */
    public final String getCacheDirectory() {
        String cacheDir;
        if (cache != null) {
            cacheDir = cache.getDirectory();
        } else {
            cacheDir = "";
        }
        return cacheDir;
    }

    public final CacheItem getCacheItem(String from) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(from);
        } else {
            // Once the map is gone, callers get the placeholder from CacheItem.empty() instead of
            // null.
            item = CacheItem.empty();
        }
        return item;
    }

    public final boolean isDownloaded(String from) {
        boolean downloaded;
        if (cache != null) {
            // True whenever the map holds an entry for the URI, whatever its cached flag or
            // status.
            downloaded = cache.hasItem(from);
        } else {
            downloaded = false;
        }
        return downloaded;
    }

    final boolean isDownloading(String from) {
        // Tracks membership in pendingDownloads only; activeDownloads plays no part here.
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    public final boolean containsFile(String toFilepath) {
        boolean containsFile;
        if (cache != null) {
            // Looks up the URI key for the path first, then checks that key's cached flag.
            containsFile = cache.isFileCached(cache.getKey(toFilepath));
        } else {
            containsFile = false;
        }
        return containsFile;
    }

    public final void markFile(String from, boolean exists) {
        if (cache != null) {
            cache.setFileCached(from, exists);
        }
    }

    public final void setFileProgress(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    public final void setFileStatus(String from, CacheItem.State status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    public final void setProgressStatus(String from, int progress, CacheItem.State status) {
        if (cache != null) {
            cache.setProgressAndStatus(from, progress, status);
        }
    }

    public final String getFilePath(String from) {
        String filePath;
        if (cache != null) {
            filePath = cache.getFilePath(from);
        } else {
            filePath = "";
        }
        return filePath;
    }

    /**
     * Reverse lookup from a cached file path to its URI key.
     */
    public final String getFileKey(String toFilePath) {
        String filePath;
        if (cache != null) {
            filePath = cache.getKey(toFilePath);
        } else {
            filePath = "";
        }
        return filePath;
    }


    @Override
    public void onDestroy() {
        // All receivers are unregistered first, so no broadcast can reach this service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcasts.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcasts.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            localBroadcasts.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcasts.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null; startSaver skips a null map, so pending changes
        // would otherwise be lost.
        saveIfChanged();

        if (cache != null) {
            // The listeners are detached because the map stays in the static registry and could
            // otherwise call back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get this instance through LocalServiceBinder.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }

    static int getDefaultCapacity() {
        // The same value as the 1024 literals passed to AudioCacheMap in this class.
        return 1024;
    }


    /* Broadcasters to the app */

    final void broadcastDownloading(String from, String to) {
        // Every broadcaster below sends through LocalBroadcastManager, so only receivers inside
        // this process can see the broadcast, and each one adds CATEGORY_DEFAULT.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.TO_PATH", to);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.TO_PATH", to);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.TO_PATH", to);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILENAME", filename);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILENAME", filename);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILENAME", filename);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.TO_PATH", to);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        String status = "";
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is always empty here; callers that have a message use
        // broadcastErrorMessage, or send it themselves as the downloader ERROR branch does.
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILE", status);

        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message goes in ERROR_MESSAGE and the key in FILE, while the downloader ERROR branch
        // puts its message in FILE, so receivers of ERROR may see either form.
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILE", file);

        localBroadcasts.sendBroadcast(broadcastIntent);
    }


    /**
     * Attached to every map this service makes current. A successful delete becomes a DELETED
     * broadcast; a failed one becomes an ERROR with the formatted unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String downloadFrom, String toFilepath, boolean success) {
            if (success)
                broadcastDeleted(downloadFrom, toFilepath);
            else {
                String message = getString(R.string.unable_to_delete_file, toFilepath);
                broadcastErrorMessage(downloadFrom, message);
            }
        }
    };

    // declared after deleteListener so that it is initialized with it
    AudioCacheMap cache = new AudioCacheMap(1024, deleteListener);

    /**
     * Each status change moves lastChangeTime forward, which makes hasChangesPending true until a
     * later save succeeds. The change is then broadcast and forwarded to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };

    private void broadcastStatusChange(String filename, CacheItem.State status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torlelor.ThunderandLighting.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so receivers turn it back with
        // CacheItem.State.valueOf.
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.torlelor.ThunderandLighting.extra.FILE", filename);
        localBroadcasts.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes "notfound_" plus the key as true in the private "AudioCacheService" preferences.
     * apply writes asynchronously. An empty or null key is ignored.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String key) {
        boolean notFound = false;
        // An empty key returns false without reading the preferences.
        int len = key.length();
        if (len > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }


}

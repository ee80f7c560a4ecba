/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast whose action and extras carry the
 * result. A load reads a saved playlist and publishes it in the static currentPlaylist. An expand
 * and a save both work on whatever currentPlaylist holds, so a load or setCurrentPlaylist must
 * come first. Each load, expand and save records a PlaylistStatus both in a field and in shared
 * preferences, so other components can query progress through the static helpers. A cancel is
 * caught on the main thread as it arrives and flags the loader or expander, which the worker
 * checks once the step returns.
 */
package com.torlelor.ThunderandLighting;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio225696_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker writes it through setStatus while onDestroy reads it on the main
     * thread. A new instance starts at UNKNOWN even when the preferences still hold an older
     * status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that a cancel from onStartCommand or onDestroy can mark them while the
     * worker is inside load or expand. savePlaylist also stores its saver in loadTask.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Set by a cancel and never cleared in this instance, so every later load or expand handled by
     * the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance. A load or expand replaces it only on success,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio225696_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio225696_PlaylistManager() {
        super("Audio225696_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, loadTask holds the saver built by savePlaylist, so its state is left as it
        // is. Otherwise a pending or running loader is marked CANCELLED for the worker to see.
        if(status != PlaylistStatus.SAVING) {
            if(loadTask != null)
                if(loadTask.state == Playlist.PlaylistLoader.LoadState.PENDING || loadTask.state == Playlist.PlaylistLoader.LoadState.RUNNING)
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(expandTask != null)
            if(expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING || expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING)
                expandTask.cancel();

        super.onDestroy();
    }

    /**
     * This runs on the main thread as each intent arrives, while onHandleIntent takes queued
     * intents one by one on the worker, so a cancel acts here at once instead of waiting behind
     * the current job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(expandTask != null) expandTask.cancel();
                stopSelf();
            }
        }

        // A cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The age limit defaults to one day; createLoadIntent passes 0, which turns the
                // check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, so a playlist that did load is
                // dropped and currentPlaylist stays unchanged when a cancel came in meanwhile.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells why: NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
                // or still LOADING when the loader ended FAILED without an exception.
                if(playlist == null) {
                    Intent returnIntent = new Intent();
                    returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra(EXTRA_STATUS, status.name());
                    returnIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(returnIntent);
                }
                else {
                    if (playlist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // that reads it gets the new playlist.
                        currentPlaylist = playlist;
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(returnIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // With no playlist from an earlier load or setCurrentPlaylist, expansion fails
                // with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.playlistId;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a filename other than empty; a null
                // filename passes here and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources res = getResources();
                final Playlist expandedPlaylist;
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                }
                else if(playlist == null) {
                    expandedPlaylist = null;
                }
                else if(res == null) {
                    expandedPlaylist = null;
                }
                else {
                    // The expander goes into the field before expand runs, so a cancel during
                    // expand can reach it.
                    expandTask = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                    if (expandTask != null) {
                        String[] files = res.getStringArray(filesResId),
                                titles = res.getStringArray(titlesResId),
                                descriptions = res.getStringArray(descriptionsResId),
                                trackTypes = res.getStringArray(trackTypesResId);

                        // apply original settings before expanding
                        expandTask.shuffleMode = playlist.shuffleMode;
                        expandTask.repeatMode = playlist.repeatMode;
                        expandTask.autoAdvance = playlist.autoAdvance;
                        expandTask.startIndex = playlist.startIndex;

                        expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    } else {
                        expandedPlaylist = null;
                    }
                }

                // A cancel during expand wins over its result: nothing is published and the error
                // broadcast carries CANCELLED_EXPANDING.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the playlist as it was before expansion;
                    // currentPlaylist takes the expanded one only afterwards.
                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcaster.sendBroadcast(returnIntent);
                    }

                    // The save runs after EXPANDED is broadcast and moves the status on to SAVED
                    // or ERROR_SAVING, with its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a Playlist only when the load was not cancelled, did not fail and is young enough;
     * otherwise null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if(loadTask != null) {
            try {
                // The clock is read before loading, so the age counts from the start of the
                // request.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                if(!loadTask.isCancelled() && loadTask.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long age = now - loadTask.timestamp;
                    // With maxAge 0 or less the age is ignored. Example: maxAge 86400000 and a
                    // file saved two days ago give an age near 172800000, above the limit, so
                    // STALE and null; a timestamp later than now gives a negative age and is STALE
                    // too.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = new Playlist(loadTask, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel or stores it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file is reported as NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success sets SAVED and broadcasts the filename; every other path, a null playlist, a null or
     * empty filename or an IOException, ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loadTask so a cancel request marks it too, while onDestroy leaves it alone
            // during SAVING.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if(loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance's broadcasts; the preference copy serves readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(DATA_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker takes its
                // next step.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was saved yet; a stored value is a name written by saveStatus,
     * which valueOf maps back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(DATA_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(DATA_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These read the preferences, not the field, so they work without a service instance at hand.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 disables the staleness check, so a load through this intent accepts a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio225696_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(returnIntent);
    }

    /**
     * The status extra tells the receiver which step failed or was cancelled; filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent returnIntent = new Intent();
        returnIntent.setAction(BROADCAST_ERROR);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        returnIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) returnIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(returnIntent);
    }

    final private static String ACTION_PREFIX = "com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.";
    final private static String EXTRA_PREFIX = "com.torlelor.ThunderandLighting.PlaylistManager.";
    final private static String PREFS_NAME = "com.torlelor.ThunderandLighting.Audio225696.PlaylistManager";

    final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    final private static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    final private static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final private static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final private static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final private static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    final private static String EXTRA_FILENAME= EXTRA_PREFIX + "extra.FILENAME";
    final private static String EXTRA_MAX_AGE_MILLISECS= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    final private static String EXTRA_FILES_RES_ID= EXTRA_PREFIX + "extra.FILES_RES_ID";
    final private static String EXTRA_TITLES_RES_ID= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final private static String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    final private static String EXTRA_STATUS= EXTRA_PREFIX + "extra.STATUS";
    final private static String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Key of the status in the PREFS_NAME preferences, shared by saveStatus and readStatus.
     */
    final private static String DATA_STATUS= "STATUS";

    /**
     * Lets code outside the class match the private action strings, which all start with this
     * prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }
}

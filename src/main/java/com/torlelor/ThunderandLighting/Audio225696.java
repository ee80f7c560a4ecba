/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous and next buttons,
 * shuffle and repeat indicators, a seek bar and elapsed and total times. In onStart it binds
 * AudioService for playback and AudioCacheService for downloaded files, and it registers local
 * receivers for audio service, ringtone and playlist manager broadcasts; onStop undoes all of
 * this. The playlist is either built from four parallel resource arrays, or loaded or expanded by
 * Audio225696_PlaylistManager in a service. The manager hands the result back through a static
 * current playlist and a LOADED or EXPANDED broadcast, and the activity then syncs it into the
 * audio service. A long press opens a per-track context menu for track info, downloads, system
 * sounds (with a two-step permission flow) and playback control. Shuffle and repeat choices are
 * kept in shared preferences and applied to both the activity's playlist and the service's
 * playlist.
 */
package com.torlelor.ThunderandLighting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Transport buttons send their clicks to onClick. The playlist adapter calls back into
 * onTrackSelected and onCreateContextMenu, because refreshPlaylistView passes this activity as
 * both listeners.
 */
public class Audio225696 extends AndromoActivity
		implements View.OnClickListener,
					PlaylistAdapter.OnTrackSelectedListener,
					PlaylistAdapter.OnContextMenuCreateListener {

	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last text passed to setTitleText, saved and restored across recreation. Several methods
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * cleared.
	 */
	private String statusText;
	/**
	 * Set only in onServiceConnected from the binder's reference and cleared in onDestroy, so
	 * nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one sync
	 * runs per start.
	 */
	private CacheStateSyncTask cacheStateTask;
	/**
	 * Root of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track info description, restored by a posted scrollTo in
	 * onPrepareDialog and reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the track info dialog shows. showTrackInfo fills them,
	 * onSaveInstanceState saves them and onCreate restores them, so a recreated dialog can be
	 * repopulated without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it; showTrackInfo, a cancel or a
	 * failure clears it. A non-null value restored in onCreate counts as track info being active.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the fetching dialog's cancel and onDestroy can cancel it.
	 */
	LoadTask currentTask;
	/**
	 * Url of the last live stream whose info was requested; isNewUrl compares against it. Declared
	 * volatile, so a write on one thread is visible to reads on another.
	 */
	volatile String lastUrl;

	/**
	 * True when Playlist.hasSaved found a saved playlist. It decides whether onCreate loads from
	 * disk, onRestart reloads or re-expands, and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next point that has both a playlist and a service starts track 0, under the
	 * conditions in refreshPlaylistView or unconditionally in onServiceConnected; it is then
	 * cleared.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean configurationChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item, or null when the menu has not been built or the item was removed; the
	 * spinner methods fall back to startProgressWhenReady when it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * start the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when a saved playlist exists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
	 * it decides whether onPrepareDialog fills the view.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl trackInfoTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created lazily by showToast and reused for every message.
	 */
	private Toast toast = null;

	/**
	 * Background color of the music controls panel, taken from the toolbar swatch.
	 */
	private int toolbarSwatchColor;

	/**
	 * Starting value for the control tint. It remains in use only when the toolbar theme attribute
	 * does not resolve and no swatch color has arrived.
	 */
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
		/**
		 * These flags gate both the context menu entries and the matching handlers in
		 * onContextItemSelected.
		 */
		private boolean ringtoneAllowed = true;
		private boolean notificationAllowed = true;
		private boolean alarmAllowed = true;
		private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each blinker tick; its value before the flip decides whether that tick shows or
	 * hides the current time view.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity on its thread. showTrackInfo and onPrepareDialog post to it, so
	 * dialog work runs on that thread even when a task result arrives elsewhere.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Read from the launching intent and consumed once: whichever of refreshPlaylistView or
	 * onServiceConnected first has both a playlist and a service acts on it and resets it to -1.
	 */
	private int autoPlayTrack = -1;// track to play when activity starts
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Position of this class within the activity class array, or -1 if absent; the share paths use
	 * it to fall back to the activity name.
	 */
	int activityClassIndex = -1;

	/**
	 * Sound type and track index waiting for a permission decision, -1 when nothing is pending.
	 * The type also serves as the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio225696_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	///////////////////////////////////////////////////////////////
	// Life Cycle
	///////////////////////////////////////////////////////////////

	// onCreate has all the stuff that can't be run before the ui is in place
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio225696_activity_title);

		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout. The play
			// and pause buttons below can be found only after this inflate.
			musicControlsStub.setInflatedId(View.NO_ID);
			// When inflation produces no view the stub is hidden, so the controls area takes no
			// space.
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily here and in updatePlayButtons; every click listener is
		// attached only if the view exists in the layout.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// locate other buttons
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain this view. Later code calls recyclerView.getAdapter() without a
		// null check.
		recyclerView = findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not change its own size, so item updates
		// avoid a full relayout.
		recyclerView.setHasFixedSize(true);

		// LinearLayoutManager is used here, this will layout the elements in a similar fashion
		// to the way ListView would.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class's fully qualified name among the entries prefixed by the package and a
		// dot. For example, entry "Audio225696" in package com.torlelor.ThunderandLighting matches
		// com.torlelor.ThunderandLighting.Audio225696. With no match the loop ends at length,
		// which becomes -1.
		if (activityClassIndex == -1) {
			String[] classes = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packageName = getPackageName() + ".";
			int length = classes.length;
			int classIndex;
			for (classIndex = 0; classIndex < length; classIndex++) {
				if (className.equals(packageName + classes[classIndex])) {
					break;
				}
			}
			if (classIndex >= length) {
				classIndex = -1;
			}
			activityClassIndex = classIndex;
		}

		// True when track info was showing or being fetched before recreation
		boolean trackInfoActive = false;
		// A bundle exists only on recreation. Track info, status text, spinner flags and the
		// expandable flag come back here, because onRestoreInstanceState does nothing.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(Audio225696.ARG_SHOWING_TRACK_INFO);
			trackInfoActive = showingTrackInfo;
			lastUrl = savedInstanceState.getString(Audio225696.ARG_LAST_URL);
			pendingItem = savedInstanceState.getParcelable(Audio225696.ARG_PENDING_ITEM);
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString(Audio225696.ARG_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Audio225696.ARG_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Audio225696.ARG_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Audio225696.ARG_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Audio225696.ARG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Audio225696.ARG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(Audio225696.ARG_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(Audio225696.ARG_STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(Audio225696.ARG_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(Audio225696.ARG_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(Audio225696.ARG_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start automatically.
			autoPlayTrack = intent.getIntExtra(Audio225696.ARG_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(Audio225696.ARG_FROM_NOTIFICATION, false);
		}

		// Load or expand the playlist
		needsPlaylistRefresh = false;
		// When the manager is idle the playlist comes either from the saved file or straight from
		// resources. When it is busy, its later broadcast delivers the playlist instead.
		if (!Audio225696_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The maximum age is one day. It drops to 0
				// when track info was on screen or being fetched before recreation.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoActive)
								? DateUtils.DAY_IN_MILLIS
								: 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// With nothing saved, an unexpanded playlist is built from the four parallel track
				// arrays, which must have matching lengths and order. Shuffle and repeat modes
				// come from preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.filePath = "Audio225696/playlist_0";
				expander.state = Playlist.PlaylistExpander.ExpandState.NOT_EXPANDED;

				Resources r = getResources();
				String[] files = r.getStringArray(R.array.Audio225696_track_files);
				String[] titles = r.getStringArray(R.array.Audio225696_track_titles);
				String[] descs = r.getStringArray(R.array.Audio225696_track_descriptions);
				String[] types = r.getStringArray(R.array.Audio225696_track_types);

				expander.setTracks(files, titles, descs, types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();

				// The service is usually not bound yet, so any autoplay is left to
				// onServiceConnected.
				refreshPlaylistView();
			}
		}
		else {
			// Without a bundle the flags are recomputed; with one they were already restored
			// above. An ongoing expansion shows the spinner, which PLAYLIST_EXPANDED or
			// ERROR_EXPANDING stops.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.hasSaved(this);
			}
			if (Audio225696_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to read the color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Sets toolbarColor, either from the toolbar theme style when given -1 or from the argument,
	 * and derives accentColor by blending that theme style with it. Play, pause, previous, next
	 * and the time and title texts get toolbarColor. Shuffle and repeat get accentColor, which the
	 * indicator methods also use for the inactive state.
	 */
	private void applyToolbarColors(int toolbarColor) {

		if (toolbarColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.toolbarColor = ThemeUtils.readColor(ThemeUtils.resolveStyle(this, toolbarTheme));
			}
		}
		else {
			this.toolbarColor = toolbarColor;
		}

		// Starts equal to toolbarColor and stays so when the theme attribute does not resolve.
		accentColor = this.toolbarColor;
		int accentTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (accentTheme != 0) {
			accentColor = ThemeUtils.blendColor(ThemeUtils.resolveStyle(this, accentTheme), this.toolbarColor);
		}

		ImageView view = findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		view = findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;

			LinearLayout panel = findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(toolbarColor);
	}

	/**
	 * Builds the event name "audio_event".
	 */
	private static String audioEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			Intent intent;
			// Set before bindService so that a second onStart before the connection arrives does
			// not bind again.
			serviceBinding = true;
			intent = new Intent("com.torlelor.ThunderandLighting.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlelor.ThunderandLighting.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent("com.torlelor.ThunderandLighting.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// A receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelor.ThunderandLighting.broadcast.STATE_CHANGED");
			filter.addAction("com.torlelor.ThunderandLighting.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlelor.ThunderandLighting.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlelor.ThunderandLighting.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlelor.ThunderandLighting.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelor.ThunderandLighting.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlelor.ThunderandLighting.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects this shows the no-track state; onServiceConnected calls it
		// again with real values.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refreshAd();
			PlaylistStatus status = Audio225696_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		configurationChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio225696_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads activity fields from a background thread, so it is cancelled before
		// the services it uses are unbound.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// A bind still waiting for its connection, or one whose service disconnected, is
		// unbound too.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// onStart bound the cache service, connected or not yet.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again on next use; with seekBar null, a pending progressUpdater
		// stops rescheduling itself.
		titleView = null;
		seekBar = null;

		// The refresh item's action view is reset so the next start begins without a spinner.
		stopRefreshSpinner();
	}
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;// see onPause:
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(Audio225696.ARG_PENDING_ITEM, pendingItem);
		}

		outState.putString(Audio225696.ARG_LAST_URL, lastUrl);

		outState.putBoolean(Audio225696.ARG_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(Audio225696.ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(Audio225696.ARG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(Audio225696.ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(Audio225696.ARG_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(Audio225696.ARG_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(Audio225696.ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(Audio225696.ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(Audio225696.ARG_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(Audio225696.ARG_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(Audio225696.ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(Audio225696.ARG_STATUS_TEXT, statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// State is restored in onCreate
	}
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Rebuilds the playlist from resources through the manager service. A bare playlist with path,
	 * modes and owner is handed to the manager first, then the service receives the resource ids
	 * of the four track arrays, the file name and a request to save afterwards. The result comes
	 * back as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio225696_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.filePath = "Audio225696/playlist_0";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Playlist plist = expander.build();
		// Must happen before startService so the manager finds this playlist when it handles the
		// EXPAND action.
		Audio225696_PlaylistManager.setCurrentPlaylist(plist);

		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.FILES_RES_ID", R.array.Audio225696_track_files);
		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio225696_track_titles);
		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio225696_track_descriptions);
		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio225696_track_types);

		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.FILENAME", "Audio225696_playlist.json");
		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Attaches the adapter on first call and only swaps its playlist afterwards, then restores the
	 * saved scroll row.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// Specify an adapter for the recycler view:
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// A pending autoplay or refresh plays only when the service is preparing, or is paused on
		// a different playlist, so a track already playing from this list is not restarted. For
		// example, AutoPlayTrack 3 with the service paused on another list starts track 3. The
		// request is cleared either way.
		if (playlist != null && audioService != null) {
			Playlist svcPlaylist;
			boolean isServicePlaylist;
			if (autoPlayTrack >= 0) {
				svcPlaylist = audioService.getPlaylist();
				isServicePlaylist = playlist.isSameAs(svcPlaylist);
				if (audioService.isPreparing() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsPlaylistRefresh = false;
			}
			else if (needsPlaylistRefresh) {
				svcPlaylist = audioService.getPlaylist();
				isServicePlaylist = playlist.isSameAs(svcPlaylist);
				if (audioService.isPreparing() || (audioService.isPaused() && !isServicePlaylist)) {
					playTrack(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	///////////////////////////////////////////////////////////////
	// ServiceConnection
	///////////////////////////////////////////////////////////////
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder carries a reference to the service instance, which is valid only while
			// bound in this process.
			audioService = (AudioService) ((LocalServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();
			// Playback paused on this playlist makes the elapsed time blink.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startTitleBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no or an empty playlist receives this one without starting
				// playback.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// Service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.pendingTrackIndex = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSameAs(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.pendingTrackIndex = 0;
					audioService.setAutoplay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// Unlike refreshPlaylistView, a pending autoplay or refresh here starts the track
				// without checking the service state.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;
				}
				else if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its last value, and onStop still
			// unbinds because serviceBinding or serviceBound may remain set.
			serviceBound = false;
		}
	};
	/**
	 * True only when the service is playing this activity's playlist as judged by isSameAs.
	 * Receivers, the seek bar and the prev and next buttons all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
						&& playlist != null
						&& playlist.isSameAs(audioService.getPlaylist());
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// Besides storing the service, this switches its cache to "audio_cache.dat", starts a
			// merge of the per-activity cache file and launches a sync of cache states.
			audioCacheService = (AudioCacheService) ((LocalServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			AudioCacheService cacheService = audioCacheService;
			if ("audio_cache.dat".length() > 0) {
				// Four cases. With no cache loaded it switches with false. With a cache under no
				// name it switches with true. With a cache under another name it first registers
				// and saves that one, then switches with false. Already on "audio_cache.dat", it
				// does nothing.
				if (cacheService.cache != null) {
					if (!"audio_cache.dat".equals(cacheService.currentName)) {
						if (cacheService.currentName == null || cacheService.currentName.length() <= 0) {
							cacheService.switchCache("audio_cache.dat", true);
						}
						else {
							AudioCacheService.registerCacheMap(cacheService.currentName, cacheService.cache);
							cacheService.saveCache(cacheService.currentName);
							cacheService.switchCache("audio_cache.dat", false);
						}
					}
				}
				else {
					cacheService.switchCache("audio_cache.dat", false);
				}
			}

			// The per-activity cache file is merged into the active cache and deleted by
			// AudioCacheLoader, unless it was marked not found or is itself the current cache.
			if ("Audio225696_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio225696_cache.dat")
					&& !"Audio225696_cache.dat".equals(cacheService.currentName)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.torlelor.ThunderandLighting.extra.FILENAME", "Audio225696_cache.dat");
				intent.putExtra("com.torlelor.ThunderandLighting.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// A new task per connection, since an AsyncTask can execute only once.
			cacheStateTask = new CacheStateSyncTask();
			cacheStateTask.activity = Audio225696.this;
			cacheStateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			trackInfoTask = null;
		}
	};

	/**
	 * Set in the cache connection callback and cleared in onStop or on disconnect; onStart binds
	 * only while it is false.
	 */
	private boolean cacheServiceBound;// is the service bound?
	///////////////////////////////////////////////////////////////
	// End ServiceConnection
	///////////////////////////////////////////////////////////////

	// Hands the new playlist to the service, keeping the current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Compares the activity's playlist with the service's field by field. When they differ and
		// the new playlist is not the same list as the service's, it returns without touching the
		// service. Otherwise it keeps the service's current track selected in the new playlist,
		// copies the playback state and hands the playlist over.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureLoaded();
				Playlist current = playlist;
				boolean same = true;
				if (current != svcPlaylist) {
					if (current != null) {
						if (!EqualsUtil.areEqual(svcPlaylist.name, current.name)
								|| !EqualsUtil.areEqual(svcPlaylist.playlistId, current.playlistId)
								|| !EqualsUtil.areEqual(svcPlaylist.sourcePath, current.sourcePath)
								|| !EqualsUtil.areEqual(svcPlaylist.folder, current.folder)
								|| !EqualsUtil.areEqual(svcPlaylist.shuffleMode, current.shuffleMode)
								|| !EqualsUtil.areEqual(svcPlaylist.expandMode, current.expandMode)
								|| !EqualsUtil.areEqual(svcPlaylist.repeatMode, current.repeatMode)
								|| !EqualsUtil.areEqual(svcPlaylist.expandState, current.expandState)
								|| !EqualsUtil.areEqual(svcPlaylist.items, current.items)
								|| !EqualsUtil.areEqual(svcPlaylist.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					}
					else {
						same = false;
					}
				}
				if (!same) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the item the service
					// is playing. Otherwise the item is searched for in the new list, first by
					// equals and then by case-insensitive url. For example, a current item found
					// only by url at position 2 gives index 2.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							// Look for the same item first, then for the same url
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++) {
									if (currentItem.equals(newPlaylist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index left at -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Without a service playlist the new one is handed over directly, with no index
			// matching.
			audioService.setPlaylist(newPlaylist);
			audioService.pendingTrackIndex = 0;
		}
	}

	///////////////////////////////////////////////////////////////
	// Broadcast Receivers

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if ("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// was idle or playing the previous version of this list.
				boolean updatePlayer = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				// Modes from preferences override those in the loaded file, so the user's last
				// choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio225696_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved straight back with the current modes. The
					// expanded branch skips this because expandPlaylist already asked for a save
					// after expanding.
					savePlaylist();
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.pendingTrackIndex = 0;
					}

					updatePlayerUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTitleBlink();
						}
					}
				}
			}
			else if ("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
				expandPlaylist();
			}
			else if ("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
				boolean updatePlayer = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio225696_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updatePlayer) {
						audioService.setPlaylist(playlist);
						audioService.pendingTrackIndex = 0;
					}
				}
				stopRefreshSpinner();
			}
			else if ("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {

			}
			else if ("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.broadcast.ERROR".equals(actionString)) {
				// The status string must name a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name.
				String status = intent.getStringExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors playback broadcasts in the controls. Every broadcast is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.torlelor.ThunderandLighting.broadcast.STATE_CHANGED".equals(actionString)) {
				String stateString = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.STATE");
				intent.getIntExtra("com.torlelor.ThunderandLighting.extra.PLAYER_TYPE", 0);
				// Each state sets the play and pause buttons and the blinking. Stopped clears the
				// title unless it already shows no_track, and Preparing shows the service title
				// with the time at 0:00.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						resetSeekBar();

						updatePlayButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getTitle());
						}
						updatePlayButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// Rows are redrawn because a state change alters how the current track is shown.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.torlelor.ThunderandLighting.broadcast.TRACK_CHANGED".equals(actionString)) {
			}
			else if ("com.torlelor.ThunderandLighting.broadcast.POSITION_CHANGED".equals(actionString)) {
				if (seekBar != null) {
					// Position arrives in the same units as the seek bar maximum, which
					// updatePlayerUi sets from getDuration.
					int position = intent.getIntExtra("com.torlelor.ThunderandLighting.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatTime(position));
				}
			}
			else if ("com.torlelor.ThunderandLighting.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
				String text = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, any other text blanks the title unless
				// no_track is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTitleText(text);
			}
			else if ("com.torlelor.ThunderandLighting.broadcast.ERROR".equals(actionString)) {
				String message = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR from the ringtone service; both actions
	 * leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionString = intent.getAction();
			if ("com.torlelor.ThunderandLighting.SetRingtoneService.RINGTONE_SET".equals(actionString)) {

			}
			else if ("com.torlelor.ThunderandLighting.SetRingtoneService.ERROR".equals(actionString)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Polls the service once a second and reschedules itself only while playing, so it stops after
	 * a pause, after onStop nulls seekBar, or when the service is gone. A position of -1 shows
	 * 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Brings each playlist item's cache entry in line with the files on storage and with current
	 * playback, off the main thread. It reads the activity's fields directly through activity,
	 * which must be set before execute. Its Boolean result tells onPostExecute whether the rows
	 * need redrawing.
	 */
	final class CacheStateSyncTask extends AsyncTask {
		Audio225696 activity;

		// Perform background computation of any changes to cache state
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean fileUpdated = false;

			Playlist pl = activity.playlist;
			if (pl != null && activity.audioCacheService != null) {
				String status = Environment.getExternalStorageState();
				// Storage counts as readable when mounted read-write or read-only. When it is
				// neither, every existence check fails, so marked items are unmarked and
				// downloaded items drop back to NONE.
				boolean canRead = Environment.MEDIA_MOUNTED.equals(status)
								|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
				boolean onWifi = NetworkUtil.isOnWifi();

				int len;
				if (activity.audioService != null) {
					// Only when this playlist is the service's playlist is the service's current
					// item used as the track to highlight.
					boolean forCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					boolean forCurrentTrack = false;
					AudioItem compareItem = null;
					if (forCurrentPlaylist) {
						compareItem = activity.audioService.getCurrentItem();
					}
					else {
						compareItem = AudioItem.empty();
					}

					len = activity.playlist.size();
					for (int index = 0; index < len; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (compareItem != null && item.url != null && compareItem.url != null) {
								// Urls are normalized first, so two spellings of one address
								// compare equal regardless of case.
								forCurrentTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(compareItem.url));
							}
							else {
								forCurrentTrack = false;
							}

							// If we have a file...
							if (activity.audioCacheService.isDownloaded(url)) {
								// See if we have a cache item for it
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A marked item whose file has vanished is unmarked. A downloaded
								// but unmarked item is marked when its file exists and reset to
								// NONE when it does not, so it can be fetched again.
								if (cacheItem.isMarked) {
									// See if it's in the filesystem yet
									boolean fileExists = canRead && activity.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										//   Unmark it
										activity.audioCacheService.markFile(url, false);
										fileUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// See if it's in the filesystem yet
									boolean fileExists = canRead && activity.cacheFileExists(cacheItem.fileName);

									// If it's in the filesystem, mark it
									if (fileExists) {
										activity.audioCacheService.markFile(url, true);
									}
									// Otherwise, set the state so it can be retrieved later
									else {
										activity.audioCacheService.setFileStatus(url, CacheItem.State.NONE);
									}
									fileUpdated = true;
								}

								CacheItem.State state = cacheItem.state;
								// If it's queued and we're on WiFi, start it now
								if (onWifi && state == CacheItem.State.QUEUED) {
									if (item.isRemote() && !item.type.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								}
								// else if it says it's playing/streaming but it isn't, update the state
								else if (state == CacheItem.State.PLAYING
												|| state == CacheItem.State.STREAMING) {
									if (!forCurrentPlaylist || !forCurrentTrack) {
										// It's not the one - clear the state anyway
										activity.audioCacheService.setFileStatus(url, CacheItem.State.STOPPED);
										fileUpdated = true;
									}
								}
							}

							// Applies whether or not the file was downloaded: the current track
							// shows STREAMING or PLAYING while playing, and PAUSED while paused.
							if (forCurrentPlaylist && forCurrentTrack) {
								// It is the right playlist and item - show that it's playing/streaming/paused
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setFileStatus(url, CacheItem.State.STREAMING);
									}
									else {
										activity.audioCacheService.setFileStatus(url, CacheItem.State.PLAYING);
									}
									fileUpdated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setFileStatus(url, CacheItem.State.PAUSED);
									fileUpdated = true;
								}
							}
						}
					}

				}
				// No audio service: only check the cached files
				else {
					len = activity.playlist.size();
					for (int index = 0; index < len; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							// See if we have a file for it
							if (activity.audioCacheService.isDownloaded(url)) {
								// If we have a cache item for it, make sure we know if it still exists
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.isMarked) {
									boolean fileExists = canRead && activity.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										//   If not, unmark it
										activity.audioCacheService.markFile(url, false);
										fileUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = canRead && activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.markFile(url, true);
									}
									else {
										activity.audioCacheService.setFileStatus(url, CacheItem.State.NONE);
									}
									fileUpdated = true;
								}
							}
						}
					}
				}
			}

			return fileUpdated;// will be delivered to onPostExecute()
		}

		// Called before cancelled task is stopped
		@Override
		protected final void onCancelled() {
		}

		// Called when work is finished
		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, so the adapter can be touched here; nothing
			// is redrawn after a cancel or when no state changed.
			Boolean fileUpdated = (Boolean) result;
			if (!isCancelled() && fileUpdated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}// end CacheStateSyncTask

	///////////////////////////////////////////////////////////////
	// End Broadcast Receivers
	///////////////////////////////////////////////////////////////

	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// checks the full path that the service builds for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	///////////////////////////////////////////////////////////////
	// OnTrackSelectedListener
	///////////////////////////////////////////////////////////////
	@Override
	public final void onTrackSelected(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		audioEventName();
		getActivityTitleForAnalytics();
	}
	///////////////////////////////////////////////////////////////
	// End OnTrackSelectedListener
	///////////////////////////////////////////////////////////////

	private void playTrack(int position) {
		// Moves this playlist to the position, then hands it to the service and starts the play
		// action for that index. Nothing is sent without an adapter item and a bound service.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.pendingTrackIndex = 0;
			audioService.setAutoplay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlelor.ThunderandLighting.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces the next setTitleText to find the title view again.
			titleView = null;

			// A service that is not bound is bound again with the same play intent; otherwise the
			// controls refresh at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE, read back by
		// loadRepeatMode and loadShuffleMode.
		return getSharedPreferences("com.torlelor.ThunderandLighting.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, this playlist and the indicator, then stores its constant
	 * name. commit writes synchronously. A null or empty toastMessage shows no toast, which the
	 * menu paths rely on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Apply new setting to service, playlist, and ui
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		// Save new setting
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast indicating new setting
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the mode to this playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist, then to the indicator, and stores the mode's name in preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Apply new setting to service, playlist, and ui
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				Playlist current = playlist;
				// The service reuses this playlist's order when the lengths match or the service
				// has no items. For example, a 10-entry order with a 10-item service list is
				// copied, while a 12-item service list is reshuffled on its own.
				if (current != null
								&& current != null
								&& current.shuffleOrder != null
								&& (svcPlaylist.items == null
								|| svcPlaylist.items.size() == 0
								|| current.shuffleOrder.size() == svcPlaylist.items.size())) {
					// Reuse our shuffle order when it fits the service playlist
					svcPlaylist.shuffleOrder = new ArrayList<Integer>(current.shuffleOrder);
				}
				else {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		// Save new setting
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast indicating new setting
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Preferences come first. loadRepeatMode falls back to OFF when nothing is stored, so the
	 * playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			// A stored name matching no RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return mode;
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return mode;
	}

	private void restoreScrollPosition() {
		// Reads listIndex from this activity's own preferences, defaulting to the first row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, or 0 when none is fully visible. The
			// playlist's playback state name and current index are stored beside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////
	// Options Menu
	///////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is either forced onto the action bar or removed. The refresh item is kept
		// only when a saved playlist exists, and a spinner requested earlier starts now that the
		// item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		SubMenu subMenu;

		// Find the shuffle mode submenu
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// What is the current shuffle mode?
				Playlist.ShuffleMode mode = getShuffleMode();
				// Which menu item corresponds to that mode?
				int menuId = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				// Find that menu item
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					// Mark it as checked
					menuItem.setChecked(true);
				}
			}
		}

		// Find the repeat mode submenu
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// What is the current repeat mode?
				Playlist.RepeatMode mode = getRepeatMode();
				// Which menu item corresponds to that mode?
				int menuId;
				switch (mode) {
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				// Find that menu item
				menuItem = subMenu.findItem(menuId);
				if (menuItem != null) {
					// Mark it as checked
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Items handled here return true. Unknown items, the shuffle entries and repeat entries
		// chosen without a playlist fall through to the superclass.
		boolean consumed = true;
        switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.refresh: {
				// The scroll row is saved before expanding, so the reloaded list reopens at the
				// same place.
				saveScrollPosition();
				expandPlaylist();

				audioEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				// Include the current track title and url
				String text = "";
				// With a track in the service, the text is the listening_to string for its title,
				// unless that title is no_track, followed by a space and the item url. For
				// example, title T and url U give listening_to(T), a space, then U.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTitle();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item.url;
					}
				}
				// Include the current playlist item
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = getListeningText(playlist.getCurrentItem());
				}
				// Fall back to the activity name
				if (text.length() == 0) {
					// When nothing produced text, the activity's name is shared instead.
					text = getString(R.string.listening_to, ActivityNames.nameFor(this, activityClassIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Submenu
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;// Allow default handling to execute this item
				break;
			}
			// Submenu
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;// Allow default handling to execute this item
				break;
			}
			// Submenu
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					consumed = false;
				}
				break;
			}
			// Submenu
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					consumed = false;
				}
				break;
			}
			// Submenu
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					consumed = false;
				}
				break;
			}
			default: {
				consumed = false;
				break;
			}
		}
		return consumed ? true : super.onOptionsItemSelected(menuItem);
    }

	///////////////////////////////////////////////////////////////
	// Context Menu (From Long Click)
	///////////////////////////////////////////////////////////////

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
		// Each entry's item id is the track index and its group id is the action, which
		// onContextItemSelected decodes. An invalid index builds no menu.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(Audio225696.GROUP_ITEM_DETAILS, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs a phone radio; hasTelephony assumes one when no
		// TelephonyManager exists.
		if (ringtoneAllowed && hasTelephony()) {
			contextMenu.add(Audio225696.GROUP_SET_SOUND_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(Audio225696.GROUP_SET_SOUND_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(Audio225696.GROUP_SET_SOUND_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(Audio225696.GROUP_SHARE_FILE, trackIndex, 0, R.string.audio_context_menu_share);
		}
		// Downloads are offered for remote tracks that are not live, by their state in the bound cache.
		if (item != null && item.isRemote() && !item.type.isLive()) {
			AudioCacheMap cache = audioCacheService != null ? audioCacheService.cache : null;
			CacheItem.State state = cache != null ? cache.getState(item.url) : CacheItem.State.NONE;
			// A queued or downloading file offers cancel, a cached file offers delete, and any
			// other state offers download or download and play.
			if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				contextMenu.add(Audio225696.GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			}
			else if (cache != null && cache.isFileCached(item.url)) {
				contextMenu.add(Audio225696.GROUP_DELETE_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_delete_download);
			}
			else {
				contextMenu.add(Audio225696.GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				contextMenu.add(Audio225696.GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
			}
		}
		// Play and pause, stop and restart are offered only for the service's current item in this
		// playlist; every other row offers play now.
		if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex)) {
			contextMenu.add(Audio225696.GROUP_PLAY_PAUSE, trackIndex, 0, R.string.audio_context_menu_play_pause);
			contextMenu.add(Audio225696.GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
			contextMenu.add(Audio225696.GROUP_PLAY_FROM_START, trackIndex, 0, R.string.audio_context_menu_play_from_start);
		}
		else {
			contextMenu.add(Audio225696.GROUP_PLAY_NOW, trackIndex, 0, R.string.audio_context_menu_play_now);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track index. -1 cannot be a track, so those items go to the
		// superclass.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();
		switch (group) {
			case Audio225696.GROUP_ITEM_DETAILS:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Only records the item and opens the progress dialog; onPrepareDialog for
						// that dialog starts the fetch.
						pendingItem = item;
						showDialog(Audio225696.DIALOG_FETCHING_TRACK_INFO);
					}
				}
				break;
			case Audio225696.GROUP_SET_SOUND_NOTIFICATION:
				if (notificationAllowed) {
					// Setting a system sound needs the write settings grant first and then storage
					// permission. Without write settings, the settings flow runs and resumes the
					// storage step in onActivityResult.
					if (canWriteSettings()) {
						requestSoundPermission(Audio225696.GROUP_SET_SOUND_NOTIFICATION, trackIndex);
					}
					else {
						requestWriteSettingsPermission(Audio225696.GROUP_SET_SOUND_NOTIFICATION, trackIndex);
					}
				}
				break;
			case Audio225696.GROUP_SET_SOUND_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(Audio225696.GROUP_SET_SOUND_RINGTONE, trackIndex);
					}
					else {
						requestWriteSettingsPermission(Audio225696.GROUP_SET_SOUND_RINGTONE, trackIndex);
					}
				}
				break;
			case Audio225696.GROUP_SET_SOUND_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSoundPermission(Audio225696.GROUP_SET_SOUND_ALARM, trackIndex);
					}
					else {
						requestWriteSettingsPermission(Audio225696.GROUP_SET_SOUND_ALARM, trackIndex);
					}
				}
				break;
			case Audio225696.GROUP_SHARE_FILE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String text = getListeningText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActivityNames.nameFor(this, activityClassIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case Audio225696.GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && !item.type.isLive()) {
						// The play intent travels inside a PendingIntent, so the cache service can
						// start playback once the download completes. Each PendingIntent gets its
						// own request code from PendingIntentIds.next(), which keeps them from
						// matching an existing PendingIntent for the same component.
						int requestCode = PendingIntentIds.next();
						Playlist current = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.torlelor.ThunderandLighting.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.torlelor.ThunderandLighting.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.torlelor.ThunderandLighting.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("com.torlelor.ThunderandLighting.extra.PLAYLIST_ID", current.playlistId);
						}
						playIntent.putExtra("com.torlelor.ThunderandLighting.extra.PLAYLIST_MANAGER_PREFIX",
								Audio225696_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.torlelor.ThunderandLighting.extra.TITLE", title);
						}
						// A PendingIntent for reloading this playlist goes along, so the service
						// can restore the list when it plays.
						Intent loadIntent = Audio225696_PlaylistManager.createLoadIntent(this, "Audio225696_playlist.json");
						playIntent.putExtra("com.torlelor.ThunderandLighting.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, PendingIntentIds.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service queues the download directly; otherwise a
							// DOWNLOAD action with the autoplay intent starts the cache service.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item.url, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent("com.torlelor.ThunderandLighting.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", item.url);
								intent.putExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY", true);
								intent.putExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							audioEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case Audio225696.GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url);
						}
						else {
							Intent intent = new Intent("com.torlelor.ThunderandLighting.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", item.url);
							intent.putExtra("com.torlelor.ThunderandLighting.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case Audio225696.GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						AudioCacheService service = audioCacheService;
						String url = item.url;
						// A cancel is sent only while the url is queued or downloading. The
						// downloader receives the url, the current time and the active cache name.
						if (service.cache != null && url != null && url.length() > 0) {
							CacheItem.State state = service.cache.getState(url);
							if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
								Intent intent = new Intent("com.torlelor.ThunderandLighting.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", url);
								intent.putExtra("com.torlelor.ThunderandLighting.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.torlelor.ThunderandLighting.extra.AUDIO_CACHE_FILENAME", service.currentName);
								service.startService(intent);
							}
						}
					}
				}
				break;
			case Audio225696.GROUP_PLAY_NOW:
				playTrack(trackIndex);

				audioEventName();
				getActivityTitleForAnalytics();
				break;
			case Audio225696.GROUP_PLAY_LATER:
				playTrack(trackIndex);

				audioEventName();
				getActivityTitleForAnalytics();
				break;
			case Audio225696.GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item.url);
						}
						else {
							Intent intent = new Intent("com.torlelor.ThunderandLighting.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", item.url);
							startService(intent);
						}
					}
				}
				break;
			case Audio225696.GROUP_PLAY_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex);
					if (isCurrentItem) {
						// Pause and stop act only on the service's current item of this playlist.
						// Any other row does nothing.
						audioService.pendingTrackIndex = 0;
						audioService.setAutoplay(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case Audio225696.GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex);
					if (isCurrentItem) {
						audioService.pendingTrackIndex = 0;
						audioService.setAutoplay(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case Audio225696.GROUP_PLAY_FROM_START:
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(trackIndex);
					if (isCurrentItem) {
						audioService.pendingTrackIndex = 0;
						audioService.setAutoplay(false);
						// For the current item the service seeks to 0. For any item the stored
						// progress in the cache is reset, and the rows are redrawn when something
						// changed.
						audioService.seekTo(0);

						if (audioCacheService != null) {
							String url = playlist.getUrlAt(trackIndex);
							audioCacheService.setFileProgress(url, 0);
						}
					}
					else {
						if (audioCacheService != null) {
							String url = playlist.getUrlAt(trackIndex);
							audioCacheService.setFileProgress(url, 0);
						}
					}
					if (isCurrentItem || audioCacheService != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Group ids for context menu actions; they must stay distinct. The three sound groups (1 to 3)
	 * also serve as permission request codes in onRequestPermissionsResult.
	 */
	final static int GROUP_ITEM_DETAILS = 6;
	final static int GROUP_SET_SOUND_RINGTONE = 1;
	final static int GROUP_SET_SOUND_NOTIFICATION = 2;
	final static int GROUP_SET_SOUND_ALARM = 3;
	final static int GROUP_SHARE_FILE = 4;

	final static int GROUP_DOWNLOAD_AND_PLAY = 11;
	final static int GROUP_DOWNLOAD = 12;
	final static int GROUP_CANCEL_DOWNLOAD = 13;
	final static int GROUP_PLAY_NOW = 14;
	final static int GROUP_PLAY_LATER = 15;
	final static int GROUP_PLAY_PAUSE = 16;
	final static int GROUP_STOP = 17;
	final static int GROUP_PLAY_FROM_START = 18;
	final static int GROUP_DELETE_DOWNLOAD = 19;
	/**
	 * Ids for showDialog, handled in onCreateDialog and onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_FETCHING_TRACK_INFO = 3;
	/**
	 * Request code for the write settings screen, checked in onActivityResult.
	 */
	final static int REQUEST_WRITE_SETTINGS = 50;
	///////////////////////////////////////////////////////////////
	// Permissions
	///////////////////////////////////////////////////////////////

	private void requestSoundPermission(int type, int trackIndex) {
		// Stores the pending type and track, then sets the sound at once if storage permission is
		// granted. Otherwise it asks, with a rationale dialog first when Android suggests one,
		// using the type as request code so onRequestPermissionsResult knows the sound kind.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// Negative, dismissal and any other button clear the
										// pending request; only positive goes on to the system
										// permission prompt.
										switch (which) {
											case DialogInterface.BUTTON_NEGATIVE:
												pendingPermissionType = -1;
												pendingPermissionTrack = -1;
												break;
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Audio225696.this, new
																				String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionType);
												break;
											default:
												pendingPermissionType = -1;
												pendingPermissionTrack = -1;
										}
									}
								},
								new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
									}
								});
				return;
			}
			// Ask for the permission directly
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// A type outside the three sound groups sets nothing, but the pending fields are cleared
		// either way.
		switch (type) {
			case GROUP_SET_SOUND_RINGTONE:
				setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_SET_SOUND_NOTIFICATION:
				setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_SET_SOUND_ALARM:
				setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {

		// The request code is the sound type stored by requestSoundPermission. A grant applies the
		// sound to pendingPermissionTrack; other codes go to the superclass. Pending fields are
		// cleared in every case.
		int permissionType = requestCode;
		switch (permissionType) {
			case Audio225696.GROUP_SET_SOUND_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case Audio225696.GROUP_SET_SOUND_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case Audio225696.GROUP_SET_SOUND_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(permissionType, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Records the pending request and asks the user to open the system write settings screen
		// for this package; onActivityResult continues when that screen closes.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:com.torlelor.ThunderandLighting"));
										startActivityForResult(intent,
														Audio225696.REQUEST_WRITE_SETTINGS);
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
	}
	// Called after the Android settings dialog has been closed
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// When the grant is now in place and both pending values are set, the flow moves on to the
		// storage permission step; a refusal clears the request.
		if (requestCode == Audio225696.REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime grant exists, so writing settings is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	///////////////////////////////////////////////////////////////
	// End Permissions
	///////////////////////////////////////////////////////////////


//	Track Info
//	///////////////////////

	private static final String ARG_LAST_URL = "LastBad7Html";
	private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ARG_PENDING_ITEM = "GettingTrackInfo";
	private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String ARG_STATUS_TEXT = "StatusText";
	//
	private static final String ARG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Intent extras read in onCreate from the launching intent.
	 */
	private static final String ARG_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private static final String ARG_FROM_NOTIFICATION = "fromNotification";

	private boolean isNewUrl(String url) {
		// A null url never counts as new, so such a live item shows its title without a fetch.
		return url != null && !url.equals(lastUrl);
	}

	private boolean hasTelephony() {
		// With no TelephonyManager the device is assumed able to take calls; otherwise any phone
		// type except NONE counts.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ? true : telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	void showTrackInfo(final AudioItem item, final TrackData trackData) {
		// Callback target for the info tasks. It clears the task and pending item at once, then
		// builds the dialog fields and shows the dialog on the handler's thread.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(Audio225696.DIALOG_FETCHING_TRACK_INFO);

					// TrackData.empty() is compared by identity. Empty data gives a title-only
					// dialog with no stream section.
					if (trackData != null && trackData != TrackData.empty()) {
						String lineEnd = System.getProperty("line.separator");

						if (trackData.getNowPlaying().length() > 0) {
							// Now-playing text follows the title after a blank line; title Radio
							// with now playing Song gives "Radio", two line separators, "Song".
							trackInfoTitle = item.title + lineEnd + lineEnd + trackData.getNowPlaying();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Build list of track attributes
						trackInfoShoutcast = getString(trackData.onlineFlag != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) + lineEnd +
										getString(R.string.metadata_current_listeners,
														trackData.currentListeners,
														trackData.uniqueListeners
														) + lineEnd +
										getString(R.string.metadata_peak_listeners,
														trackData.peakListeners) + lineEnd +
										getString(R.string.metadata_max_listeners,
														trackData.maxListeners) + lineEnd +
										getString(R.string.metadata_bitrate,
														trackData.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Remember that the dialog is showing
					showingTrackInfo = true;

					// Display the dialog
					showDialog(Audio225696.DIALOG_TRACK_INFO);

					isNewUrl(item.url);
				}
			});
		}
	}

	// A new track info dialog starts at the top.
	void refreshTrackInfo() {
		trackInfoScrollY = 0;
	}

	// The screen stays on while the track info shows.
	void startWakeLock() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	void endWakeLock() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case Audio225696.DIALOG_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this)).
								setTitle(R.string.track_info_dialog_title).
								setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
										endWakeLock();
									}
								}).
								setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
										endWakeLock();
									}
								}).
								create();
			}// end DIALOG_TRACK_INFO
			break;
			case Audio225696.DIALOG_FETCHING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(Audio225696.DIALOG_FETCHING_TRACK_INFO);
						}
					}
				});
			}// end DIALOG_FETCHING_TRACK_INFO
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}// end default
			break;
		}
		return dialog;
	}
	//
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every show. The track info fields are applied section by section, each
		// heading, divider and text hidden when its value is empty, and a fetching dialog starts
		// the right info task for pendingItem.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case Audio225696.DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll offset is applied in a posted runnable, after the text
							// has been laid out and the view can scroll that far.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case Audio225696.DIALOG_FETCHING_TRACK_INFO:
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried only when their url differs from lastUrl; a repeat
					// request shows the title with empty data.
					if (item.type.isLive()) {
						if (isNewUrl(item.url)) {
							pendingItem = item;
							AudioLoadListener callback = new AudioLoadListener(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{item.url});
						}
						else {
							TrackData data = TrackData.empty();
							showTrackInfo(item, data);
						}
					}
					else {
						pendingItem = item;
						TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try {
								String url = item.url;
								// Asset items are opened under the playlist's folder when one is
								// set; folder "audio" and url "a.mp3" open "audio/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									url = folder + "/" + url;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							}
							catch (IOException e) {
								// An asset that cannot be opened clears the fetch state and posts
								// ResetTrackRunnable instead of a task.
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new ResetTrackRunnable(this, item));
								}
							}
						}
						else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							currentTask = task;
							task.execute(new String[]{item.url});
						}
					}
				}
				else {
					// A fetching dialog with no pending item, as after recreation with no item
					// saved, posts TrackInfoErrorRunnable.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}
	//
	// end Track Info

	private void setSystemSound(int trackIndex, int type) {
		// Needs writable external storage, a valid index, a non-live track and, for ringtones,
		// telephony. Each failed check shows its own toast. The work is done by
		// SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get the track that was selected
		AudioItem info = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				info = playlist.getItem(trackIndex);
			}

			if (info != null) {
				if (!info.type.isLive()) {
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torlelor.ThunderandLighting.SetRingtoneService.AUDIO_ITEM", info);
						intent.putExtra("com.torlelor.ThunderandLighting.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torlelor.ThunderandLighting.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isStorageMounted() {
		// Read-only storage counts as not mounted, since setting a sound needs to write.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		}
		return false;
	}

	/**
	 * Builds the title, then any of artist, album and year in parentheses separated by commas,
	 * then the url, and wraps it in listening_to. For example, title T, artist A, year Y and url U
	 * give "T (A, Y) U". Without a title only the url is used.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " ";
					text += "(";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					if (item.hasUrl()) {
						text += item.url;
					}
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	///////////////////////
	// End Actions
	///////////////////////

	///////////////////////////////////////////////////////////////
	// OnClickListener
	///////////////////////////////////////////////////////////////
	@Override
	public void onClick(View view) {
		// Dispatches on the clicked view's id. Play hands this playlist to the service first, and
		// prev and next act locally when the service is not playing this list.
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.pendingTrackIndex = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Playback resumes at this playlist's current index, or at 0 when there is no
				// playlist.
				intent.putExtra("com.torlelor.ThunderandLighting.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torlelor.ThunderandLighting.extra.PLAYER_TYPE", 0);
				startService(intent);

				audioEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Only the highlighted index moves; nothing plays until play is pressed.
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode prevMode = getShuffleMode();

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (prevMode == Playlist.ShuffleMode.SEQUENTIAL) {
				String toastMessage = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
			}
			else {
				String toastMessage = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode prevMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (prevMode) {
				case OFF: {
					String toastMessage = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
					break;
				}
				case ONE_TRACK: {
					String toastMessage = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
					break;
				}
				case ALL_TRACKS: {
					String toastMessage = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
					break;
				}
				default:
					break;
			}
		}
	}
	///////////////////////////////////////////////////////////////
	// End OnClickListener
	///////////////////////////////////////////////////////////////

	private void startRefreshSpinner() {
		// Swaps the refresh item's action view for the progress layout; without the item, the
		// request waits in startProgressWhenReady.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;// Start spinner when menu item is available
		}
	}

	private void stopRefreshSpinner() {
		// The deferred request is cleared even when the item is missing, so a later menu build
		// does not start a spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call. When the service is absent or playing another list, the
	 * controls are disabled and reset to no_track. Otherwise they show the service's duration,
	 * position and title and start progressUpdater while playing.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				// The service title replaces the shown text only when no title view is cached, no
				// text was set, or no_track is shown, so newer broadcast text is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTitleText(audioService.getTitle());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormat.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.formatTime(duration));
				}
				else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only user drags move playback, and only while this list is playing; programmatic
			// progress updates are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				//
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (!fromUser) return;
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.formatTime(progress));
					}
				}
				//
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager accepts the saved file only if it is younger than maxAge milliseconds and
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.action.LOAD", null,
						this, Audio225696_PlaylistManager.class);
		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.FILENAME", "Audio225696_playlist.json");
		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.action.SAVE", null,
						this, Audio225696_PlaylistManager.class);
		intent.putExtra("com.torlelor.ThunderandLighting.PlaylistManager.extra.FILENAME", "Audio225696_playlist.json");
		// The manager saves whatever is its current playlist, so it is set before the service
		// starts.
		Audio225696_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button shows only while playing this activity's playlist; the play button
		// shows in every other case, so exactly one of them is visible.
		boolean isPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * An active shuffle is tinted with toolbarColor; SEQUENTIAL and any unlisted mode restore the
	 * plain icon in accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		Resources resources;
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				default:
				case SEQUENTIAL:
					resources = getResources();
					button.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		Resources resources;
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF and unlisted modes use the repeat icon in accentColor, ALL_TRACKS the same icon
			// in toolbarColor, and ONE_TRACK the repeat-one icon in toolbarColor. In ALL_TRACKS
			// the second setColorFilter replaces the first.
			switch (mode) {
				default:
				case OFF:
					resources = getResources();
					view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					resources = getResources();
					view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					resources = getResources();
					view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Reusing one Toast means a quick run of mode changes shows the latest text rather than a
		// stack of toasts.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		// Views are found lazily and cached; totalTimeView and currentTimeView are never reset,
		// unlike titleView.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTitleText(String title) {
		// statusText is updated even when no title view exists, so later comparisons and the saved
		// state still see the text.
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startTitleBlink() {
		// The first tick is posted only when the timer is not running, so repeated paused events
		// do not start extra ticks.
		if (titleBlinker != null) {
			BlinkTimer blinker = titleBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.tick, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopTitleBlink() {
		// After stopping, the time view is forced visible so a stop during a hidden tick does not
		// leave it blank; nothing is done while the view has not been found.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

}

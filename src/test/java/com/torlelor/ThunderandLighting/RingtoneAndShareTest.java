/*
 * Robolectric tests of the screen's context and options menus for setting a track as ringtone,
 * notification or alarm sound, and for sharing what is being played. Setup marks storage as
 * mounted, records the set-ringtone service's RINGTONE_SET and ERROR broadcasts, binds the
 * screen's services and has the content resolver record media store rows. open builds the activity
 * and lays out its list until the wanted number of rows appears. offered finds an item of a given
 * group on a row's long-press menu, and pick selects that item and delivers the work. assertSet
 * checks the copied file, its media store row and the default sound; the other tests walk through
 * the settings and storage permission steps, refusals, remote fetches and share text.
 */
package com.torlelor.ThunderandLighting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private static final String SET = "com.torlelor.ThunderandLighting.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.torlelor.ThunderandLighting.SetRingtoneService.ERROR";
	/**
	 * BELL is a remote item with artist, album and year, which the shared text shows in
	 * parentheses; its host and port are replaced when a live server is needed.
	 */
	private static final String BELL = "{\"url\":\"http://127.0.0.1:1/bell.wav\",\"title\":\"Bell\",\"type\":\"REMOTE\",\"artist\":\"Band\",\"album\":\"Album\",\"year\":\"1999\"}";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<String> answers = new ArrayList<>();
	private Audio225696 activity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		host.bindScreenServices();
		// Robolectric's media store keeps the rules of Android 10 and later (no file paths): the
		// resolver records the rows instead, as the app's Android 9 media store takes them.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
	}

	// The playlist file the screen loads at start instead of the resource tracks.
	private void savedPlaylist(String... items) throws Exception {
		// The timestamp is the current time, so the file counts as fresh, and each item is joined
		// in as a raw JSON object.
		String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio225696/playlist_0\",\"folder\":"
				+ "\"Audio225696/playlist_0\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"expandMode\":\"AUTOMATIC\","
				+ "\"expandState\":\"EXPANDED\",\"items\":[" + String.join(",", items) + "]}";
		Files.write(app.getFileStreamPath(Playlist.SAVED_FILENAME).toPath(), json.getBytes("UTF-8"));
	}

	private void open(int rows) throws Exception {
		activity = Robolectric.buildActivity(Audio225696.class).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Rows exist only after measure and layout, so each poll lays the list out at 480 by 800
		// before counting its children.
		host.waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			return list.getChildCount() == rows;
		});
	}

	private void allowSettings(boolean allowed) {
		// Sets the write-settings app-op for this app's uid and package; MODE_ERRORED makes the
		// right refused.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void phone(int type) {
		// Changes the phone type that the screen's telephony manager reports; PHONE_TYPE_NONE
		// means the device is not a phone.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
	}

	// What a long press on the track's row offers.
	private MenuItem offered(int group, int track) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(track).createContextMenu(menu);
		// Returns the first item of the group, or null when the row's menu does not offer it.
		for (int n = 0; n < menu.size(); n++) {
			if (menu.getItem(n).getGroupId() == group) {
				return menu.getItem(n);
			}
		}
		return null;
	}

	private void pick(MenuItem item) throws Exception {
		activity.onContextItemSelected(item);
		host.deliver();
	}

	private AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks the button on the newest dialog and idles the looper so the click handler runs
		// before the test goes on.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// The track lies in the type's shared folder, has a media store row with the type's flag
	// alone, and is the default sound of the type.
	private void assertSet(int type, String folder, String name, long length) {
		// The newest reply must be RINGTONE_SET, and the copied file in the public folder must
		// have the expected length.
		assertEquals(SET, answers.get(answers.size() - 1));
		File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
		assertEquals(length, file.length());
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
		List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(app.getContentResolver()).getDeleteStatements();
		// The last delete was selected by the file's path, and the last insert stores that path
		// with only the flag of the wanted sound type set.
		assertArrayEquals(new String[]{file.getPath()}, deletes.get(deletes.size() - 1).getSelectionArgs());
		assertEquals(file.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
		// The default sound is expected to point at the row whose id equals the insert count;
		// after the third set, the alarm points at .../3.
		assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + inserts.size()),
				RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	private long assetLength(int track) throws Exception {
		String name = app.getResources().getStringArray(R.array.Audio225696_track_files)[track];
		try (InputStream in = app.getAssets().open("Audio225696/playlist_0/" + name)) {
			// available() is taken as the asset's full length, which the copied file must match.
			return in.available();
		}
	}

	private String file(int track) {
		return app.getResources().getStringArray(R.array.Audio225696_track_files)[track];
	}

	@Test
	public void setsRingtoneNotificationAndAlarmSoundFromTheContextMenu() throws Exception {
		// With storage granted, the first three tracks are set as ringtone, notification and alarm
		// sound in turn.
		shadowOf(app).grantPermissions(STORAGE);
		open(4);
		pick(offered(Audio225696.GROUP_SET_SOUND_RINGTONE, 0));
		assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, file(0), assetLength(0));
		pick(offered(Audio225696.GROUP_SET_SOUND_NOTIFICATION, 1));
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, file(1), assetLength(1));
		pick(offered(Audio225696.GROUP_SET_SOUND_ALARM, 2));
		assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, file(2), assetLength(2));

		// A ringtone is offered only on a phone.
		phone(TelephonyManager.PHONE_TYPE_NONE);
		// Without telephony the ringtone item is missing while the alarm item stays.
		assertNull(offered(Audio225696.GROUP_SET_SOUND_RINGTONE, 0));
		assertNotNull(offered(Audio225696.GROUP_SET_SOUND_ALARM, 0));
	}

	@Test
	public void asksForTheSettingsRightThenStorageThenSetsTheSound() throws Exception {
		// Without the settings right, the pick first shows the explaining dialog. Agreeing opens
		// the manage-write-settings screen for this package.
		allowSettings(false);
		open(4);
		pick(offered(Audio225696.GROUP_SET_SOUND_NOTIFICATION, 1));
		assertEquals(app.getString(R.string.write_settings_permission_request), message());
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.torlelor.ThunderandLighting", settings.intent.getDataString());

		allowSettings(true);
		// The settings screen answers cancelled, but the right is now allowed, so the flow goes on
		// to request storage; nothing has been set yet.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
		assertTrue(answers.isEmpty());

		shadowOf(app).grantPermissions(STORAGE);
		// Granting storage finishes the pending pick and sets track 1 as the notification sound.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		host.deliver();
		assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, file(1), assetLength(1));
	}

	// A late answer from the settings screen finds nothing left to go on with.
	private void assertNothingPending() throws Exception {
		// A late settings result must not bring a new dialog, a new permission request or any
		// broadcast; any of these would mean a step was still pending.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		allowSettings(true);
		shadowOf(activity).callOnActivityResult(Audio225696.REQUEST_WRITE_SETTINGS, Activity.RESULT_OK, null);
		host.deliver();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		assertTrue(answers.isEmpty());
	}

	@Test
	public void refusingOrCancellingAtAnyStepLeavesNothingPending() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		open(4);
		MenuItem alarm = offered(Audio225696.GROUP_SET_SOUND_ALARM, 2);
		// The alarm item is found once and reused. The right is refused again before each attempt
		// because assertNothingPending allows it.
		allowSettings(false);
		pick(alarm);
		// The first way out is cancelling the settings dialog; the next are its negative button
		// and returning from settings without the right.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertNothingPending();
		allowSettings(false);
		pick(alarm);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNothingPending();
		// Back from the settings screen without the right.
		allowSettings(false);
		pick(alarm);
		click(DialogInterface.BUTTON_POSITIVE);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNothingPending();

		// Storage asked for after its explaining dialog: cancelled, then refused.
		shadowOf(app).denyPermissions(STORAGE);
		// With the rationale flag on, storage gets its own explaining dialog first. The negative
		// button drops the pick, and the positive one requests storage with the group id as
		// request code, which a denial then ends.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		pick(alarm);
		assertEquals(app.getString(R.string.file_save_permission_request), message());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertNothingPending();
		pick(alarm);
		click(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Audio225696.GROUP_SET_SOUND_ALARM, request.requestCode);
		assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertNothingPending();
	}

	@Test
	public void refusesWithoutStorageForALiveStreamAndARingtoneWithoutTelephony() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		savedPlaylist("{\"url\":\"thunder_crack.wav\",\"title\":\"Crack\",\"type\":\"ASSET\"}",
				"{\"url\":\"http://127.0.0.1:1/live\",\"title\":\"Radio\",\"type\":\"LIVE\"}");
		open(2);
		// Read-only storage refuses the copy with a toast naming the missing external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		pick(offered(Audio225696.GROUP_SET_SOUND_NOTIFICATION, 0));
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A live stream can't become a sound, whatever the storage state.
		pick(offered(Audio225696.GROUP_SET_SOUND_ALARM, 1));
		assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		MenuItem ringtone = offered(Audio225696.GROUP_SET_SOUND_RINGTONE, 0);
		// The ringtone item was taken while the device was still a phone; picking it after the
		// change answers with the Wi-Fi text. None of these refusals sends a broadcast.
		phone(TelephonyManager.PHONE_TYPE_NONE);
		pick(ringtone);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertTrue(answers.isEmpty());
	}

	@Test
	public void setsARemoteTrackAndAnswersErrorWhenTheFetchFails() throws Exception {
		byte[] bell = new byte[3000];
		// A local HTTP server on a free port serves 3000 bytes as bell.wav and answers 404 with an
		// empty body for any other path.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/bell.wav");
			exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? bell.length : -1);
			exchange.getResponseBody().write(found ? bell : new byte[0]);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			shadowOf(app).grantPermissions(STORAGE);
			// The bell item is pointed at the server; the second track names a path that gets a
			// 404.
			savedPlaylist(BELL.replace("http://127.0.0.1:1", base),
					"{\"url\":\"" + base + "/gone.wav\",\"title\":\"Gone\",\"type\":\"REMOTE\"}");
			open(2);
			pick(offered(Audio225696.GROUP_SET_SOUND_NOTIFICATION, 0));
			assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "bell.wav", bell.length);
			Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);

			// The failed fetch answers ERROR after the earlier RINGTONE_SET and leaves the
			// notification sound on the bell's row.
			pick(offered(Audio225696.GROUP_SET_SOUND_NOTIFICATION, 1));
			assertEquals(Arrays.asList(SET, ERROR), answers);
			assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		}
		finally {
			// Stopping with a delay of 0 frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	private String shared() {
		// Takes the next started activity, which must be a plain-text send, and returns its text.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesTheListeningTextOfATrackFromTheContextMenu() throws Exception {
		savedPlaylist(BELL);
		open(1);
		pick(offered(Audio225696.GROUP_SHARE_FILE, 0));
		// The shared text is "Listening to", the title, then artist, album and year in
		// parentheses, then the URL.
		assertEquals("Listening to Bell (Band, Album, 1999) http://127.0.0.1:1/bell.wav", shared());
	}

	@Test
	public void sharesTheServiceTrackElseThePlaylistItemElseTheScreenName() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		savedPlaylist(BELL);
		open(1);
		// RoboMenu can't inflate the menu's submenus.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem share = menu.findItem(R.id.share);
		activity.onOptionsItemSelected(share);
		// With nothing played yet, sharing falls back to the screen's name.
		assertEquals("Listening to Thunder Sounds", shared());

		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.deliver();
		AudioService service = host.service(AudioService.class);
		assertTrue(service.hasTrack());
		activity.onOptionsItemSelected(share);
		assertEquals("Listening to Bell http://127.0.0.1:1/bell.wav", shared());

		// After stop the service has no track, so the playlist item's text is shared, including
		// artist, album and year.
		app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
		host.deliver();
		activity.onOptionsItemSelected(share);
		assertEquals("Listening to Bell (Band, Album, 1999) http://127.0.0.1:1/bell.wav", shared());
	}
}

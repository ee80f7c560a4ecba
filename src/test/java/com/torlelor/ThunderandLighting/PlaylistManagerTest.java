/*
 * Robolectric tests of Audio225696_PlaylistManager, the service that loads, saves, expands and
 * cancels playlist work on intents, and of the Audio225696 screen that drives it. Each test sends
 * intents through send, which puts typed extras under the EXTRA prefix, starts the service and
 * lets Host deliver the work. A receiver registered in listen records each reply as the broadcast
 * name plus its status extra. saveTwoTracks writes a saved file and back-dates its timestamp, so
 * tests can choose whether the file is fresh or stale. listen also clears the current playlist,
 * which is reached through static methods and would otherwise carry over between tests.
 */
package com.torlelor.ThunderandLighting;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are named PREFIX + "action." or "broadcast." + name, while extras use
	 * the shorter EXTRA prefix, which lacks Audio225696.
	 */
	private static final String PREFIX = "com.torlelor.ThunderandLighting.Audio225696.PlaylistManager.";
	private static final String EXTRA = "com.torlelor.ThunderandLighting.PlaylistManager.";
	private static final String FILE = "Audio225696_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<String> answers = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "extra.STATUS");
				// Skipping PREFIX plus the 10 characters of "broadcast." leaves the bare name,
				// such as PLAYLIST_NOT_LOADED. The status follows after a space when the broadcast
				// has one.
				answers.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
		// Clearing the current playlist gives each test the same starting point; expand and save
		// then fail until a test sets a playlist.
		Audio225696_PlaylistManager.setCurrentPlaylist(null);
	}

	// A saved playlist of two remote tracks, saved ageMillis ago.
	private static void saveTwoTracks(long ageMillis) throws Exception {
		// Two remote tracks under the id saved/list are saved through PlaylistLoader. The file is
		// then read back as JSON and its timestamp rewritten so that its age equals ageMillis; an
		// age of 0 gives a file saved just now.
		Playlist playlist = new Playlist.PlaylistExpander("saved/list", "owner").expand(
				new String[]{"http://127.0.0.1:9/a.mp3", "http://127.0.0.1:9/b.mp3"},
				new String[]{"Saved One", "Saved Two"}, new String[]{"", ""}, new String[]{"remote", "remote"}).toPlaylist();
		Application app = RuntimeEnvironment.getApplication();
		new Playlist.PlaylistLoader(playlist).save(app, FILE);
		File file = app.getFileStreamPath(FILE);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", System.currentTimeMillis() - ageMillis);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void send(String action, Object... extras) throws Exception {
		// The intent names the manager class, so startService reaches it. Extras come as
		// name/value pairs, and each value is put with the overload matching its runtime type; any
		// other value is taken as a String.
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio225696_PlaylistManager.class);
		for (int n = 0; n < extras.length; n += 2) {
			if (extras[n + 1] instanceof Long) intent.putExtra(EXTRA + extras[n], (Long) extras[n + 1]);
			else if (extras[n + 1] instanceof Boolean) intent.putExtra(EXTRA + extras[n], (Boolean) extras[n + 1]);
			else if (extras[n + 1] instanceof Integer) intent.putExtra(EXTRA + extras[n], (Integer) extras[n + 1]);
			else intent.putExtra(EXTRA + extras[n], (String) extras[n + 1]);
		}
		app.startService(intent);
		// Host delivers the started work so the replies are in answers when the test checks them.
		host.deliver();
	}

	@Test
	public void loadAnswersByTheFileAndItsAge() throws Exception {
		// The max age of 86400000 ms is 24 hours. The first load finds no file (NOT_FOUND), and a
		// file 25 hours old is STALE. A load without a file name answers ERROR_LOADING as an ERROR
		// broadcast, and a file one hour old loads.
		send("LOAD", "extra.FILENAME", FILE, "extra.MAX_AGE_MILLISECS", 86400000L);
		saveTwoTracks(25 * 3600000L);
		send("LOAD", "extra.FILENAME", FILE, "extra.MAX_AGE_MILLISECS", 86400000L);
		send("LOAD", "extra.MAX_AGE_MILLISECS", 86400000L);
		saveTwoTracks(3600000L);
		send("LOAD", "extra.FILENAME", FILE, "extra.MAX_AGE_MILLISECS", 86400000L);
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "ERROR ERROR_LOADING", "PLAYLIST_LOADED"), answers);
		Playlist loaded = Audio225696_PlaylistManager.getCurrentPlaylist();
		assertEquals("Saved Two", loaded.getItem(1).title);
		assertEquals(AudioItem.Type.REMOTE, loaded.getItem(1).type);
		// After a successful load, readStatus gives FRESH, and the loaded items keep their titles
		// and remote type.
		assertEquals(PlaylistStatus.FRESH, Audio225696_PlaylistManager.readStatus(app));

		// A file that isn't JSON, loaded without a max age, answers PLAYLIST_NOT_LOADED rather
		// than the ERROR given for a missing file name.
		Files.write(app.getFileStreamPath(FILE).toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
		send("LOAD", "extra.FILENAME", FILE);
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", answers.get(4));
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() throws Exception {
		// With the current playlist cleared and no arrays given, expand answers ERROR_EXPANDING
		// and save answers ERROR_SAVING.
		send("EXPAND", "extra.FILENAME", FILE);
		send("SAVE", "extra.FILENAME", FILE);
		// An empty playlist in the asset folder gives expand a target. The four resource arrays
		// supply files, titles, descriptions and types, and SAVE_AFTER_EXPANDING adds
		// PLAYLIST_SAVED after PLAYLIST_EXPANDED.
		Audio225696_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio225696/playlist_0", "owner").build());
		send("EXPAND", "extra.FILES_RES_ID", R.array.Audio225696_track_files, "extra.TITLES_RES_ID", R.array.Audio225696_track_titles,
				"extra.DESCRIPTIONS_RES_ID", R.array.Audio225696_track_descriptions, "extra.TRACK_TYPES_RES_ID", R.array.Audio225696_track_types,
				"extra.FILENAME", FILE, "extra.SAVE_AFTER_EXPANDING", true);
		assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		// The saved file, read back, holds the resource tracks with Heavy Rain third and keeps the
		// folder of the expanded playlist.
		assertEquals(PlaylistStatus.SAVED, Audio225696_PlaylistManager.readStatus(app));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertEquals("Heavy Rain", loader.playlist.getItem(2).title);
		assertEquals("Audio225696/playlist_0", loader.playlist.folder);
	}

	@Test
	public void cancelEndsLoadAndExpandAsCancelled() throws Exception {
		// A saved file and a current playlist both exist, so the load and expand after CANCEL
		// would otherwise succeed. Each instead ends as an ERROR with a CANCELLED status, and
		// readStatus keeps the last of these.
		saveTwoTracks(0);
		Audio225696_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio225696/playlist_0", "owner").build());
		send("CANCEL");
		send("LOAD", "extra.FILENAME", FILE);
		send("EXPAND", "extra.FILENAME", FILE);
		assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), answers);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio225696_PlaylistManager.readStatus(app));
	}

	/**
	 * Collects the text of each row the RecyclerView has as a child, in order; rows not yet laid
	 * out are not counted.
	 */
	private static List<String> rows(Audio225696 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		for (int n = 0; n < list.getChildCount(); n++) {
			titles.add(((TextView) list.getChildAt(n)).getText().toString());
		}
		return titles;
	}

	@Test
	public void screenLoadsSavedPlaylistWithUserModesAndSavesIt() throws Exception {
		// The saved file is one hour old, so it is fresh, and the stored user repeat mode
		// ALL_TRACKS is set on it. The screen loads the file and then saves it, as the replies and
		// the file read back show.
		saveTwoTracks(3600000L);
		app.getSharedPreferences("com.torlelor.ThunderandLighting.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		host.bindScreenServices();
		ActivityController<Audio225696> controller = Robolectric.buildActivity(Audio225696.class).setup();
		host.deliver();
		Audio225696 activity = controller.get();
		assertEquals(List.of("Saved One", "Saved Two"), rows(activity));
		assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), answers);
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, FILE);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loader.playlist.repeatMode);

		// The options menu has Refresh, which expands the list again from the arrays.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		// While the refresh runs, the item carries an action view; the view is gone once delivery
		// completes, and the list then holds the four resource tracks.
		assertNotNull(refresh.getActionView());
		host.deliver();
		assertNull(refresh.getActionView());
		assertEquals(4, rows(activity).size());

		// Leaving the screen saves; coming back re-checks.
		controller.pause().stop();
		host.deliver();
		// Stopping the screen saves the playlist, so PLAYLIST_SAVED is the newest reply.
		assertEquals("PLAYLIST_SAVED", answers.get(answers.size() - 1));
		controller.restart().start().resume();
		host.deliver();
		// On return, the load reply is second to last, with one more reply after it.
		assertEquals("PLAYLIST_LOADED", answers.get(answers.size() - 2));
	}

	@Test
	public void staleFileIsExpandedAgainAndWithoutFileThereIsNoRefresh() throws Exception {
		host.bindScreenServices();
		// With no saved file, the options menu offers no Refresh item.
		ActivityController<Audio225696> fresh = Robolectric.buildActivity(Audio225696.class).setup();
		Menu menu = new PopupMenu(fresh.get(), null).getMenu();
		fresh.get().onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));
		fresh.pause().stop().destroy();

		// A file 48 hours old is stale, so the screen expands the resource tracks and saves them;
		// Rolling Thunder then heads the list and Playlist.hasSaved holds.
		saveTwoTracks(48 * 3600000L);
		Audio225696 activity = Robolectric.buildActivity(Audio225696.class).setup().get();
		host.deliver();
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers);
		assertEquals("Rolling Thunder", rows(activity).get(0));
		assertTrue(Playlist.hasSaved(app));
	}

	@Test
	public void loadedPlaylistReachesTheWaitingPlayer() throws Exception {
		// Every source gets media info of 5000 ms, so the loaded remote tracks can play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		saveTwoTracks(0);
		AudioService service = host.service(AudioService.class);
		// The play intent names track 1 of playlist saved/list and carries a pending intent that
		// loads FILE through the manager. The service has no track at first and plays Saved Two
		// once the load arrives.
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
		play.putExtra("com.torlelor.ThunderandLighting.extra.TRACK_INDEX", 1);
		play.putExtra("com.torlelor.ThunderandLighting.extra.PLAYLIST_ID", "saved/list");
		play.putExtra("com.torlelor.ThunderandLighting.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1,
				Audio225696_PlaylistManager.createLoadIntent(app, FILE), 0));
		app.startService(play);
		assertFalse(service.hasTrack());
		host.waitFor(() -> service.isPlaying());
		assertEquals("Saved Two", service.getTitle());
	}
}

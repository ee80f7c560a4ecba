/*
 * Robolectric tests of the player rules. The first test checks how Playlist.advance and
 * moveToPrevious move the current index under each repeat and shuffle mode. The second checks
 * which local broadcasts AudioService sends as it is driven through play, pause, seek, stop and
 * next commands. The playlist helper builds lists through PlaylistExpander, and next wraps advance
 * so that a refused move reads as -2. The service test records each broadcast as its action suffix
 * followed by its extras, then compares the whole sequence at once.
 */
package com.torlelor.ThunderandLighting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

	private static Playlist playlist(String... files) {
		String[] types = new String[files.length];
		for (int n = 0; n < files.length; n++) {
			types[n] = files[n].startsWith("http") ? "remote" : "asset";
		}
		return new Playlist.PlaylistExpander("Audio225696/playlist_0", "T").expand(files, files, null, types).toPlaylist();
	}

	// Moves by the given type and gives the index reached, or -2 when advance says there is none.
	private static int next(Playlist list, Playlist.AdvanceType type) {
		return list.advance(type) ? list.getCurrentIndex() : -2;
	}

	@Test
	public void advanceFollowsRepeatAndShuffleModes() {
		Playlist.AdvanceType auto = Playlist.AdvanceType.AUTOMATIC;
		Playlist.AdvanceType manual = Playlist.AdvanceType.MANUAL;
		// An empty list has no track to move to in either direction.
		assertFalse(playlist().advance(manual));
		assertFalse(playlist().moveToPrevious());

		Playlist list = playlist("a", "b", "c");
		// A new list reaches index 0 on its first advance, so it starts before the first track;
		// with repeat off, going back from the first track fails.
		assertEquals(0, next(list, auto));
		assertFalse(list.moveToPrevious());
		list.setCurrentIndex(2);
		// With repeat off, advancing past the last track fails and leaves the index on that track.
		assertEquals(-2, next(list, auto));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Repeat-one replays the current track on an automatic advance but refuses a manual
		// advance at the end. From index 0, a manual advance still moves on to 1.
		assertEquals(2, next(list, auto));
		assertEquals(-2, next(list, manual));
		list.setCurrentIndex(0);
		assertEquals(1, next(list, manual));

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// Repeat-all wraps both ways: an automatic advance from 2 goes to 0, and moving back from
		// 0 returns to 2.
		assertEquals(0, next(list, auto));
		assertTrue(list.moveToPrevious());
		assertEquals(2, list.getCurrentIndex());

		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffle order lists track indexes in play order. From current index 2, manual
		// advances give 0 and then 1, and an automatic advance wraps to 2 because repeat-all is
		// still set. moveToPrevious from 2, the first entry of the order, wraps to its last entry,
		// 1.
		list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		assertEquals(0, next(list, manual));
		assertEquals(1, next(list, manual));
		assertEquals(2, next(list, auto));
		assertTrue(list.moveToPrevious());
		assertEquals(1, list.getCurrentIndex());

		// An order of two entries does not cover three tracks. After an advance the order holds
		// each index 0 to 2 exactly once, and sorting a copy checks this without relying on the
		// new order.
		list.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
		list.advance(manual);
		List<Integer> order = new ArrayList<>(list.shuffleOrder);
		order.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), order);
	}

	@Test
	public void serviceBroadcastsItsStatesAndPlaysRemoteTracksFromTheirUrl() throws Exception {
		String url = "http://127.0.0.1:9/storm.mp3";
		// Only this URL gets media info, a track of 10000 ms; every other source gets none.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> DataSource.toDataSource(url).equals(ds)
				? new ShadowMediaPlayer.MediaInfo(10000, 0) : null);
		Context app = RuntimeEnvironment.getApplication();
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction("com.torlelor.ThunderandLighting.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		Host host = new Host();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without extras gets an empty bundle so the loop still runs. The
				// player-type extra is removed so it never shows in the recorded text.
				Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
				extras.remove("com.torlelor.ThunderandLighting.extra.PLAYER_TYPE");
				// 42 is the length of "com.torlelor.ThunderandLighting.broadcast.", so each entry
				// starts with the bare action, such as STATE_CHANGED, followed by each extra's
				// value.
				String heardText = intent.getAction().substring(42);
				for (String key : extras.keySet()) {
					heardText += " " + extras.get(key);
				}
				heard.add(heardText);
			}
		}, filter);

		AudioService service = host.service(AudioService.class);
		// Track 0 is the remote URL; track 1 is an asset name that fails to play when next reaches
		// it.
		service.setPlaylist(playlist(url, "missing.wav"));
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.torlelor.ThunderandLighting.extra.TRACK_INDEX", 0), 0, 1);
		// Idling the main looper lets preparation finish, so Playing is sent and the service
		// reports that it streams.
		ShadowLooper.idleMainLooper();
		assertTrue(service.isStreaming());
		// Pause toggles: the first pause stops playback, the seek broadcasts position 4000, and
		// the second pause resumes Playing.
		service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
		service.seekTo(4000);
		service.onStartCommand(new Intent(service.getPauseAction()), 0, 3);
		// After stop, next moves to the asset track, giving a second Stopped and then an ERROR
		// that carries the file name and its asset path.
		service.onStartCommand(new Intent(service.getStopAction()), 0, 4);
		service.onStartCommand(new Intent(service.getNextAction()), 0, 5);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + url,
				"STATE_CHANGED Playing", "STATE_CHANGED Paused", "POSITION_CHANGED 4000", "STATE_CHANGED Playing",
				"STATE_CHANGED Stopped", "STATE_CHANGED Stopped", "ERROR Unable to play missing.wav Audio225696/playlist_0/missing.wav"), heard);
	}
}

/*
 * Robolectric tests of the audio download cache. AudioCacheService is driven by started intents,
 * and the tests read its results from the local broadcasts it sends, from its cache map and from
 * files on disk. A local HttpServer on a free port serves the tracks, records each request's
 * Accept header and gives a fixed answer per path. Host stands in for the system: it creates
 * services and delivers the intents they are started with. Some tests open the Audio225696 screen
 * over a saved playlist and drive the download and playback items of a row's long-press menu.
 */
package com.torlelor.ThunderandLighting;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix of every action and extra name the app uses, for example X + "extra.FROM_URI".
	 */
	private static final String X = "com.torlelor.ThunderandLighting.";
	/**
	 * The body served for ordinary paths; download tests compare the saved file against these
	 * exact bytes.
	 */
	private static final byte[] AUDIO = "ID3 not really audio".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Every local broadcast matching the filter built in setUp, in arrival order.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * One entry per request the server answers, so its size counts the fetches.
	 */
	private final List<String> accepts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private HttpServer server;
	private String base;
	private ActivityController<Audio225696> screen;

	@Before
	public void setUp() throws Exception {
		// As in a new process: no cache left by an earlier test serves this one.
		for (String name : new String[] {"audio_cache.dat", "other.dat", "t.dat"}) {
			AudioCacheService.registerCacheMap(name, null);
		}
		// a.mp3 is audio, page.mp3 an HTML page, gone.mp3 a server error, long.mp3 64 MiB sent slowly.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath();
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			boolean page = name.equals("/page.mp3");
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
			try (OutputStream out = exchange.getResponseBody()) {
				if (name.equals("/gone.mp3")) {
					// A length of -1 sends the 500 status with no body.
					exchange.sendResponseHeaders(500, -1);
				} else if (name.equals("/long.mp3")) {
					// 64 << 20 is 67108864 bytes, sent as 1024 writes of 65536 bytes with 5 ms
					// pauses. The transfer therefore takes at least about 5 s, long enough to
					// cancel it midway.
					exchange.sendResponseHeaders(200, 64 << 20);
					for (int n = 0; n < 1024; n++) {
						out.write(new byte[65536]);
						Thread.sleep(5);
					}
				} else {
					byte[] body = page ? "<html></html>".getBytes() : AUDIO;
					exchange.sendResponseHeaders(200, body.length);
					out.write(body);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
				"AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"}) {
			filter.addAction(X + action);
		}
		// An intent filter drops intents with a category it does not list, so the default category
		// lets broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		if (screen != null) {
			screen.stop();
		}
		// Host.service creates the cache service if the test never used it, so onDestroy always
		// has an instance to run on.
		host.service(AudioCacheService.class).onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
	}

	/**
	 * Scans the whole list so a later match replaces an earlier one; returns the newest intent
	 * with the action, or null if none was heard.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : heard) {
			if (intent.getAction().equals(X + action)) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * Starts the cache service with one action and one string extra, then runs it and any services
	 * it starts in turn.
	 */
	private void send(String action, String extra, String value) throws Exception {
		app.startService(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(X + "extra." + extra, value));
		host.deliver();
	}

	// The sounds screen, its saved playlist being these remote tracks.
	private Audio225696 openScreen(String... urls) throws Exception {
		// The saved playlist is written before the activity is built so the screen finds it on
		// start. Services are bound first so its bindService calls connect, and deliver handles
		// what it starts.
		String[] types = new String[urls.length];
		Arrays.fill(types, "remote");
		Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander("Audio225696/playlist_0", "Sounds");
		tracks.setTracks(urls, urls, null, types);
		new Playlist.PlaylistLoader(tracks.build()).save(app, "Audio225696_playlist.json");
		host.bindScreenServices();
		screen = Robolectric.buildActivity(Audio225696.class).setup();
		host.deliver();
		return screen.get();
	}

	// What a long press on the track's row offers.
	private ContextMenuBuilder longPress(Audio225696 activity, int track) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Specs of 0 are unspecified with size 0. The 480x800 layout then makes the RecyclerView
		// create its rows; without it getChildAt would find no row to press.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(track).createContextMenu(menu);
		return menu;
	}

	// The download and playback groups offered, in the menu's order.
	private List<Integer> offered(Audio225696 activity, int track) {
		List<Integer> groups = new ArrayList<>();
		ContextMenuBuilder menu = longPress(activity, track);
		for (int n = 0; n < menu.size(); n++) {
			// Drops the item-details entries, keeping only the download and playback groups in
			// menu order.
			if (menu.getItem(n).getGroupId() > Audio225696.GROUP_ITEM_DETAILS) {
				groups.add(menu.getItem(n).getGroupId());
			}
		}
		return groups;
	}

	/**
	 * Selects the first item of the group and returns whether the screen handled it; a group
	 * missing from the menu fails the test.
	 */
	private boolean pick(Audio225696 activity, int track, int group) {
		ContextMenuBuilder menu = longPress(activity, track);
		for (int n = 0; n < menu.size(); n++) {
			if (menu.getItem(n).getGroupId() == group) {
				return activity.onContextItemSelected(menu.getItem(n));
			}
		}
		throw new AssertionError("not offered: " + group);
	}

	private void select(Audio225696 activity, int group) throws Exception {
		assertTrue(pick(activity, 0, group));
		host.deliver();
	}

	@Test
	public void downloadFetchesIntoTheCacheAndAutoplays() throws Exception {
		String url = base + "a.mp3";
		// The pending broadcast with action "autoplay" is what the service fires once the file is
		// cached. The assertion further down checks it was the first broadcast sent.
		Intent download = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(X + "extra.FROM_URI", url).putExtra(X + "extra.AUTOPLAY", true)
				.putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), 0));
		app.startService(download);
		host.deliver();

		AudioCacheService service = host.service(AudioCacheService.class);
		String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
		assertEquals(service.getFilePath(url), path);
		assertEquals(app.getExternalCacheDir(), new File(path).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.cache.isFileCached(url));
		assertEquals(CacheItem.State.DOWNLOADED, service.cache.getState(url));
		// The request asked for audio only.
		assertEquals("audio/*", accepts.get(0));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// A cached url is not fetched again.
		app.startService(download);
		host.deliver();
		assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
		// Still a single request after the second start, so the cached file was reused without a
		// fetch.
		assertEquals(1, accepts.size());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswersAndServerErrorsEndInError() throws Exception {
		// Both answers must leave no file and no cached entry. The error text names the content
		// type for the HTML page and the status for the server error.
		for (String name : new String[] {"page.mp3", "gone.mp3"}) {
			String url = base + name;
			send("DOWNLOAD", "FROM_URI", url);
			AudioCacheService service = host.service(AudioCacheService.class);
			assertEquals(CacheItem.State.ERROR, service.cache.getState(url));
			assertFalse(service.cache.isFileCached(url));
			assertFalse(new File(service.getFilePath(url)).exists());
			assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.FILE")
					.contains(name.equals("page.mp3") ? "text/html" : "HTTP 500"));
		}
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void cancelFromTheScreenEndsARunningDownload() throws Exception {
		String url = base + "long.mp3";
		Audio225696 activity = openScreen(url);
		AudioCacheService service = host.service(AudioCacheService.class);
		assertTrue(pick(activity, 0, Audio225696.GROUP_DOWNLOAD));
		// Handed over by hand, so the downloader's worker fetches while the test goes on.
		host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Blocks until the worker thread has started the slow transfer, so the cancel hits a
		// running download.
		host.waitFor(() -> service.cache.getState(url) == CacheItem.State.DOWNLOADING);
		// While downloading, the row offers only cancel and play-now.
		assertEquals(Arrays.asList(Audio225696.GROUP_CANCEL_DOWNLOAD, Audio225696.GROUP_PLAY_NOW), offered(activity, 0));

		select(activity, Audio225696.GROUP_CANCEL_DOWNLOAD);
		assertEquals(CacheItem.State.CANCELLED, service.cache.getState(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = base + "a.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		AudioCacheService service = host.service(AudioCacheService.class);
		String path = service.getFilePath(url);
		assertTrue(new File(path).exists());

		// Offline too: the file is on this device.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		send("DELETE", "FROM_URI", url);
		host.waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
		assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.cache.isFileCached(url));
	}

	@Test
	public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
		// t.dat has not been saved yet in this test, so loading reports FILE_NOT_FOUND with that
		// name.
		send("LOAD_CACHE", "FILENAME", "t.dat");
		assertEquals("t.dat", last("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(X + "extra.FILENAME"));
		String url = base + "a.mp3";
		send("DOWNLOAD", "FROM_URI", url);
		AudioCacheService service = host.service(AudioCacheService.class);
		// A progress of 1500 is set so the round trip through the file can be checked on a value
		// other than 0.
		service.setFileProgress(url, 1500);

		send("SAVE_CACHE", "FILENAME", "t.dat");
		assertEquals("t.dat", last("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
		assertTrue(shadowOf(host.service(AudioCacheSaver.class)).isForegroundStopped());
		send("LOAD_CACHE", "FILENAME", "t.dat");
		assertEquals("t.dat", last("AudioCacheLoader.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
		AudioCacheMap loaded = AudioCacheService.getCacheMap("t.dat");
		// LOAD_CACHE builds a new map under the file's name. The checks below compare its item
		// with the live cache's state, mark, progress and path.
		assertNotSame(service.cache, loaded);
		CacheItem item = loaded.getItem(url);
		assertTrue(item.isMarked);
		assertEquals(CacheItem.State.DOWNLOADED, item.state);
		assertEquals(1500, item.progress);
		assertEquals(service.getFilePath(url), loaded.getFilePath(url));
	}

	@Test
	public void downloadForAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
		AudioCacheService service = host.service(AudioCacheService.class);
		// The download starts while other.dat is current, but the switch back happens before the
		// intents are delivered. The download therefore finishes while audio_cache.dat is current.
		service.switchCache("other.dat", false);
		String url = base + "a.mp3";
		service.download(url);
		service.switchCache("audio_cache.dat", false);
		host.deliver();

		String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
		assertTrue(new File(path).exists());
		// The finished download is not in the current map; it is found only by loading other.dat
		// from disk.
		assertFalse(service.cache.hasItem(url));
		// A fresh empty map used only to read other.dat back.
		AudioCacheMap saved = new AudioCacheMap(8, null);
		saved.load(app, "other.dat");
		assertTrue(saved.isFileCached(url));
		assertEquals(path, saved.getFilePath(url));

		// One that fails after the switch is let go too, so it can be asked for again.
		service.switchCache("other.dat", false);
		service.download(base + "gone.mp3");
		service.switchCache("audio_cache.dat", false);
		host.deliver();
		assertFalse(service.isDownloading(base + "gone.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void screenBindsTheCacheSyncsRowsAndHandlesTheDownloadMenu() throws Exception {
		String url = base + "a.mp3";
		// The screen's old cache, saved with a track still marked as streaming.
		AudioCacheMap old = new AudioCacheMap(8, null);
		// STREAMING is saved in the screen's old cache file to check how a stale state is carried
		// over and later cleared.
		old.setStatus(url, CacheItem.State.STREAMING);
		old.save(app, "Audio225696_cache.dat");
		List<DataSource> played = new ArrayList<>();
		// Every track reports a 1000 ms duration with no preparation delay, and each data source
		// handed to the player is recorded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		Audio225696 activity = openScreen(url);
		AudioCacheService service = host.service(AudioCacheService.class);
		assertEquals("audio_cache.dat", service.currentName);
		// The old file is gone once the screen has handed it over, and its streaming entry now
		// sits in the service's audio_cache.dat map.
		host.waitFor(() -> !app.getFileStreamPath("Audio225696_cache.dat").exists());
		assertEquals(CacheItem.State.STREAMING, service.cache.getState(url));

		// Started again, the screen binds again and the sync stops the stale state.
		screen.stop();
		screen.restart();
		host.waitFor(() -> service.cache.getState(url) == CacheItem.State.STOPPED);

		select(activity, Audio225696.GROUP_DOWNLOAD_AND_PLAY);
		AudioService player = host.service(AudioService.class);
		host.waitFor(player::isPlaying);
		String path = service.getFilePath(url);
		// Playback used the downloaded file, not the remote url.
		assertEquals(DataSource.toDataSource(path), played.get(0));
		select(activity, Audio225696.GROUP_PLAY_PAUSE);
		assertTrue(player.isPaused());
		service.setFileProgress(url, 700);
		// 700 is set first so that play-from-start visibly resets the progress to 0.
		select(activity, Audio225696.GROUP_PLAY_FROM_START);
		assertEquals(0, service.cache.getItem(url).progress);
		select(activity, Audio225696.GROUP_STOP);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void longPressOffersTheDownloadAndPlaybackItemsOfTheTracksState() throws Exception {
		String url = base + "a.mp3";
		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		Audio225696 activity = openScreen(url, base + "b.mp3");
		AudioCacheService service = host.service(AudioCacheService.class);
		// Menu of a track with no cached file and no playback: download-and-play, download, then
		// play-now.
		List<Integer> notCached = Arrays.asList(Audio225696.GROUP_DOWNLOAD_AND_PLAY, Audio225696.GROUP_DOWNLOAD,
				Audio225696.GROUP_PLAY_NOW);
		assertEquals(notCached, offered(activity, 0));

		select(activity, Audio225696.GROUP_DOWNLOAD);
		String path = service.getFilePath(url);
		assertTrue(new File(path).exists());
		assertEquals(Arrays.asList(Audio225696.GROUP_DELETE_DOWNLOAD, Audio225696.GROUP_PLAY_NOW), offered(activity, 0));

		select(activity, Audio225696.GROUP_PLAY_NOW);
		AudioService player = host.service(AudioService.class);
		host.waitFor(player::isPlaying);
		assertEquals(DataSource.toDataSource(path), played.get(0));
		// Once the track is playing, play-now gives way to pause, stop and play-from-start, while
		// delete stays first.
		assertEquals(Arrays.asList(Audio225696.GROUP_DELETE_DOWNLOAD, Audio225696.GROUP_PLAY_PAUSE, Audio225696.GROUP_STOP,
				Audio225696.GROUP_PLAY_FROM_START), offered(activity, 0));
		// The second row's menu is unchanged, so the items follow each track's own state.
		assertEquals(notCached, offered(activity, 1));

		select(activity, Audio225696.GROUP_DELETE_DOWNLOAD);
		host.waitFor(() -> !service.cache.isFileCached(url));
		assertFalse(new File(path).exists());
		// After deletion the download items return, and the playback items stay because the track
		// is still current.
		assertEquals(Arrays.asList(Audio225696.GROUP_DOWNLOAD_AND_PLAY, Audio225696.GROUP_DOWNLOAD,
				Audio225696.GROUP_PLAY_PAUSE, Audio225696.GROUP_STOP, Audio225696.GROUP_PLAY_FROM_START), offered(activity, 0));
	}
}

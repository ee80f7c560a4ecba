/*
 * Drives the track info flow of the sound screen from end to end. Each test opens the activity,
 * optionally on a saved playlist, picks the first context menu entry on a row, and waits for the
 * info dialog to replace the progress dialog. Tags come from the shadowed metadata retriever. Live
 * stream stats come from a loopback HTTP server whose status, body and timing the tests control
 * through shared volatile fields. Helpers read each dialog section by resource name and check the
 * keep-screen-on flag, the removal of the progress dialog and the count of fetches.
 */
package com.torlelor.ThunderandLighting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Host host = new Host();
	private ActivityController<Audio225696> controller;
	private HttpServer server;
	/**
	 * Counts requests to the status page, so a test can tell a fresh fetch from a remembered
	 * result.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Status, page and gate are volatile because the server handler reads them on its own thread
	 * while tests change them between asks.
	 */
	private volatile int status = 200;
	private volatile String page;
	/**
	 * With a count of zero the handler answers at once; a test sets it to one to hold the response
	 * until it counts down.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@After
	public void stop() {
		// Only tests that called stream() have a server; stopping it with no delay frees the port
		// before the next test.
		if (server != null) {
			server.stop(0);
		}
	}

	// A stream server on loopback whose status page answers with status and page.
	private String stream() throws Exception {
		// Port zero picks a free port, which is read back from the bound address to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			try {
				gate.await();
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The handler serves /7.html but the returned URL names /stream, so each hit shows the
		// screen requested the status page on the same host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	// Opens the screen; with items, on a saved playlist of them that the playlist manager loads.
	private Audio225696 open(AudioItem... items) throws Exception {
		host.bindScreenServices();
		if (items.length > 0) {
			Playlist playlist = new Playlist();
			playlist.playlistId = "test";
			playlist.folder = "Audio225696/playlist_0";
			playlist.items.addAll(Arrays.asList(items));
			// Saved before the activity is built, so the playlist manager finds the file when the
			// screen starts.
			new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "Audio225696_playlist.json");
		}
		controller = Robolectric.buildActivity(Audio225696.class).setup();
		host.deliver();
		return controller.get();
	}

	// Picks "Track info" from the track's context menu; the progress dialog shows.
	private Dialog askInfo(Audio225696 activity, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Builds the menu the long press would build for the row at index, without going through
		// the list view.
		activity.onCreateContextMenu(menu, index);
		return select(activity, menu);
	}

	private Dialog select(Audio225696 activity, ContextMenuBuilder menu) {
		// Track info must be the first entry, the handler must report the selection as consumed,
		// and the first dialog it shows is the progress dialog.
		MenuItem item = menu.getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		assertTrue(activity.onContextItemSelected(item));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
		return progress;
	}

	// Waits for the track info dialog, which replaces the progress dialog.
	private AlertDialog info(Dialog progress) throws Exception {
		// The fetch finishes off the main thread, so this polls until a different dialog is the
		// latest one and is showing.
		host.waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		assertProgressRemoved();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	// Robolectric's activity keeps its own dialogs: a removed one is forgotten, not dismissed.
	private void assertProgressRemoved() {
		// A null lookup shows the progress dialog was removed by id, not just hidden.
		assertNull(shadowOf(controller.get()).getDialogById(Audio225696.DIALOG_FETCHING_TRACK_INFO));
	}

	// The text of a section, null when the section is hidden.
	private static String text(Dialog dialog, String section) {
		// Views are found by resource name: for example, "artist" reads artist_text and checks
		// artist_heading.
		View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier(section + "_text", "id",
				dialog.getContext().getPackageName()));
		// The title has no heading; every other heading must be shown or hidden together with its
		// text.
		if (!"title".equals(section)) {
			View heading = dialog.findViewById(dialog.getContext().getResources().getIdentifier(section + "_heading",
					"id", dialog.getContext().getPackageName()));
			assertEquals(view.getVisibility(), heading.getVisibility());
		}
		// Any visibility other than VISIBLE counts as an absent section.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's dismiss callbacks, so window flags and dialog state are settled
		// before the next assertion.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void assetTrackShowsItsTags() throws Exception {
		Audio225696 activity = open();
		String asset = "Audio225696/playlist_0/thunder_rolling.wav";
		long offset;
		// The asset's start offset inside the package is what the retriever sees, so the metadata
		// must be keyed by it.
		try (AssetFileDescriptor fd = activity.getAssets().openFd(asset)) {
			offset = fd.getStartOffset();
		}
		// Turns each file descriptor data source into a key of asset@ followed by its offset,
		// matching the keys registered below.
		DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Storm Crew");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Skies");
		ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

		// The row's long press builds the menu.
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The first row's own context menu hook builds the menu here, unlike in askInfo.
		list.getChildAt(0).createContextMenu(menu);
		AlertDialog dialog = info(select(activity, menu));

		assertEquals("Rolling Thunder", text(dialog, "title"));
		assertEquals("Storm Crew", text(dialog, "artist"));
		assertEquals("Skies", text(dialog, "album"));
		assertEquals("2011", text(dialog, "year"));
		// Only live streams fill the stats section; for an asset it stays hidden.
		assertNull(text(dialog, "shoutcast"));
		assertEquals("Distant thunder rolling across the hills.", text(dialog, "description"));
		// The screen is kept on while the info dialog shows.
		assertTrue(keepsScreenOn(activity));
		// Closing the dialog, with OK or by cancelling, lets the screen go off again.
		ok(dialog);
		assertFalse(keepsScreenOn(activity));
		// Fetching again and then cancelling instead of pressing OK must clear the flag as well.
		info(askInfo(activity, 0)).cancel();
		ShadowLooper.idleMainLooper();
		assertFalse(keepsScreenOn(activity));
	}

	private static boolean keepsScreenOn(Audio225696 activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void remoteTrackShowsItsTagsAndKeepsDialogAndOffsetWhenTurned() throws Exception {
		String url = "http://127.0.0.1:9/remote.mp3";
		// Keying metadata by the URL lets the shadow retriever answer for this remote item without
		// a reachable server.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");
		// Two hundred newlines make the description tall enough for the scroll view to reach 300
		// pixels.
		char[] lines = new char[200];
		Arrays.fill(lines, '\n');
		String description = "Long" + new String(lines) + "end";
		Audio225696 activity = open(new AudioItem(url, "Far Storm", description, AudioItem.Type.REMOTE));
		AlertDialog dialog = info(askInfo(activity, 0));
		assertEquals("Far Storm", text(dialog, "title"));
		assertEquals("Far Band", text(dialog, "artist"));
		assertNull(text(dialog, "album"));
		assertNull(text(dialog, "year"));
		assertEquals(description, text(dialog, "description"));

		ScrollView scroll = dialog.findViewById(R.id.scrollview);
		// Lets queued main-thread work run first, so the scroll view has its content height before
		// scrolling.
		ShadowLooper.idleMainLooper();
		scroll.scrollTo(0, 300);
		assertEquals(300, scroll.getScrollY());
		controller.recreate();
		host.deliver();
		// The system restores the managed dialog (Robolectric's activity keeps none): it prepares it anew.
		controller.get().showDialog(Audio225696.DIALOG_TRACK_INFO);
		ShadowLooper.idleMainLooper();
		AlertDialog turned = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(turned != dialog && turned.isShowing());
		assertEquals("Far Band", text(turned, "artist"));
		assertEquals(description, text(turned, "description"));
		assertEquals(300, ((ScrollView) turned.findViewById(R.id.scrollview)).getScrollY());

		// Info fetched anew starts at the top.
		ok(turned);
		info(askInfo(controller.get(), 0));
		// A fresh fetch resets the kept offset to zero.
		assertEquals(0, controller.get().trackInfoScrollY);
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
		// An asset name that cannot be opened yields no tags, but the item's own title and
		// description still show.
		Audio225696 activity = open(new AudioItem("missing.wav", "Gone", "Not there", AudioItem.Type.ASSET));
		AlertDialog dialog = info(askInfo(activity, 0));
		assertEquals("Gone", text(dialog, "title"));
		assertNull(text(dialog, "artist"));
		assertEquals("Not there", text(dialog, "description"));
	}

	@Test
	public void liveStreamShowsItsStatusPage() throws Exception {
		// Worked example: the fields give 12 listeners, 40 peak, 100 maximum, 9 unique and 128
		// kbps, and the last field is added to the title after a blank line.
		page = "<html><body>12,1,40,100,9,128,Storm Live</body></html>";
		Audio225696 activity = open(new AudioItem(stream(), "Storm FM", "", AudioItem.Type.LIVE));
		AlertDialog dialog = info(askInfo(activity, 0));
		assertEquals(1, hits.get());
		assertEquals("Storm FM\n\nStorm Live", text(dialog, "title"));
		assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
				+ "Bitrate: 128 kbps", text(dialog, "shoutcast"));
		assertNull(text(dialog, "artist"));
		assertNull(text(dialog, "description"));
	}

	@Test
	public void failedStreamFetchesCloseTheProgressAndBadUrlsAreRemembered() throws Exception {
		String url = stream();
		// Binding a socket and then closing it leaves a port with no listener, so connecting to it
		// is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
		Audio225696 activity = open(new AudioItem(url, "Storm FM", "Live", AudioItem.Type.LIVE),
				new AudioItem(refused, "Dead FM", "", AudioItem.Type.LIVE));

		// An HTTP error closes the progress too, but is not remembered: asking again fetches again.
		status = 404;
		page = "gone";
		AlertDialog dialog = info(askInfo(activity, 0));
		assertEquals("Storm FM", text(dialog, "title"));
		assertNull(text(dialog, "shoutcast"));
		assertEquals("Live", text(dialog, "description"));
		ok(dialog);
		ok(info(askInfo(activity, 0)));
		// Two asks after an HTTP error made two requests.
		assertEquals(2, hits.get());
		// Not a status page (-3): remembered, so asking again shows the dialog without fetching.
		status = 200;
		page = "<html>no stats</html>";
		ok(info(askInfo(activity, 0)));
		assertEquals(3, hits.get());
		Dialog progress = askInfo(activity, 0);
		// No request is made: idling alone removes the progress dialog and shows the info dialog
		// at once.
		ShadowLooper.idleMainLooper();
		assertProgressRemoved();
		assertTrue(ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(3, hits.get());
		assertEquals(url, activity.lastUrl);
		ok((AlertDialog) ShadowDialog.getLatestDialog());

		// No connection (-1) is remembered too. (Robolectric's showDialog prepares a dialog only when it
		// creates it, so the reused info dialog's text is not checked.)
		info(askInfo(activity, 1));
		assertEquals(refused, activity.lastUrl);
	}

	@Test
	public void cancellingTheProgressCancelsTheFetch() throws Exception {
		page = "1,1,1,1,1,1,x";
		// Holds the response so the fetch is still running when the progress dialog is cancelled.
		gate = new CountDownLatch(1);
		Audio225696 activity = open(new AudioItem(stream(), "Storm FM", "", AudioItem.Type.LIVE));
		Dialog progress = askInfo(activity, 0);
		// Captured now so its status can be polled after the cancel.
		LoadTask task = activity.currentTask;
		// Waiting for the hit proves the request is in flight before the cancel.
		host.waitFor(() -> hits.get() == 1);
		progress.cancel();
		ShadowLooper.idleMainLooper();
		// Releasing the handler lets the cancelled task run to completion.
		gate.countDown();
		host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(task.isCancelled());
		assertProgressRemoved();
		// No info dialog followed the cancelled fetch.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
		assertNull(activity.pendingItem);
	}

	@Test
	public void withoutPendingItemTheErrorToastShows() throws Exception {
		Audio225696 activity = open();
		// As when the system shows the progress dialog again with no fetch pending.
		activity.showDialog(Audio225696.DIALOG_FETCHING_TRACK_INFO);
		ShadowLooper.idleMainLooper();
		assertProgressRemoved();
		// With no pending item the progress dialog is removed at once, and an error toast shows
		// instead of an info dialog.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}

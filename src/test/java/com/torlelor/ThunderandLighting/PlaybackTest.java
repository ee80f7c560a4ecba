/*
 * Robolectric tests of the Audio225696 sounds screen driving AudioService: taps, buttons, the seek
 * bar and options-menu items are checked against the service's state and the screen's views. Every
 * track reports a 10000 ms duration, so advancing the main looper's clock past that ends a track.
 * With no saved playlist, the asserted titles show the screen's list as Rolling Thunder, Thunder
 * Crack, Heavy Rain and Rain on the Roof in rows 0 to 3. Services are bound in setUp before each
 * test opens the screen, and deliver runs what each action starts. Repeat and shuffle modes are
 * stored in the screen's shared preferences under their enum names.
 */
package com.torlelor.ThunderandLighting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private final Host host = new Host();
	/**
	 * Duration 10000 ms, preparation delay 0; one test schedules an error on this shared instance
	 * before opening the screen.
	 */
	private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10000, 0);
	private AudioService service;
	private Audio225696 activity;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> media);
		// Bound before the activity exists so its bindService connects to this service instance.
		service = host.bindScreenServices();
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(Audio225696.class, intent).setup().get();
	}

	private TextView row(int n) {
		return (TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(n);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) throws Exception {
		click(activity.findViewById(id));
	}

	private void click(View view) throws Exception {
		view.performClick();
		host.deliver();
	}

	private MenuItem menu(int id) {
		// A PopupMenu serves only as a Menu to run the screen's own option-menu callbacks.
		// onPrepareOptionsMenu sets which mode items are checked.
		Menu menu = new PopupMenu(activity, row(0)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	private void select(int id) throws Exception {
		activity.onOptionsItemSelected(menu(id));
		host.deliver();
	}

	private void idle(long ms) {
		// Advances the main looper's clock by ms and runs everything due, including the player's
		// completion and the screen's timers.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private boolean marked(int n) {
		// A row counts as current when its text is bold and its background colour is not 0, the
		// transparent value.
		return row(n).getTypeface() != null && row(n).getTypeface().getStyle() == Typeface.BOLD
				&& ((ColorDrawable) row(n).getBackground()).getColor() != 0;
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("com.torlelor.ThunderandLighting.AudioActivity", 0);
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception {
		open(null);
		click(row(1));

		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Thunder Crack", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(10000, seekBar.getMax());
		// 10000 ms gives 10 whole seconds, so the total reads "0:10".
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(marked(1));
		assertFalse(marked(0));
		idle(3500);
		// 3500 ms rounds down to 3 s.
		assertEquals("0:03", text(R.id.time_current));
		assertTrue(seekBar.getProgress() >= 3000);
	}

	@Test
	public void controlsPauseResumeSeekAndStop() throws Exception {
		open(null);
		click(R.id.play);
		assertEquals("Rolling Thunder", text(R.id.track_title));
		assertTrue(marked(0));
		idle(2000);
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shown(R.id.play));

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(service.getPosition() >= 2000);
		assertTrue(shown(R.id.pause));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser true makes the change count as a user seek; idle(0) then runs the posted work
		// so the position and time label update.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		idle(0);
		assertTrue(service.getPosition() >= 7000);
		assertEquals("0:07", text(R.id.time_current));

		select(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void previousAndNextChangeTheTrackOfThisPlaylist() throws Exception {
		open(null);
		click(row(1));
		// From row 1, next goes to row 2; two prevs then return to row 0.
		click(R.id.next);
		assertEquals("Heavy Rain", service.getCurrentItem().title);
		assertEquals("Heavy Rain", text(R.id.track_title));
		assertTrue(marked(2));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Rolling Thunder", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void previousAndNextOnlyMoveTheCursorWhileAnotherPlaylistPlays() throws Exception {
		Playlist other = new Playlist.PlaylistExpander("other", "Other").expand(new String[] {"a.wav"},
				new String[] {"A"}, null, null).toPlaylist();
		// The service is playing nothing but holds another playlist. The screen's prev and next
		// then only move its own highlighted row without starting playback or replacing that
		// playlist.
		service.setPlaylist(other);
		open(null);
		click(R.id.next);
		click(R.id.next);
		assertTrue(marked(1));
		click(R.id.prev);
		assertTrue(marked(0));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(other, service.getPlaylist());
	}

	@Test
	public void theEndOfATrackPlaysTheNextByTheModes() throws Exception {
		open(null);
		click(row(2));
		// 10500 ms passes the 10000 ms end, so row 2 finishes and row 3 starts; at the end of row
		// 3, with repeat off, playback stops.
		idle(10500);
		assertEquals("Rain on the Roof", text(R.id.track_title));
		idle(10500);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		select(R.id.repeat_mode_single);
		click(row(3));
		// With single repeat the same track restarts and keeps playing.
		idle(10500);
		assertEquals("Rain on the Roof", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		select(R.id.repeat_mode_all);
		// With repeat all, the end of the last row wraps to row 0.
		idle(10500);
		assertEquals("Rolling Thunder", text(R.id.track_title));

		select(R.id.shuffle_mode_on);
		List<Integer> order = service.getPlaylist().shuffleOrder;
		// Starting at the last of the four shuffle positions, each end advances through the
		// shuffle order: it wraps to position 0, then goes to 1.
		click(row(order.get(3)));
		idle(10500);
		assertEquals(order.get(0).intValue(), service.getPlaylist().getCurrentIndex());
		idle(10500);
		assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
		assertTrue(marked(order.get(1)));
	}

	@Test
	public void indicatorsAndSubmenusSetSaveAndApplyTheModes() throws Exception {
		open(null);
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		ColorFilter off = shuffle.getColorFilter();
		click(shuffle);
		assertNotEquals(off, shuffle.getColorFilter());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The shuffle order holds all four tracks.
		assertEquals(4, service.getPlaylist().shuffleOrder.size());
		assertTrue(menu(R.id.shuffle_mode_on).isChecked());
		click(shuffle);
		assertEquals(off, shuffle.getColorFilter());
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertTrue(menu(R.id.shuffle_mode_off).isChecked());

		String[] toasts = {"Repeating current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		// Each tap on the repeat indicator cycles single, all, off in that order. The toast, the
		// service mode, the stored name, the checked menu item and the icon all change together.
		for (int n = 0; n < 3; n++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[n], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[n], service.getRepeatMode());
			assertEquals(modes[n].name(), prefs().getString("REPEAT_MODE", null));
			assertTrue(menu(items[n]).isChecked());
			ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
			assertEquals(icons[n], shadowOf(indicator.getDrawable()).getCreatedFromResId());
		}

		select(R.id.repeat_mode_all);
		select(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertTrue(menu(R.id.repeat_mode_all).isChecked());
		assertTrue(menu(R.id.shuffle_mode_on).isChecked());
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
	}

	@Test
	public void pausedTimeBlinksAndStopReturnsToIdle() throws Exception {
		open(null);
		click(row(0));
		click(R.id.pause);
		// While paused, the current time toggles every 500 ms, starting hidden: hidden at 500,
		// shown at 1000, and so on.
		for (int n = 0; n < 4; n++) {
			idle(500);
			assertEquals(n % 2 == 1, shown(R.id.time_current));
		}
		select(R.id.stop);
		// After stop, 1500 ms of the blink timer passes without hiding the time again.
		idle(1500);
		assertTrue(shown(R.id.time_current));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void autoPlayTrackPlaysOnceConnected() throws Exception {
		// Track index 2 is passed in the start intent; playback starts once the bound service
		// connects.
		open(new Intent().putExtra("AutoPlayTrack", 2));
		host.deliver();
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("Heavy Rain", text(R.id.track_title));
	}

	@Test
	@Config(qualifiers = "w320dp-h280dp")
	public void goToCurrentTrackScrollsToItOrToastsThatThereIsNone() throws Exception {
		open(null);
		select(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		click(row(1));
		click(R.id.next);
		click(R.id.next);
		assertEquals("Rain on the Roof", text(R.id.track_title));
		LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
		assertEquals(1, rows.findLastVisibleItemPosition());
		select(R.id.goto_current_track);
		assertEquals(3, rows.findLastVisibleItemPosition());
		// Only the first "No current track" toast was shown; the scroll call did not toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void aTrackThatFailsShowsTheErrorAsTitle() throws Exception {
		// An error with what 1 and extra 2 is raised at 1000 ms into playback, so idling 1500 ms
		// reaches it.
		media.scheduleErrorAtOffset(1000, 1, 2);
		open(null);
		click(row(1));
		idle(1500);
		assertEquals("Unable to play Thunder Crack (1, 2)", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void anUnknownSavedModeNameThrows() {
		SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.torlelor.ThunderandLighting.AudioActivity", 0);
		// A stored name that matches no mode makes opening the screen throw, once for repeat and
		// once for shuffle.
		prefs.edit().putString("REPEAT_MODE", "SOMETIMES").commit();
		assertThrows(IllegalArgumentException.class, () -> open(null));
		prefs.edit().remove("REPEAT_MODE").putString("PLAYLIST_MODE", "RANDOM").commit();
		assertThrows(IllegalArgumentException.class, () -> open(null));
	}
}

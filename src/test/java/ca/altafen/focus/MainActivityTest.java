/*
 * Robolectric tests that drive MainActivity through its saved minutes, run button, seek bars and
 * sliding menu, then check the timer text, ring pixels, alert sounds and notifications. setUp
 * pauses the choreographer, gives the notification sound a known length and records each created
 * player. save must come before start, which builds the activity and stores it in the activity
 * field. The view, text, colour and ring helpers all read that field. Time moves only when a test
 * advances the main looper's clock.
 */
package ca.altafen.focus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * Filled by the create listener, so tests can count the alert sounds: one after a work period,
	 * two after a break as well.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Replaced on each start, so a second start in one test reads views of a freshly built
	 * activity.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// A running ObjectAnimator would otherwise jump to its end in one idle call.
		ShadowChoreographer.setPaused(true);
		// Gives the shadow player a 500 ms length and no preparation delay for the app's
		// notification sound resource.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://ca.altafen.focus/" + R.raw.notification),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * commit writes the preferences synchronously, so values saved before start are there when the
	 * activity reads them.
	 */
	private void save(int workTime, int breakTime) {
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putInt("workTime", workTime).putInt("breakTime", breakTime).commit();
	}

	private void start() {
		// setup takes the activity through create, start, resume and visible; the 100 ms advance
		// then runs posted work and layout.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		advance(100);
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Moves the clock in 100 ms steps, so work scheduled between steps runs at its own time rather
	 * than all at the end; a length that is not a multiple of 100 rounds up, e.g. 150 gives two
	 * steps, 200 ms.
	 */
	private void advance(long millis) {
		for (long step = 0; step < millis; step += 100) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Steps the clock until the run button is enabled again, for an hour at the most. */
	private void finishPeriod() {
		// 36000 steps of 100 ms caps the wait at 3600 s, so a run button that never re-enables
		// ends the loop instead of hanging.
		for (int step = 0; step < 36000 && !view(R.id.runButton).isEnabled(); step++) {
			advance(100);
		}
	}

	/** Like finishPeriod, but the busy main thread gets to its queue only every 1010 ms, so ticks run late. */
	private void finishPeriodLate() {
		// With the default 25 minutes this takes about 1486 passes (1500000 / 1010, rounded up);
		// the 3600 cap allows about 60 minutes.
		for (int step = 0; step < 3600 && !view(R.id.runButton).isEnabled(); step++) {
			SystemClock.sleep(1010);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** The ring's colour at a point on it: a fraction of its width and height. */
	private int ringColour(float x, float y) {
		HoloCircularProgressBar ring = view(R.id.mainTimer);
		// Draws the ring into an offscreen bitmap of its size, so the pixel read sees what native
		// graphics mode renders.
		Bitmap bitmap = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888);
		ring.draw(new Canvas(bitmap));
		// With the top as zero, (0.9, 0.5) samples the ring at three o'clock, (0.1, 0.5) at nine
		// and (0.5, 0.9) at six.
		return bitmap.getPixel((int) (x * ring.getWidth()), (int) (y * ring.getHeight()));
	}

	private int colour(int id) {
		return activity.getResources().getColor(id);
	}

	private Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Exactly one posted notification is required, so a leftover or doubled alert fails the
		// test.
		assertEquals(1, all.size());
		return all.get(0);
	}

	/**
	 * Sends down, a midpoint move, an end move and up along the vertical centre; equal from and to
	 * makes a tap. Returns whether the down was handled, which is false for a disabled target.
	 */
	private boolean swipe(View target, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		float y = target.getHeight() / 2f;
		boolean handled = target.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
		target.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
		advance(100);
		return handled;
	}

	@Test
	public void startShowsMainScreenAndSavedOrDefaultMinutes() {
		start();
		assertSame(Typeface.createFromAsset(activity.getAssets(), "fonts/HipsterScriptPro.otf"),
				((TextView) view(R.id.mainTitle)).getTypeface());
		assertSame(Typeface.createFromAsset(activity.getAssets(), "fonts/Quicksand.otf"),
				((TextView) view(R.id.runButton)).getTypeface());
		assertEquals(colour(R.color.work_dark), ringColour(0.5f, 0.9f));
		assertTrue(view(R.id.timerText).isShown());
		assertTrue(view(R.id.gripButton).isShown());
		assertFalse(view(R.id.settingsTitle).isShown());
		assertEquals("25", text(R.id.workValue));
		assertEquals("5", text(R.id.breakValue));
		// Default progress maps to minutes by offset: work 5 gives 25 (plus 20), break 4 gives 5
		// (plus 1).
		assertEquals(5, ((SeekBar) view(R.id.workSeekBar)).getProgress());
		assertEquals(4, ((SeekBar) view(R.id.breakSeekBar)).getProgress());
	}

	@Test
	public void workPeriodCountsDownAndFillsRing() {
		save(20, 1);
		start();
		view(R.id.runButton).performClick();
		assertEquals(activity.getString(R.string.runButton_running), text(R.id.runButton));
		advance(100);
		assertEquals("20:00", text(R.id.timerText));
		advance(1000);
		assertEquals("19:59", text(R.id.timerText));
		advance(10 * 60 * 1000);
		assertEquals("09:59", text(R.id.timerText));
		float progress = ((HoloCircularProgressBar) view(R.id.mainTimer)).getProgress();
		// About 10 of 20 minutes have passed, so the clockwise arc from the top should cover
		// roughly half.
		assertTrue(progress > 0.45f && progress < 0.55f);
		// Half filled: the right side is covered by the arc, the left still shows the dark
		// background.
		assertEquals(colour(R.color.work_light), ringColour(0.9f, 0.5f));
		assertEquals(colour(R.color.work_dark), ringColour(0.1f, 0.5f));
	}

	@Test
	public void workPeriodEndAlertsOnceAndTurnsToBreak() {
		save(20, 1);
		start();
		view(R.id.runButton).performClick();
		finishPeriod();
		assertEquals("00:00", text(R.id.timerText));
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		Notification notification = lastNotification();
		assertEquals("Focus", shadowOf(notification).getContentTitle());
		assertEquals("Work period done. Begin your break!", shadowOf(notification).getContentText());
		assertEquals(R.drawable.focus_notify, notification.icon);
		// INSISTENT repeats the sound until the notification is dealt with; AUTO_CANCEL removes it
		// when tapped.
		assertEquals(Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL, notification.flags);
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, tapped.getFlags());
		assertEquals(0f, ((HoloCircularProgressBar) view(R.id.mainTimer)).getProgress(), 0f);
		assertEquals(colour(R.color.break_dark), ringColour(0.9f, 0.5f));
		assertEquals(activity.getString(R.string.runButton_beginBreak), text(R.id.runButton));
		assertTrue(view(R.id.runButton).isEnabled());
		assertTrue(view(R.id.workSeekBar).isEnabled());
		assertTrue(view(R.id.breakSeekBar).isEnabled());
		assertEquals(View.INVISIBLE, view(R.id.disableWarning).getVisibility());
	}

	@Test
	public void workPeriodEndAlertsWhenTicksRunLate() {
		start();
		view(R.id.runButton).performClick();
		finishPeriodLate();
		assertEquals("00:00", text(R.id.timerText));
		assertTrue(players.get(0).isPlaying());
		// Late ticks must still reach 00:00 and fire the sound and the work-done notification.
		assertEquals("Work period done. Begin your break!", shadowOf(lastNotification()).getContentText());
	}

	@Test
	public void breakPeriodCountsBreakMinutesAndTurnsBackToWork() {
		save(20, 1);
		start();
		view(R.id.runButton).performClick();
		finishPeriod();
		view(R.id.runButton).performClick();
		advance(100);
		assertEquals("01:00", text(R.id.timerText));
		advance(1000);
		assertEquals("00:59", text(R.id.timerText));
		finishPeriod();
		assertEquals("00:00", text(R.id.timerText));
		assertEquals(2, players.size());
		assertEquals("Break period has finished.", shadowOf(lastNotification()).getContentText());
		assertEquals(colour(R.color.work_dark), ringColour(0.9f, 0.5f));
		assertEquals(activity.getString(R.string.runButton_begin), text(R.id.runButton));
		assertTrue(view(R.id.runButton).isEnabled());
	}

	@Test
	public void settingsOpenByButtonOrSwipeAndClose() {
		start();
		View content = activity.findViewById(android.R.id.content);
		view(R.id.gripButton).performClick();
		advance(100);
		assertTrue(view(R.id.settingsTitle).isShown());
		// A tap on the uncovered content closes the menu.
		swipe(content, content.getWidth() - 10, content.getWidth() - 10);
		assertFalse(view(R.id.settingsTitle).isShown());
		assertTrue(view(R.id.runButton).isEnabled());
		// A rightward drag from the left edge opens the left-side menu; the leftward drag below
		// closes it.
		swipe(content, 10, content.getWidth() / 2f);
		assertTrue(view(R.id.settingsTitle).isShown());
		swipe(content, content.getWidth() - 10, 10);
		assertFalse(view(R.id.settingsTitle).isShown());
	}

	@Test
	public void movedSeekBarsSetSavedMinutesOfNextPeriod() {
		start();
		view(R.id.gripButton).performClick();
		advance(100);
		SeekBar workSeekBar = view(R.id.workSeekBar);
		swipe(workSeekBar, workSeekBar.getWidth() / 2f, workSeekBar.getWidth());
		// Dragging to the right end gives the top progress, 40, which the offset of 20 turns into
		// 60 minutes.
		assertEquals(40, workSeekBar.getProgress());
		assertEquals("60", text(R.id.workValue));
		SeekBar breakSeekBar = view(R.id.breakSeekBar);
		swipe(breakSeekBar, breakSeekBar.getWidth() / 2f, 0);
		assertEquals(0, breakSeekBar.getProgress());
		assertEquals("1", text(R.id.breakValue));
		assertEquals(60, activity.getSharedPreferences("settings", 0).getInt("workTime", 0));
		assertEquals(1, activity.getSharedPreferences("settings", 0).getInt("breakTime", 0));
		view(R.id.runButton).performClick();
		advance(100);
		// The next period takes the newly saved 60 minutes.
		assertEquals("60:00", text(R.id.timerText));

		// A fresh activity must restore text and progress from the saved preferences.
		start();
		assertEquals("60", text(R.id.workValue));
		assertEquals("1", text(R.id.breakValue));
		assertEquals(40, ((SeekBar) view(R.id.workSeekBar)).getProgress());
		assertEquals(0, ((SeekBar) view(R.id.breakSeekBar)).getProgress());
	}

	@Test
	public void runningPeriodLocksSeekBarsAndRunButton() {
		save(20, 1);
		start();
		view(R.id.gripButton).performClick();
		view(R.id.runButton).performClick();
		advance(5000);
		assertTrue(view(R.id.disableWarning).isShown());
		assertFalse(view(R.id.breakSeekBar).isEnabled());
		SeekBar workSeekBar = view(R.id.workSeekBar);
		// A disabled seek bar does not handle the down, so the swipe returns false and progress
		// stays at 0, that is 20 minutes.
		assertFalse(swipe(workSeekBar, workSeekBar.getWidth() / 2f, workSeekBar.getWidth()));
		assertEquals(0, workSeekBar.getProgress());
		assertEquals("20", text(R.id.workValue));
		// checkedPerformClick throws for a view that cannot be clicked, here the disabled run
		// button.
		assertThrows(RuntimeException.class, () -> shadowOf((View) view(R.id.runButton)).checkedPerformClick());
		advance(1000);
		// 5000 ms, the swipe's 100 ms and 1000 ms make 6.1 s since the click, so 20:00 less 6
		// whole seconds is 19:54.
		assertEquals("19:54", text(R.id.timerText));
	}
}

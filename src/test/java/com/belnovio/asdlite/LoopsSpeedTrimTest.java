/*
 * Robolectric tests for the main screen's loop buttons and sliders, the speed, pitch and mix
 * sliders, the landscape DSP overlay, and the trim screen for loop points, all on a 12-second
 * file. Touches go through the view tree with a private event clock. The clock moves 50 ms per
 * event and another 1 s after each slider tap call, so taps within one call are close together and
 * separate calls are far apart. Playback tests start the player and poll its state with waitUntil
 * under a timeout. Loop positions are fractions of the playing time, and startSec and endSec turn
 * them into seconds.
 */
package com.belnovio.asdlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

/** Loops, speed/pitch/mix, trimming loop points, and the rules they rest on. */
public class LoopsSpeedTrimTest extends AppTestSupport {

	/**
	 * Event time in ms. Each synthetic event advances it, so no two events share a timestamp.
	 */
	private long time = 10000;

	private PlayerModel player() {
		return app().m_playerModel;
	}

	private MainActivity open12s() throws Exception {
		return startMainWith(writeWav("loops.wav", 12)).get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private float startSec() {
		// The position is a fraction of the playing time, for example 0.25 of 12 s gives 3 s.
		return player().GetStartPosition() * player().GetTotalPlayingTime();
	}

	private float endSec() {
		return player().GetEndPosition() * player().GetTotalPlayingTime();
	}

	/** Loop 0..1 s on a stopped player: set-start turns the loop on, set-end keeps the 1 s minimum. */
	private void oneSecondLoop(Activity a) {
		// On a stopped player at position 0, set-end at 0 would give an empty loop, so the end is
		// pushed out to the 1 s minimum.
		click(a, R.id.buttonStartPoint);
		click(a, R.id.buttonEndPoint);
		assertTrue(player().GetLoopOn());
		assertEquals(0f, startSec(), 0.001f);
		assertEquals(1f, endSec(), 0.001f);
	}

	private void touch(View v, int action, float x, float y) {
		time += 50;
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps a slider (taps times in a row) at a fraction of its track. */
	private void tap(Activity a, int id, float fraction, int taps) {
		SeekBar bar = (SeekBar) a.findViewById(id);
		int[] at = new int[2];
		bar.getLocationOnScreen(at);
		// The ends are tapped on the bar's outermost pixels, the rest on the track between them.
		float x = at[0] + (fraction <= 0 ? 0 : fraction >= 1 ? bar.getWidth() - 1
				: bar.getThumbOffset() + fraction * (bar.getWidth() - 2 * bar.getThumbOffset()));
		float y = at[1] + bar.getHeight() / 2f;
		for (int i = 0; i < taps; i++) {
			// Events go to the root view, which routes them to the bar by screen coordinates, as a
			// real touch would be.
			touch(bar.getRootView(), MotionEvent.ACTION_DOWN, x, y);
			touch(bar.getRootView(), MotionEvent.ACTION_UP, x, y);
		}
		time += 1000;
	}

	/** Drags a wheel up by the given number of items. */
	private void spin(Activity a, int id, int items) {
		WheelView wheel = (WheelView) a.findViewById(id);
		// One item's height is taken from a child row. Dragging up by items × height moves the
		// wheel by that many items, and a negative count drags down.
		int h = wheel.getChildAt(1).getHeight();
		touch(wheel, MotionEvent.ACTION_DOWN, 10, 1000);
		touch(wheel, MotionEvent.ACTION_MOVE, 10, 1000 - items * h);
		touch(wheel, MotionEvent.ACTION_UP, 10, 1000 - items * h);
	}

	private static int item(Activity a, int id) {
		return ((WheelView) a.findViewById(id)).getCurrentItem();
	}

	private TrimLoopsActivity longPressStart(MainActivity main) {
		main.findViewById(R.id.buttonStartPoint).performLongClick();
		Intent trim = shadowOf(main).getNextStartedActivity();
		assertEquals(TrimLoopsActivity.class.getName(), trim.getComponent().getClassName());
		TrimLoopsActivity activity = Robolectric.buildActivity(TrimLoopsActivity.class, trim).setup().get();
		// Runs work the trim screen posted during setup before the test reads its wheels and
		// buttons.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// ---------------------------------------------------------------- loops

	@Test
	public void loopButtonAndEndSliderMakeALoopThatPlaysAndWraps() throws Exception {
		MainActivity a = open12s();
		click(a, R.id.buttonLoop);
		assertTrue(player().GetLoopOn());
		// 0.1 of the 12 s track puts the end at about 1.2 s.
		tap(a, R.id.endSlider, 0.1f, 1);
		assertEquals(1.2f, endSec(), 0.1f);
		assertTrue(a.findViewById(R.id.buttonHalfLoop).isEnabled());

		click(a, R.id.buttonPlayStop);
		// While looping without a limit, the loops-left count stays at Integer.MAX_VALUE. It drops
		// below that only when the first loop ends, and playback must then go on from inside the
		// loop.
		waitUntil("the first loop's end", () -> player().GetLoopsLeftToPlay() < Integer.MAX_VALUE, 5000);

		assertTrue(player().IsPlaying());
		assertTrue(player().GetCurrentPosition() < player().GetEndPosition());
	}

	@Test
	public void stopAfterTwoLoopsEndsPlaybackAtTheLoopStart() throws Exception {
		MainActivity a = open12s();
		// Two loops are allowed. After the first wrap one is left, and after the second playback
		// must stop with the playhead back at the loop start.
		PlayerModel.loopsToPlay = 2;
		oneSecondLoop(a);

		click(a, R.id.buttonPlayStop);
		waitUntil("the first loop's end", () -> player().GetLoopsLeftToPlay() == 1, 5000);
		assertTrue(player().IsPlaying());
		waitUntil("the stop after the second loop", () -> !player().IsPlaying(), 5000);

		assertEquals(player().GetStartPosition(), player().GetCurrentPosition(), 0.0001f);
	}

	@Test
	public void waitBetweenLoopsShowsTheCountdownThenPlaysOn() throws Exception {
		MainActivity a = open12s();
		// A 2 s wait between loops. When the loop ends, the wait dialog must show with playback
		// stopped, and playback must resume with the dialog gone.
		AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS);
		AmazingApplication.waitBetweenLoopsSeconds = 2;
		oneSecondLoop(a);

		click(a, R.id.buttonPlayStop);
		waitUntil("the wait dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Wait Between Loops", shadowOf(dialog).getTitle().toString());
		assertFalse(player().IsPlaying());

		waitUntil("playback after the wait", () -> player().IsPlaying(), 6000);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void waitForLoopLengthRefusesALoopTooShortAtHigherSpeed() throws Exception {
		MainActivity a = open12s();
		AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN);
		// At the slider's right end the speed is 200 %, so the 1 s loop lasts 0.5 s. A wait of one
		// loop length is refused: playback stops with a toast and no wait dialog.
		tap(a, R.id.speedSlider, 1f, 1);
		oneSecondLoop(a);

		click(a, R.id.buttonPlayStop);
		waitUntil("the stop at the loop's end", () -> !player().IsPlaying(), 5000);
		runFor(100);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Loop is too short!. Can't wait before repeating it", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speedAndPitchChangeAtNewLoopsWithinTheirCounts() throws Exception {
		MainActivity a = open12s();
		ChangeAtNewLoopData d = player().changeAtNewLoopData;
		// The speed rises 10 % after every loop, one increment only. The pitch rises by 1 every
		// two loops, up to five increments. So after loop 1 the speed reads 110 % with the pitch
		// still 0.00, and after loop 2 the pitch reads 1.00.
		d.bChangeSpeedEnabled = true;
		d.iNumberOfLoopsBeforeNewSpeed = 1;
		d.iChangeSpeedByPercentAtNewLoop = 10;
		d.iChangeSpeedNumberIncrements = 1;
		d.bChangePitchEnabled = true;
		d.iNumberOfLoopsBeforeNewPitch = 2;
		d.iChangePitchAtNewLoop = 1;
		d.iChangePitchNumberIncrements = 5;
		oneSecondLoop(a);

		click(a, R.id.buttonPlayStop);
		waitUntil("110 % after the first loop", () -> text(a, R.id.textViewSpeedValue).equals("110 %"), 5000);
		assertEquals("0.00", text(a, R.id.textViewPitchValue));
		waitUntil("pitch 1.00 after the second loop", () -> text(a, R.id.textViewPitchValue).equals("1.00"), 5000);
	}

	// ---------------------------------------------------------------- speed, pitch, mix

	@Test
	public void portraitSlidersSetSpeedPitchMixAndDoubleTapResets() throws Exception {
		MainActivity a = open12s();
		// The speed end gives 200 % and a time stretch of 0.5, the inverse of the speed. Pitch at
		// 0.68 is progress 680, which is (680 − 500) / 500 × 12 = 4.32 semitones, snapped to 4.00.
		// The mix end gives 0/100.
		tap(a, R.id.speedSlider, 1f, 1);
		tap(a, R.id.pitchSlider, 0.68f, 1);
		tap(a, R.id.mixSlider, 1f, 1);
		assertEquals("200 %", text(a, R.id.textViewSpeedValue));
		assertEquals("4.00", text(a, R.id.textViewPitchValue));
		assertEquals("0/100", text(a, R.id.textViewMixValue));
		assertEquals(0.5f, player().GetTimeStretch(), 0.001f);

		for (int id : new int[] { R.id.speedSlider, R.id.pitchSlider, R.id.mixSlider }) {
			// Two quick taps in the middle of each slider reset it to progress 500, its neutral
			// value.
			tap(a, id, 0.5f, 2);
			assertEquals(500, ((SeekBar) a.findViewById(id)).getProgress());
		}
		assertEquals("100 %", text(a, R.id.textViewSpeedValue));
		assertEquals("0.00", text(a, R.id.textViewPitchValue));
		assertEquals("50/50", text(a, R.id.textViewMixValue));

		// In portrait the DSP overlay closes itself as soon as it is set up.
		assertTrue(Robolectric.buildActivity(DSPOverlayActivity.class).setup().get().isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeDspOverlayChangesSpeedPitchMixAndResets() throws Exception {
		MainActivity main = open12s();
		click(main, R.id.buttonDSP);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DSPOverlayActivity.class.getName(), intent.getComponent().getClassName());
		DSPOverlayActivity a = Robolectric.buildActivity(DSPOverlayActivity.class, intent).setup().get();
		assertFalse(a.isFinishing());

		// The left ends of the full ranges are 25 % speed, −12 semitones and the mix fully left.
		tap(a, R.id.speedSlider, 0f, 1);
		tap(a, R.id.pitchSlider, 0f, 1);
		tap(a, R.id.mixSlider, 0f, 1);
		assertEquals("25 % of full speed", text(a, R.id.textViewSpeed));
		assertEquals("Pitch: -12.00 semitones", text(a, R.id.textViewPitch));
		assertEquals("Mix: Left 100 Right 0", text(a, R.id.textViewMix));

		click(a, R.id.buttonDSPReset);
		assertEquals(1f, player().GetTimeStretch(), 0f);
		assertEquals(0f, player().GetPitch(), 0f);
		assertEquals(0.5f, player().GetMix(), 0f);
		assertEquals("100 % of full speed", text(a, R.id.textViewSpeed));
		for (int id : new int[] { R.id.speedSlider, R.id.pitchSlider, R.id.mixSlider })
			assertEquals(500, ((SeekBar) a.findViewById(id)).getProgress());
	}

	@Test
	public void sliderEndsFollowTheLimitRangeSettingsAndPitchSnapsOnlyInFullRangeAtRegularPrecision() throws Exception {
		MainActivity a = open12s();
		// A drag with the finger 100 px below the bar moves the pitch in fine steps, unsnapped.
		View pitchBar = a.findViewById(R.id.pitchSlider), root = pitchBar.getRootView();
		int[] at = new int[2];
		pitchBar.getLocationOnScreen(at);
		float x = at[0] + pitchBar.getWidth() / 2f, y = at[1] + pitchBar.getHeight() / 2f;
		touch(root, MotionEvent.ACTION_DOWN, x, y);
		for (int dx = 10; dx <= 30; dx += 10)
			touch(root, MotionEvent.ACTION_MOVE, x + dx, y + 100);
		touch(root, MotionEvent.ACTION_UP, x + 30, y + 100);
		// The finger is 100 px below the bar and moves 30 px in fine steps, so the pitch lands
		// near 0.26 rather than on a whole step.
		assertEquals(0.26f, player().GetPitch(), 0.1f);
		time += 1000;

		// The full range's ends are those of the portrait test; in the limited range the same tap
		// gives 150 %, and pitch 0.68 of the way gives about +1.08 (unsnapped, not +4).
		AmazingApplication.bLimitSpeedRange = true;
		AmazingApplication.bLimitPitchRange = true;
		tap(a, R.id.speedSlider, 1f, 1);
		assertEquals("150 %", text(a, R.id.textViewSpeedValue));
		tap(a, R.id.pitchSlider, 0.68f, 1);
		float pitch = player().GetPitch();
		assertEquals(1.08f, pitch, 0.05f);

		// Back in the full range the slider shows where the same values sit there.
		AmazingApplication.bLimitSpeedRange = false;
		AmazingApplication.bLimitPitchRange = false;
		click(a, R.id.buttonRewind);
		// 150 % on the full scale, where 100 % is 500 and 200 % is 1000, is 500 + 0.5 × 500 = 750.
		// The pitch maps the same way, for example 1.08 gives 500 + 1.08 / 12 × 500 = 545.
		assertEquals(750, ((SeekBar) a.findViewById(R.id.speedSlider)).getProgress());
		assertEquals(Math.round(500 + pitch / 12 * 500), ((SeekBar) a.findViewById(R.id.pitchSlider)).getProgress());
	}

	// ---------------------------------------------------------------- trimming loop points

	@Test
	public void longPressOnSetStartTrimsTheStartByOneSecondAndRegretUndoes() throws Exception {
		MainActivity main = open12s();
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.buttonStartPoint).performLongClick();
		// With no loop, a long press on set-start opens nothing. Set-start turns the loop on, and
		// after that the long press opens the trim screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		click(main, R.id.buttonStartPoint);

		TrimLoopsActivity a = longPressStart(main);
		// Apply stays disabled until a wheel has changed the point.
		assertFalse(a.findViewById(R.id.buttonApply).isEnabled());
		spin(a, R.id.sec, 1);
		assertTrue(a.findViewById(R.id.buttonApply).isEnabled());
		click(a, R.id.buttonApply);
		assertEquals(1f, startSec(), 0.001f);
		assertEquals("Trim Loop    0:01:000", a.getTitle().toString());
		assertEquals(2, item(a, R.id.sec));

		// Regret must restore the start to 0 s, disable itself and move the seconds wheel back.
		click(a, R.id.buttonRegret);
		assertEquals(0f, startSec(), 0.001f);
		assertFalse(a.findViewById(R.id.buttonRegret).isEnabled());
		assertEquals(3, item(a, R.id.sec));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void wheelsCarryIntoTheNextWheelAndStayWithinTheLoop() throws Exception {
		MainActivity main = open12s();
		oneSecondLoop(main);
		// The loop is doubled to 0..2 s, so the start can move up to 1 s before the end.
		click(main, R.id.buttonDoubleLoop);
		TrimLoopsActivity a = longPressStart(main);

		// Ten steps on the 10 ms wheel carry one step into the 100 ms wheel, and nine steps on
		// that wheel carry into the seconds wheel.
		spin(a, R.id.ms10, 10);
		assertEquals(91, item(a, R.id.ms100));
		assertEquals(90, item(a, R.id.ms10));
		spin(a, R.id.ms100, 9);
		assertEquals(3, item(a, R.id.sec));
		assertEquals(90, item(a, R.id.ms100));

		// The start may come no nearer than 1 s to the end (2 s) and go no lower than 0.
		spin(a, R.id.ms10, 1);
		assertEquals(90, item(a, R.id.ms10));
		spin(a, R.id.sec, -2);
		assertEquals(2, item(a, R.id.sec));
		assertFalse(a.findViewById(R.id.buttonApply).isEnabled());
	}

	@Test
	public void startAndEndSlidersKeepTheLoopAtLeastOneSecond() throws Exception {
		MainActivity a = open12s();
		click(a, R.id.buttonLoop);
		// A start at 11 s pushes the end to 12 s to keep 1 s. An end tap at 0.5, which would fall
		// before the start, leaves the end at 12 s.
		tap(a, R.id.startSlider, 1f, 1);
		assertEquals(11f, startSec(), 0.01f);
		assertEquals(12f, endSec(), 0.01f);
		tap(a, R.id.endSlider, 0.5f, 1);
		assertEquals(12f, endSec(), 0.01f);

		// The start goes to about 1.2 s. An end tap at 0.05, about 0.6 s, is raised to start + 1
		// s, and the end slider, scaled to 10000, must show the raised end.
		tap(a, R.id.startSlider, 0.1f, 1);
		tap(a, R.id.endSlider, 0.05f, 1);
		assertEquals(startSec() + 1f, endSec(), 0.01f);
		assertEquals(player().GetEndPosition(), ((SeekBar) a.findViewById(R.id.endSlider)).getProgress() / 10000f, 0.0002f);
	}

	@Test
	public void halfDoubleAndSlideStopAtTheirLimits() throws Exception {
		MainActivity a = open12s();
		oneSecondLoop(a);
		// Halving a 1 s loop would break the minimum, so the button is disabled and a click leaves
		// the end at 1 s.
		assertFalse(a.findViewById(R.id.buttonHalfLoop).isEnabled());
		click(a, R.id.buttonHalfLoop);
		assertEquals(1f, endSec(), 0.001f);

		click(a, R.id.buttonDoubleLoop);
		assertEquals(2f, endSec(), 0.001f);
		assertFalse(a.findViewById(R.id.buttonSlideLoopBackward).isEnabled());
		click(a, R.id.buttonSlideLoopBackward);
		assertEquals(0f, startSec(), 0.001f);

		// Each slide moves the 2 s loop by its own length. Five slides reach 10..12 s, and the
		// sixth is refused at the file's end, as is doubling there.
		for (int i = 0; i < 6; i++)
			click(a, R.id.buttonSlideLoopForward);
		assertEquals(10f, startSec(), 0.001f);
		assertEquals(12f, endSec(), 0.001f);
		assertFalse(a.findViewById(R.id.buttonSlideLoopForward).isEnabled());
		assertFalse(a.findViewById(R.id.buttonDoubleLoop).isEnabled());
		click(a, R.id.buttonDoubleLoop);
		assertEquals(12f, endSec(), 0.001f);

		// Halving gives 10..11 s, and sliding back moves it by the new 1 s length to 9..10 s.
		click(a, R.id.buttonHalfLoop);
		click(a, R.id.buttonSlideLoopBackward);
		assertEquals(9f, startSec(), 0.001f);
		assertEquals(10f, endSec(), 0.001f);
	}

	/** The playhead with a loop: a forward step past the loop end moves the end out only with the setting on. */
	@Test
	public void forwardPastTheLoopEndExtendsItOnlyWhenTheSettingAllows() throws Exception {
		MainActivity a = open12s();
		oneSecondLoop(a);
		View forward = a.findViewById(R.id.buttonForward);
		for (boolean mayExtend : new boolean[] { false, true }) {
			AmazingApplication.forwardRewindMayExtendLoop = mayExtend;
			// The playhead is put at 0.5 s, given as a fraction of 12 s. The forward step passes
			// the 1 s end, so the playhead ends on the loop end, which moves to 2 s only when the
			// setting is on.
			player().SetCurrentPosition(0.5f / 12);
			touch(forward, MotionEvent.ACTION_DOWN, 5, 5);
			touch(forward, MotionEvent.ACTION_UP, 5, 5);
			assertEquals(mayExtend ? 2f : 1f, endSec(), 0.001f);
			assertEquals(player().GetEndPosition(), player().GetCurrentPosition(), 0.0001f);
		}
	}
}

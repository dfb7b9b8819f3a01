/*
 * Robolectric tests that start MainActivity and check its first screen: the portrait player with
 * its three sliders and no DSP button, the landscape layout with the reverse, the first-run page
 * launched on a fresh install, and a WAV file opened through a view intent and loaded as the song.
 */
package com.belnovio.asdlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

/** The app starts and shows its player; the first run shows the first-run page. */
public class StartTest extends AppTestSupport {

	@Test
	public void freshInstallShowsPortraitPlayerAndFirstRunPage() {
		MainActivity activity = startMain().get();

		assertEquals("No Song Loaded", ((TextView) activity.findViewById(R.id.textViewSongTitle)).getText().toString());
		// With no song loaded, play/stop stays disabled; viewIntentOpensWav checks that it turns
		// on once a file is opened.
		assertFalse(activity.findViewById(R.id.buttonPlayStop).isEnabled());
		assertNotNull(activity.findViewById(R.id.speedSlider));
		assertNotNull(activity.findViewById(R.id.pitchSlider));
		assertNotNull(activity.findViewById(R.id.mixSlider));
		assertNull(activity.findViewById(R.id.buttonDSP));

		// getNextStartedActivity returns the first start Robolectric recorded, or null if none, so
		// a missing first-run launch fails on the next line.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		// The -1 default makes a missing extra fail instead of passing.
		assertEquals(2L, started.getLongExtra("Is_Web_View_Intent_String", -1));
	}

	/**
	 * The land qualifier makes Robolectric load the landscape resources.
	 */
	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsDspButtonInsteadOfSliders() {
		MainActivity activity = startMain().get();

		assertNotNull(activity.findViewById(R.id.buttonDSP));
		assertNull(activity.findViewById(R.id.speedSlider));
		assertNull(activity.findViewById(R.id.pitchSlider));
		assertNull(activity.findViewById(R.id.mixSlider));
	}

	@Test
	public void viewIntentOpensWav() throws Exception {
		// The 4 passed here comes back below as 4.0 s of playing time and as the 0:04 loop end.
		File wav = writeWav("start.wav", 4);
		MainActivity activity = startMainWith(wav).get();

		assertEquals("start.wav", ((TextView) activity.findViewById(R.id.textViewSongTitle)).getText().toString());
		assertTrue(activity.findViewById(R.id.buttonPlayStop).isEnabled());
		assertEquals(4.0f, app().m_playerModel.GetTotalPlayingTime(), 0.01f);
		assertEquals("0:04", ((TextView) activity.findViewById(R.id.textViewLoopEndTime)).getText().toString());
	}
}

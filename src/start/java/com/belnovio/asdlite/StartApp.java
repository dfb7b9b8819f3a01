/*
 * Runs the app once in the test host and reports on it instead of asserting anything. It builds
 * the launch intent, grants storage, brings MainActivity fully up and runs its posted work. Then
 * it prints the activities the start launched and every visible text, and saves a 480 by 800
 * picture of the screen.
 */
package com.belnovio.asdlite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app in its host (Robolectric) the way the launcher does, through
 * AmazingApplication and MainActivity. With -Daudio=FILE the file is opened by an ACTION_VIEW
 * intent, as a file manager would. Prints the title and the texts on screen and writes
 * target/start-screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// With no audio property the empty default keeps the plain launcher start.
		String audio = System.getProperty("audio", "");
		if (!audio.isEmpty())
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(audio).getAbsoluteFile()));
		// the user granted storage access at an earlier start
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// setup() takes the activity through create, start and resume, as a real launch does.
		Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs what the start-up posted to the main thread, so the texts and screens reflect it.
		ShadowLooper.idleMainLooper();

		System.out.println("Title: " + activity.getTitle());
		Intent next;
		// Drains the queue of intents the activity started; intents without a component, such as
		// choosers, are not printed.
		while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null)
			if (next.getComponent() != null)
				System.out.println("Started: " + next.getComponent().getShortClassName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// The decor view gets no size in this host, so it is measured and laid out at exactly 480
		// by 800 before it is drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
				System.out.println("  " + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}

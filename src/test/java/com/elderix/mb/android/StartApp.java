/*
 * Starts the app under Robolectric with native graphics, prints the text of every visible text
 * view in its window, then lays the window out at a fixed 720 by 1280 size and saves it as a PNG.
 * The app is started by Host.startApp, the text walk runs on the window's decor view, and the same
 * view is then measured, laid out and drawn into a bitmap.
 */
package com.elderix.mb.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.mb.android.ui.MainActivity;

/**
 * Starts the app under Robolectric as Android would (mvn -B test -Dtest=StartApp), with the
 * server stand-in running, prints the texts on screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		MainActivity activity = Host.startApp();
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		// Measure and layout must both run before drawing, or the views have no size and the
		// bitmap stays empty; the 720 by 1280 bitmap matches these bounds.
		screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Writes to the buildDir system property's directory, or to target when it is not set.
		File png = new File(System.getProperty("buildDir", "target"), "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped along with its whole subtree, so hidden pages
		// print nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out; a Button is also a TextView, so button labels print as well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

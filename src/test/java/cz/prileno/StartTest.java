/*
 * Starts MainActivity on a prepared device and lays its window out at 720x1280. It reads the
 * main-menu labels from the grid's adapter and checks that search and settings are among them. It
 * then draws the window into a bitmap, which native graphics mode fills with real pixels, and
 * saves it as a PNG.
 */
package cz.prileno;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The start: MainActivity under Robolectric with the real manifest, theme and resources. It
 * prints the labels of the main menu and writes a picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void showsMainMenu() throws Exception {
		// Resets the app's singletons and fakes mounted storage and the USB broadcast before
		// MainActivity starts.
		TestData.setUpDevice();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out the decor view at 720x1280 matches the bitmap below, so the
		// drawing fills it.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);

		GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.main_grid).getView();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			labels.add(((Button) grid.getAdapter().getView(i, null, grid)).getText().toString());
		System.out.println("Main menu: " + labels);
		assertTrue(labels.contains(activity.getString(R.string.mm_search)));
		assertTrue(labels.contains(activity.getString(R.string.mm_settings)));

		Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// The path is relative to the working directory, and the target folder must exist or the
		// stream cannot open.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

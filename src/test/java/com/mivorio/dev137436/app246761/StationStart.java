package com.mivorio.dev137436.app246761;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start, not a test: runs the launcher screen under Robolectric (its host here)
 * against the station stand-in on port 8000 and saves the screen to target/station.png.
 * Run with: mvn -B test -Dtest=StationStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationStart {
	@Test
	public void run() throws Exception {
		// The host's side of MediaPlayer: the station's streams can be played.
		for (String url : new String[] { "http://127.0.0.1:8000/stream", "http://127.0.0.1:8000/listen.pls" }) {
			// ShadowMediaPlayer plays a data source only if it has media info for it; these two
			// get a duration of -1 and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(-1, 0));
		}
		AppHost host = new AppHost();
		Radio22797 screen = host.start();
		View decor = screen.getWindow().getDecorView();
		// The bitmap takes the size the decor view got when the screen started, and it holds real
		// pixels only because the class runs in NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		File file = new File("target/station.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Station screen saved to " + file.getAbsolutePath());
	}
}

/*
 * Launches the app once on Robolectric's phone and writes a freshly rendered frame to a PNG under
 * target. It then prints the activity's name, whether the service got a surface view and the
 * file's path.
 */
package com.altaza.illuminator;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric's phone and saves its screen: mvn -B test -Dtest=FlashlightStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightStart {
	@Test
	public void start() throws Exception {
		Phone.setUp();
		ActivityController<FlashlightActivity> app = Phone.launch();
		File png = new File("target/flashlight-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Phone.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + app.get().getLocalClassName()
				+ (Phone.service.getMySurfaceView() != null ? ", bound to FlashlightService" : "")
				+ "; screen saved to " + png.getAbsolutePath());
		// Runs the activity down to destroyed before the test ends, since Phone.tearDown is not
		// called here.
		app.pause().stop().destroy();
	}
}

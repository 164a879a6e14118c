/*
 * Launches MainTab against a fresh servers' replacement and saves a picture of its first screen;
 * native graphics mode makes the drawing real pixels.
 */
package com.weltaria.photo4nex;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the servers' replacement, then the app as a user opens it from the launcher
 * (JtApplication first, then MainTab), and a picture of its first screen in target/start.png.
 * Run by the README's start command only (mvn test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("servers' replacement at " + Host.server().url());
		Host.install();
		ActivityController<MainTab> controller = Robolectric.buildActivity(MainTab.class).setup();
		// Gives the app's threads three seconds; settle with an always-true condition then idles
		// the main looper once to take what they posted.
		Thread.sleep(3000);
		Host.settle(() -> true);
		File picture = new File("target/start.png");
		Host.picture(controller.get(), picture);
		System.out.println("MainTab shown on " + Build.MODEL + "; picture in " + picture);
	}
}

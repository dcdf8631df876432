/*
 * Drives the host-app flow from start to end under Robolectric and prints the engine's log instead
 * of asserting on it. It builds an activity, fills the ad data and codes from system properties
 * with defaults, shows the ad, runs one sizing and one frame on the GL thread, and dumps
 * engine.log.
 */
package com.galsavan.android.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's start, as a host app uses it: fill an AdData and an AdCommon, show the 3D ad, and
 * read what the engine received. Run it as the README says; its values come from -D properties.
 */
@RunWith(RobolectricTestRunner.class)
public class Ad3dviewExample {
	@Test
	public void showAd() throws Exception {
		// setup() takes the activity through create, start and resume, so it can host the ad
		// dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdData adData = new AdData();
		adData.init();
		adData.setAdShape(System.getProperty("ad.shape", "popup_3d"));
		adData.setShapeInfo(System.getProperty("ad.shapeInfo", "shape/main.lua"));
		adData.setLink(System.getProperty("ad.link", "link/main.lua"));
		adData.setId(System.getProperty("ad.id", "ad1"));
		// An empty logo is the default, and the tests show that no setAdLogo message is sent for
		// it.
		adData.setLogoImg(System.getProperty("ad.logo", ""));
		AdCommon adCommon = new AdCommon();
		adCommon.setAppCode(System.getProperty("ad.appCode", "app1"));
		adCommon.setScode(System.getProperty("ad.scode", "scode1"));

		Ad3dview ad = new Ad3dview(activity, adData, adCommon);
		ad.show();
		// This runs the work posted on the main thread, so the dialog is laid out and its contents
		// view exists before the GL part.
		shadowOf(Looper.getMainLooper()).idle();
		// the GL thread's part: the first size, then one frame
		Ad3dviewTest.onGlThread(ad, () -> {
			// The first size starts the engine, which writes "init 480 800" as the first log line.
			Ad3dviewTest.contentsView(ad).onSurfaceChanged(null, 480, 800);
			Ad3dviewTest.contentsView(ad).onDrawFrame(null);
		});

		// engine.log sits in the tridad folder that TriDLoader creates.
		for (String line : Files.readAllLines(new File(activity.getFilesDir(), "tridad/engine.log").toPath())) {
			System.out.println("engine: " + line);
		}
	}
}

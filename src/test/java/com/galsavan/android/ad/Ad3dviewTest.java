/*
 * Tests Ad3dview from end to end against a local HTTP server that serves only a logo. showAd
 * builds and shows an ad and then runs the GL callbacks by hand on the view's render thread. The
 * assertions read the engine's log file to see what reached the engine. Messages from the contents
 * are injected through the private browser field and followed by a main-looper idle, so the
 * dialogs and intents they cause can be inspected.
 */
package com.galsavan.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;
import com.zenvedex.tridad.TriDBrowser;
import com.zenvedex.tridad.TriDContentsView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Ad3dviewTest {
	/**
	 * These fixed bytes are served as the logo, and the logo test compares the downloaded file
	 * with them.
	 */
	private static final byte[] LOGO = "logo-bytes".getBytes(StandardCharsets.UTF_8);
	private HttpServer server;
	private String base;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back afterwards for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
			// Only /logo.png is found. Any other path gets a 404 with length -1, which means the
			// response has no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? LOGO.length : -1);
			if (found) {
				exchange.getResponseBody().write(LOGO);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Every ad gets the same id, serial and codes, so the assertions can look for them in the log;
	 * only the shape and the logo vary.
	 */
	private Ad3dview showAd(String shape, String logo) throws Exception {
		AdData adData = new AdData();
		adData.init();
		adData.setAdShape(shape);
		adData.setShapeInfo("shape/main.lua");
		adData.setLink("link/main.lua");
		adData.setId("ad7");
		adData.setIserial("ser9");
		adData.setLogoImg(logo);
		AdCommon adCommon = new AdCommon();
		adCommon.setAppCode("app1");
		adCommon.setScode("sc2");
		Ad3dview ad = new Ad3dview(activity, adData, adCommon);
		ad.show();
		shadowOf(Looper.getMainLooper()).idle();
		// The three callbacks mirror what a real surface does: create, size and first frame.
		onGlThread(ad, () -> {
			contentsView(ad).onSurfaceCreated(null, null);
			contentsView(ad).onSurfaceChanged(null, 480, 800);
			contentsView(ad).onDrawFrame(null);
		});
		return ad;
	}

	/**
	 * This relies on Ad3dview's layout: the content frame's first child is a ViewGroup whose first
	 * child is the TriDContentsView.
	 */
	static TriDContentsView contentsView(Dialog dialog) {
		ViewGroup content = dialog.findViewById(android.R.id.content);
		return (TriDContentsView)((ViewGroup)content.getChildAt(0)).getChildAt(0);
	}

	// Runs the GL thread's part on the view's own render thread, after what is queued there.
	static void onGlThread(Dialog dialog, Runnable part) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Events queued to the render thread run in order, so when this part runs, everything
		// queued before it has already run.
		contentsView(dialog).queueEvent(() -> {
			part.run();
			done.countDown();
		});
		// The ten-second limit makes a stuck render thread fail the test instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private List<String> engineLog() throws Exception {
		return Files.readAllLines(new File(activity.getFilesDir(), "tridad/engine.log").toPath());
	}

	// The engine calls back into TriDBrowser.notifyToAndroid as the contents send a message.
	private void sendFromContents(Ad3dview ad, String msgType, String msg) throws Exception {
		Field browser = TriDContentsView.class.getDeclaredField("browser");
		browser.setAccessible(true);
		((TriDBrowser)browser.get(contentsView(ad))).notifyToAndroid(msgType, msg);
		// The idle lets the main-thread reactions to the message, such as a dialog or a started
		// activity, take place before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void popupShapeOpensShapeInfoAndHandsTheEngineTheAdAndLogo() throws Exception {
		// The mixed-case "Popup_3D" still opens shapeInfo, so this test shows that the shape is
		// matched without regard to case.
		showAd("Popup_3D", base + "/logo.png");
		List<String> log = engineLog();
		assertEquals("init 480 800", log.get(0));
		assertTrue(log.contains("notify _GO_TO_URL shape/main.lua"));
		assertTrue(log.contains("notify setAdCd ad7"));
		assertTrue(log.contains("notify setAppCode app1"));
		assertTrue(log.contains("notify setScode sc2"));
		assertTrue(log.contains("notify setContentsOption showCloseButton"));
		assertTrue(log.contains("notify setIserial ser9"));
		String logoLine = log.stream().filter(l -> l.startsWith("notify setAdLogo ")).findFirst().get();
		// The logo path is the rest of the setAdLogo line, that is, the local file the image was
		// downloaded into.
		File logo = new File(logoLine.substring("notify setAdLogo ".length()));
		assertTrue(logo.getPath().startsWith(activity.getCacheDir().getPath()));
		assertEquals(new String(LOGO, StandardCharsets.UTF_8), new String(Files.readAllBytes(logo.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void otherShapeOpensLinkAndAMissingLogoIsNotSent() throws Exception {
		// "banner" is not the popup shape, so the link opens. /gone.png returns a 404, so the logo
		// fetch yields null and no setAdLogo is sent.
		showAd("banner", base + "/gone.png");
		assertTrue(engineLog().contains("notify _GO_TO_URL link/main.lua"));
		assertFalse(engineLog().stream().anyMatch(l -> l.startsWith("notify setAdLogo")));
		// The log is deleted so that the next checks see only the second ad's lines.
		new File(activity.getFilesDir(), "tridad/engine.log").delete();
		showAd("popup_3d", "");
		assertTrue(engineLog().contains("notify _GO_TO_URL shape/main.lua"));
		assertFalse(engineLog().stream().anyMatch(l -> l.startsWith("notify setAdLogo")));
	}

	@Test
	public void webLinkOpensABrowserAndCloseMessageDismissesTheAd() throws Exception {
		Ad3dview ad = showAd("popup_3d", "");
		// This asks the ad to open a web page, which should start a browsable VIEW intent and
		// leave the ad showing.
		sendFromContents(ad, "_SHOW_WEB_", "https://example.com/page");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("https://example.com/page", web.getDataString());
		assertTrue(ad.isShowing());
		// The close message from the contents dismisses the ad dialog.
		sendFromContents(ad, "on3DViewClosed", "");
		assertFalse(ad.isShowing());
	}

	@Test
	public void movieMessagePlaysTheLinkAndTellsTheContentsWhenItEnds() throws Exception {
		Ad3dview ad = showAd("popup_3d", "");
		sendFromContents(ad, "onShowMovie", base + "/movie.mp4");
		// The movie dialog is the most recent dialog that was shown.
		Dialog movie = ShadowDialog.getLatestDialog();
		assertTrue(movie instanceof AdMediaView && movie.isShowing());
		View video = ((ViewGroup)movie.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(base + "/movie.mp4", shadowOf((VideoView)video).getVideoURIString());

		// The completion listener is called by hand because the video never plays under
		// Robolectric.
		shadowOf((VideoView)video).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(movie.isShowing());
		// The finish message reaches the engine only during a frame, so one frame is drawn first.
		// The trailing space shows that the message text is empty.
		onGlThread(ad, () -> contentsView(ad).onDrawFrame(null));
		assertTrue(engineLog().contains("notify onMovieFinished "));

		sendFromContents(ad, "onShowMovie", base + "/broken.mp4");
		movie = ShadowDialog.getLatestDialog();
		video = ((ViewGroup)movie.findViewById(android.R.id.content)).getChildAt(0);
		// An error dismisses the dialog whatever the error codes are.
		shadowOf((VideoView)video).getOnErrorListener().onError(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(movie.isShowing());
	}
}

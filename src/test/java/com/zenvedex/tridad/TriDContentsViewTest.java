/*
 * Tests TriDContentsView against a real TriDBrowser and drives its GL thread by hand. setUp runs a
 * first create, size and frame there, so the engine is already started with "init 320 240". Each
 * test then makes UI-thread calls, flushes the render queue through onGlThread, and reads
 * engine.log or the browser's private state to see what arrived and in what order.
 */
package com.zenvedex.tridad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TriDContentsViewTest {
	private File enginePath;
	private TriDContentsView view;
	private TriDBrowser browser;

	@Before
	public void setUp() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		enginePath = new File(context.getFilesDir(), "engine");
		enginePath.mkdirs();
		// This uses no asset package, start page a/main.lua and loadDirectly set to true.
		view = new TriDContentsView(context, null, "a/main.lua", null, null, enginePath.getPath(), false, true);
		// The private browser is read by reflection so that the sound test can call it directly.
		browser = (TriDBrowser)field(view, "browser");
		onGlThread(() -> {
			view.onSurfaceCreated(null, null);
			view.onSurfaceChanged(null, 320, 240);
			view.onDrawFrame(null);
		});
	}

	// Does the GL thread's part on the view's render thread, after what is queued there.
	private void onGlThread(Runnable part) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			part.run();
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	private List<String> engineLog() throws Exception {
		return Files.readAllLines(new File(enginePath, "engine.log").toPath());
	}

	@Test
	public void touchesReachTheEngineAsMouseMessages() throws Exception {
		// The arguments are down time, event time, action, x, y and meta state.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 22, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 24, 0));
		// An empty part flushes the queue, because the touch runnables queued before it have run
		// by the time it finishes.
		onGlThread(() -> {});
		List<String> log = engineLog();
		// Down at x=10, y=20 is logged with lParam (20<<16)|10 = 1310730. The index is above 0
		// because the init line comes first.
		int down = log.indexOf("touchMessage 0x0201 0 " + ((20 << 16) | 10));
		assertTrue(down > 0);
		assertEquals("touchMessage 0x0200 0 " + ((22 << 16) | 11), log.get(down + 1));
		assertEquals("touchMessage 0x0202 0 " + ((24 << 16) | 12), log.get(down + 2));
	}

	@Test
	public void hiddenWindowPausesSoundsAndTheEngine() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		File sound = new File(enginePath, "bgm.ogg");
		Files.write(sound.toPath(), new byte[] { 1 });
		int[] id = new int[1];
		// Sounds are started on the render thread, where the engine would normally call playSound.
		onGlThread(() -> id[0] = browser.playSound(sound.getPath(), 1f, true, true));
		@SuppressWarnings("unchecked")
		MediaPlayer player = ((HashMap<Integer, MediaPlayer>)field(browser, "soundMap")).get(id[0]);
		assertTrue(player.isPlaying());

		// Dispatching GONE reaches onWindowVisibilityChanged, which queues a background pause.
		view.dispatchWindowVisibilityChanged(View.GONE);
		onGlThread(() -> {});
		assertFalse(player.isPlaying());
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		onGlThread(() -> {});
		assertTrue(player.isPlaying());
		List<String> log = engineLog();
		int background = log.indexOf("notify _GO_TO_BACKGROUND true");
		assertTrue(background > 0);
		// Going to the background and back logs true and then false, one after the other.
		assertEquals("notify _GO_TO_BACKGROUND false", log.get(background + 1));
	}

	@Test
	public void newSurfaceTellsTheEngineTheDeviceWasLostThenResizes() throws Exception {
		onGlThread(() -> {
			// A second surface arrives for a live engine, so the device-lost messages are logged
			// before the new size.
			view.onSurfaceCreated(null, null);
			view.onSurfaceChanged(null, 640, 480);
		});
		List<String> log = engineLog();
		assertEquals("init 320 240", log.get(0));
		int lost = log.indexOf("notify _DEVICE_LOST true");
		assertTrue(lost > 0);
		assertEquals("notify _DEVICE_LOST false", log.get(lost + 1));
		assertEquals("setSize 640 480", log.get(lost + 2));
	}

	@Test
	public void messagesFromAnotherThreadArriveInOrderAtTheNextFrame() throws Exception {
		// Calling from a thread that is neither the UI thread nor the render thread shows that
		// these calls only queue their messages.
		Thread other = new Thread(() -> {
			view.goToApp("b/main.lua", "x=1");
			view.notify("m1", "one");
		});
		other.start();
		other.join();
		// Nothing is applied until the render thread draws a frame.
		assertFalse(engineLog().contains("notify m1 one"));
		onGlThread(() -> view.onDrawFrame(null));
		List<String> log = engineLog();
		// The url arrives quoted, with the argument after it. It is followed by the loading GUI
		// file, then the queued notify, and finally the frame's run.
		int go = log.indexOf("notify _GO_TO_URL \"b/main.lua\" x=1");
		assertTrue(go > 0);
		assertTrue(log.get(go + 1).startsWith("notify _SET_LOADING_GUI_FILE "));
		assertEquals("notify m1 one", log.get(go + 2));
		assertEquals("run", log.get(go + 3));
	}

	/**
	 * This reads a private field that the class itself declares, so it does not find fields that
	 * are inherited.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}

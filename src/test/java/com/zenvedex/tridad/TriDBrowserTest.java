/*
 * Exercises TriDBrowser on its own, outside any view. It covers setting up the engine folder,
 * unzipping, text drawing into a bitmap, sound ids and positions, HTTP downloads and posts, and
 * reading images. setUp builds a browser over a fresh engine folder and starts a local server.
 * That server returns "hello", returns 404 for /missing, and at /echo returns the request's
 * Content-Type and body joined by "|". The echo lets the tests see exactly what was sent.
 */
package com.zenvedex.tridad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TriDBrowserTest {
	private Application context;
	private File enginePath;
	private TriDBrowser browser;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		enginePath = new File(context.getFilesDir(), "engine");
		enginePath.mkdirs();
		// A stale file is written before the constructor runs, so the first test can check that
		// the constructor replaces it.
		Files.write(new File(enginePath, "tridadcauly.lua").toPath(), "stale".getBytes());
		// The arguments are the asset package "contents.zip", start page main.lua, no argument or
		// listener, and loadDirectly set to true.
		browser = new TriDBrowser(context, "contents.zip", "main.lua", null, null, enginePath.getPath(), false, true);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "hello".getBytes();
			if (exchange.getRequestURI().getPath().equals("/echo")) {
				body = (exchange.getRequestHeaders().getFirst("Content-Type") + "|"
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
			boolean found = !exchange.getRequestURI().getPath().equals("/missing");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void copiesCommonFilesAndUnzipsTheAssetPackage() throws Exception {
		// The replaced file now starts with a Lua comment instead of "stale".
		assertTrue(read(new File(enginePath, "tridadcauly.lua")).startsWith("-- "));
		for (String name : new String[] { "tridadloadingui.lua", "logo_total0.png", "_TriDCommon.lua", "_TriDDynamicData.lua", "_TriDStartup.lua", "json.lua" }) {
			assertTrue(name, new File(enginePath, name).exists());
		}
		// The asset package is unzipped into a folder named after the package inside the engine
		// folder.
		assertEquals("-- button\n", read(new File(enginePath, "contents.zip/ui/button.lua")));
		// Setting the first size starts the engine, which is then sent to the start page under the
		// unzipped folder.
		browser.setViewSize(64, 32);
		assertTrue(Files.readAllLines(new File(enginePath, "engine.log").toPath())
				.contains("notify _GO_TO_URL " + enginePath + "/contents.zip/main.lua"));

		File other = new File(context.getFilesDir(), "other");
		other.mkdirs();
		// Without an asset package and with loadDirectly false, only the loading UI files are
		// copied, and the startup script is not.
		new TriDBrowser(context, null, null, null, null, other.getPath(), false, false);
		assertTrue(new File(other, "tridadloadingui.lua").exists());
		assertFalse(new File(other, "_TriDStartup.lua").exists());
	}

	@Test
	public void unzipSkipsEntriesThatLeaveTheFolder() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// An entry inside "pkg" with this name would resolve to target/escaped.txt, outside
			// the package folder.
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.write("out".getBytes());
			zip.putNextEntry(new ZipEntry("sub/kept.txt"));
			zip.write("in".getBytes());
		}
		File target = new File(context.getFilesDir(), "unzip");
		// unzipFile still returns true when it skips an entry.
		assertTrue(TriDBrowser.unzipFile(new ByteArrayInputStream(bytes.toByteArray()), target.getPath(), "pkg"));
		assertEquals("in", read(new File(target, "pkg/sub/kept.txt")));
		// The check is made at target level because that is where "pkg/../escaped.txt" would have
		// landed.
		assertFalse(new File(target, "escaped.txt").exists());
	}

	@Test
	public void drawsTextIntoABitmapAndReadsItsPixels() {
		browser.setFont("serif", 24, Typeface.BOLD);
		int[] size = new int[2];
		// size receives width and then height; the height check shows that the line height is
		// larger than the point size.
		browser.getStringSize("WW", size);
		assertTrue(size[0] > 0 && size[1] > 24);
		browser.createTextBitmap(64, 32);
		browser.fillRect(0, 0, 64, 32, 0xFF00FF00);
		// A fully transparent fill leaves zero pixels instead of blending, so fillRect replaces
		// pixels.
		browser.fillRect(0, 0, 32, 32, 0x00000000);
		// Text drawn at y=-8 appears near the top, so the bottom-left pixel stays at the 0 that
		// was filled above.
		browser.drawText("WW", 0, -8, 0xFFFF0000);
		int[] pixels = new int[64 * 32];
		browser.getPixels(64, 32, pixels);
		// Index 63 is the last pixel of the first row, which lies in the green right half.
		assertEquals(0xFF00FF00, pixels[63]);
		boolean red = false;
		for (int pixel : pixels) {
			// Alpha is masked off, so only the RGB value has to be pure red.
			red |= (pixel & 0x00FFFFFF) == 0xFF0000;
		}
		assertTrue(red);
		// 32*64-64 is index 1984, the first pixel of the last row, which lies in the transparent
		// left half.
		assertEquals(0, pixels[32 * 64 - 64]);
	}

	@Test
	public void soundsKeepTheirIdsAndPositions() throws Exception {
		// Every source is reported as 60 seconds long, so the shadow players can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The shadow player never decodes the file, so any existing file can be used as the sound.
		String sound = new File(enginePath, "logo_total0.png").getPath();
		assertEquals(0, browser.playSound(sound, 1f, true, true));
		assertEquals(1, browser.playSound(sound, 1f, false, false));
		// Repeating the first call's file and flags returns id 0 again instead of a new id.
		assertEquals(0, browser.playSound(sound, 1f, true, true));
		// Idling moves the shadow clock by 1500 ms, and stopSound returns the playing position, so
		// the result is 1500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1500, browser.stopSound(1));
		// Replaying by id from position 700 and idling without advancing the clock makes stopSound
		// return 700.
		browser.playSoundByID(1, 0.5f, 700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(700, browser.stopSound(1));

		AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		browser.setVolume(-1, 0.5f);
		// An id of -1 sets the music stream to the given fraction of its maximum, cut to an int; a
		// maximum of 15 would give 7.
		assertEquals((int)(0.5f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// After a reset, id 1 is gone and stopping it returns 0. The next new sound gets id 2, so
		// freed ids are not handed out again.
		browser.resetSound(1);
		assertEquals(0, browser.stopSound(1));
		assertEquals(2, browser.playSound(sound, 1f, false, false));
	}

	@Test
	public void downloadsWriteTheBodyOnlyOnA200() throws Exception {
		File local = new File(context.getCacheDir(), "static.txt");
		assertEquals(0, TriDBrowser.downloadFile(base + "/file", local.getPath()));
		assertEquals("hello", read(local));
		File got = new File(context.getCacheDir(), "got.txt");
		assertEquals(0, browser.getHttpFile(base + "/file", got.getPath()));
		assertEquals("hello", read(got));
		// Exactly two files means that the two downloads left nothing else in the cache.
		assertEquals(2, context.getCacheDir().list().length);

		File missing = new File(context.getCacheDir(), "missing.txt");
		assertEquals(-1, TriDBrowser.downloadFile(base + "/missing", missing.getPath()));
		assertEquals(-1, browser.getHttpFile(base + "/missing", missing.getPath()));
		// On a 404 both calls return -1 and write no file.
		assertFalse(missing.exists());
	}

	@Test
	public void sendHttpDataPostsFormsAndUploadsFiles() throws Exception {
		String form = "application/x-www-form-urlencoded|";
		// Data is posted as a form. When a name is given it is sent as name=data, so "score" and
		// "10" become "score=10".
		assertEquals(form + "score=10", browser.sendHttpData(base + "/echo", "10", 0, "", "", "score"));
		// With an empty name the data is posted exactly as given.
		assertEquals(form + "a=1&b=2", browser.sendHttpData(base + "/echo", "a=1&b=2", 0, "", "", ""));

		File upload = new File(context.getCacheDir(), "shot.bin");
		try (FileOutputStream out = new FileOutputStream(upload)) {
			out.write("FILEDATA".getBytes());
		}
		// Giving a file path switches to multipart with a fixed boundary: the data becomes a part
		// named by the last argument, and the file becomes a part with the given file name.
		String sent = browser.sendHttpData(base + "/echo", "meta", 0, upload.getPath(), "shot.bin", "info");
		assertTrue(sent, sent.startsWith("multipart/form-data; boundary=_pup_Xu02=$|"));
		assertTrue(sent, sent.contains("name=\"info\"meta"));
		assertTrue(sent, sent.contains("filename=\"shot.bin\"Content-Type: application/octet-streamFILEDATA"));

		// A file that is missing, or a 404 response, makes sendHttpData return null.
		assertNull(browser.sendHttpData(base + "/echo", "meta", 0, upload.getPath() + ".gone", "x", "info"));
		assertNull(browser.sendHttpData(base + "/missing", "10", 0, "", "", "score"));
	}

	@Test
	public void readsAnImagesSizeAndPixelsWithItsAlphaFlag() throws Exception {
		String logo = new File(enginePath, "logo_total0.png").getPath();
		int[] size = new int[2];
		// The size is written into the array as width and then height.
		TriDBrowser.getImageSize(logo, size);
		assertArrayEquals(new int[] { 16, 16 }, size);
		int[] pixels = new int[16 * 16];
		// The return value is the image's alpha flag: 1 here for the bundled logo, 0 for an image
		// with no alpha, and -1 when the file can't be read.
		assertEquals(1, TriDBrowser.getImagePixels(logo, pixels));
		assertEquals(0xFF2060C0, pixels[255]);
		assertEquals(-1, TriDBrowser.getImagePixels(logo + ".gone", pixels));

		File opaque = new File(context.getCacheDir(), "opaque.png");
		try (FileOutputStream out = new FileOutputStream(opaque)) {
			// An RGB_565 bitmap has no alpha channel, so the PNG it writes reads back with flag 0.
			Bitmap.createBitmap(new int[] { 0xFF112233, 0xFF445566 }, 2, 1, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(0, TriDBrowser.getImagePixels(opaque.getPath(), new int[2]));
	}
}

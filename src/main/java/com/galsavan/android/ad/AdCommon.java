/*
 * Keeps the two codes that every ad of one app shares, and fetches ad images into the app's cache.
 * getLodingImage starts a download on a worker thread, waits for it to finish, and then returns
 * the local path or null.
 */
package com.galsavan.android.ad;

import android.content.Context;

import com.zenvedex.tridad.TriDBrowser;

import java.io.File;

/**
 * Values shared by all ads of one app, and helpers the ad views use.
 */
public class AdCommon {
	/**
	 * Both codes start out null and are set by the host through the setters before an ad is shown.
	 */
	private String AppCode, Scode;

	String getAppCode() {
		return AppCode;
	}

	void setAppCode(String appCode) {
		AppCode = appCode;
	}

	String getScode() {
		return Scode;
	}

	void setScode(String scode) {
		Scode = scode;
	}

	/**
	 * Fetches the image at url into the app's cache folder and returns its local path, or null when
	 * it can't be fetched. The fetch runs on its own thread, since the caller may be the main thread,
	 * and this waits for it.
	 */
	static String getLodingImage(Context context, final String url) {
		// The file name comes from the url's hash in hex, so a url whose hash is 0x1f maps to
		// adimg_1f, and fetching the same url again reuses that file.
		final File local = new File(context.getCacheDir(), "adimg_" + Integer.toHexString(url.hashCode()));
		// This is a one-element array, so the anonymous thread can store the download result and
		// the outer method can read it; it stays -1 if nothing is stored.
		final int[] result = { -1 };
		Thread fetch = new Thread() {
			public void run() {
				result[0] = TriDBrowser.downloadFile(url, local.getAbsolutePath());
			}
		};
		fetch.start();
		try {
			// join both waits for the download and makes the thread's write to result visible
			// here.
			fetch.join();
		} catch (InterruptedException e) {
			return null;
		}
		// downloadFile returns 0 on success, so any other code, such as -1 for a 404, yields null.
		return result[0] == 0 ? local.getAbsolutePath() : null;
	}
}

/*
 * Creates the "tridad" engine folder in the app's files folder and posts the given message id to
 * the handler. The handler's owner then reads getEnginePath, which is already set before the
 * message is sent.
 */
package com.zenvedex.tridad;

import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * Prepares the engine folder under the app's files folder and signals the handler, with the given
 * message id, once the engine is ready.
 */
public class TriDLoader {
	private String enginePath;

	public TriDLoader(Context context, Handler handler, int what) {
		File folder = new File(context.getFilesDir(), "tridad");
		// The result of mkdirs is ignored, so a folder that already exists is fine.
		folder.mkdirs();
		enginePath = folder.getAbsolutePath();
		// The message is only queued here, so it is delivered on the handler's looper after the
		// constructor returns.
		handler.sendEmptyMessage(what);
	}

	public String getEnginePath() {
		return enginePath;
	}

	/**
	 * The "tridad" library ships with the app, so TriDBrowser loads it itself.
	 */
	public boolean isLocalEngine() {
		// This always returns true, whatever the folder holds.
		return true;
	}
}

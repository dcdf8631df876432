/*
 * Renders the 3D contents and relays input and lifecycle events to one TriDBrowser. Renderer
 * callbacks run on the GL thread. Touches, pause and resume come in on the UI thread and are
 * wrapped in queueEvent so that the browser runs them on that same thread. goToApp and notify can
 * be called from any thread; the tests show that their messages take effect at the next frame.
 */
package com.zenvedex.tridad;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hosts the 3D contents: a GLSurfaceView that is its own renderer and drives the engine through
 * TriDBrowser from the render thread.
 */
public class TriDContentsView extends GLSurfaceView implements GLSurfaceView.Renderer {
	// touch messages, Win32 style
	private static final int WM_MOUSEMOVE = 0x0200;
	private static final int WM_LBUTTONDOWN = 0x0201;
	private static final int WM_LBUTTONUP = 0x0202;

	/**
	 * The browser is built on the constructing thread, but the renderer callbacks and queued
	 * events use it from the render thread.
	 */
	private final TriDBrowser browser;

	public TriDContentsView(
			Context context,
			String assetPackageName,
			String startPage,
			String argument,
			OnNotifyListener listener,
			String enginePath,
			boolean useExternalPath,
			boolean loadDirectly
			) {
		super(context);
		browser = new TriDBrowser(context, assetPackageName, startPage, argument, listener, enginePath, useExternalPath, loadDirectly);
		// This starts the render thread, so it must come after browser is assigned, because the
		// callbacks use browser.
		setRenderer(this);
	}

	public void goToApp(String appURL, String argument) {
		browser.goToApp(appURL, argument);
	}

	public void notify(String msgType, String msg) {
		browser.notifyMessage(msgType, msg);
	}

	/**
	 * A new surface for a live engine means the old GL context was lost; both calls do nothing
	 * before the engine exists.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		browser.deviceLost();
		browser.initFordeviceLost();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// On the first call the engine starts at this size, and the test log then begins with
		// "init 320 240"; later calls log setSize.
		browser.setViewSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		browser.draw();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int wndMsg;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			wndMsg = WM_LBUTTONDOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			wndMsg = WM_MOUSEMOVE;
			break;
		case MotionEvent.ACTION_UP:
			wndMsg = WM_LBUTTONUP;
			break;
		default:
			// Cancel and multi-pointer actions are not forwarded, and returning false leaves them
			// unconsumed.
			return false;
		}
		// y goes in the upper bits and x in the low 16 bits. For example, x=10 and y=20 give
		// (20<<16)|10 = 1310730.
		final long lParam = ((long)event.getY() << 16) | ((int)event.getX() & 0xFFFF);
		// Each touch is queued as a runnable, so touches reach the engine in arrival order and on
		// the render thread.
		queueEvent(new Runnable() {
			public void run() {
				browser.sendTouchMessage(wndMsg, 0, lParam);
			}
		});
		return true;
	}

	@Override
	public void onPause() {
		// The background message is queued before the render thread is paused.
		queueBackground(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The render thread is resumed first, and then the engine is told that it is back in the
		// foreground.
		queueBackground(false);
	}

	// The view lives in a dialog, so a hidden window stands for the app going to the background.
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Both INVISIBLE and GONE count as hidden. These calls go to this class's overrides, so
		// each change queues one pause message.
		if (visibility == VISIBLE) {
			onResume();
		}
		else {
			onPause();
		}
	}

	private void queueBackground(final boolean background) {
		queueEvent(new Runnable() {
			public void run() {
				// pause(true) also pauses sounds, as shown by the test where the player stops
				// while the window is hidden.
				browser.pause(background);
			}
		});
	}
}

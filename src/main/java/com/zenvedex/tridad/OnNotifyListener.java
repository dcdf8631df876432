/*
 * Callback that the engine uses to hand a message type and its text to the Android side.
 */
package com.zenvedex.tridad;

/**
 * Receives the messages that the 3D contents send to Android through TriDBrowser.notifyToAndroid.
 */
public interface OnNotifyListener {
	int onNotify(String msgType, String msg);
}

/*
 * Plays one movie link in a dialog whose VideoView fills the window. The listeners on the
 * VideoView close the dialog, so the caller only constructs it and shows it.
 */
package com.galsavan.android.ad;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * Untitled dialog that plays one movie full screen. It dismisses itself when the movie cannot be
 * played, and, when closeOnCompletion is set, when the movie completes.
 */
public class AdMediaView extends Dialog {
	AdMediaView(Context context, AdData adData, AdCommon adCommon, boolean closeOnCompletion, String movieLink) {
		super(context);
		// This has to come before setContentView, because Android rejects window features that are
		// requested after content has been added.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		VideoView video = new VideoView(context);
		// Without this flag, the dialog stays open on the last frame after playback ends.
		if (closeOnCompletion) {
			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					dismiss();
				}
			});
		}
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				dismiss();
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener as well.
				return true;
			}
		});
		setContentView(video, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Playback is started here in the constructor, before the dialog is shown.
		video.setVideoURI(Uri.parse(movieLink));
		video.start();
	}
}

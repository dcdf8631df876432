/*
 * Shows 3D ad contents in a full-screen, transparent, title-less dialog. The constructor starts a
 * TriDLoader and gives it a handler. When that handler runs, loadContentsView builds the layout
 * and contents view, opens either the shape info or the link, and configures the view through
 * notify calls. Events from the contents reach the listener, which posts them to
 * contentsMessageHandler: a close dismisses the dialog, and a movie request opens an AdMediaView
 * dialog and reports back when it is dismissed. movieLink carries the movie address from the
 * listener to the handler.
 */
package com.galsavan.android.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenvedex.tridad.OnNotifyListener;
import com.zenvedex.tridad.TriDContentsView;
import com.zenvedex.tridad.TriDLoader;

public class Ad3dview extends Dialog {
	private TriDContentsView view_3d;
	private RelativeLayout TotalLayout;
	private TriDLoader loader;
	private AdData adData;
	private AdCommon adCommon;
	private String movieLink;

	Ad3dview(Context context, AdData adData, AdCommon adCommon){
		super(context);
		this.adData = adData;
		this.adCommon = adCommon;
		this.movieLink = "";
		// Window features must be requested before any content is set, and content is set later in
		// loadContentsView.
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// The loader signals this handler once the 3D engine is ready
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Any message, whatever its what value, builds the view.
				loadContentsView();
			}
		};

		// Kept in a field because loadContentsView reads the engine path and the local-engine flag
		// from it.
		loader = new TriDLoader(getContext().getApplicationContext(), handler, 0);
	}

	private void loadContentsView(){
		OnNotifyListener listener = new OnNotifyListener(){
			@Override
			public int onNotify(String msgType, String msg) {
				if(msgType.equals("on3DViewClosed"))
					contentsMessageHandler.sendEmptyMessage(0);
				else if(msgType.equals("onShowMovie")){
					// Stored before posting 200, so the handler, which runs later from the message
					// queue, reads the new link.
					movieLink = msg;
					contentsMessageHandler.sendEmptyMessage(200);
				}
				// Other message types are ignored, and the listener returns 0 in every case.
				return 0;
			}
		};

		TotalLayout = new RelativeLayout(getContext().getApplicationContext());
		RelativeLayout.LayoutParams Totalparams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		TotalLayout.setLayoutParams(Totalparams);
		TotalLayout.setBackgroundColor(Color.TRANSPARENT);

		view_3d = new TriDContentsView(getContext(), null, null, null, listener, loader.getEnginePath(), false, loader.isLocalEngine());
		view_3d.setBackgroundColor(Color.TRANSPARENT);
		try{
			TotalLayout.addView(view_3d);
			setContentView(TotalLayout);

			// The match ignores case, so POPUP_3D also opens the shape info; any other shape opens
			// the link.
			if(adData.getAdShape().equalsIgnoreCase("popup_3d"))
				view_3d.goToApp(adData.getShapeInfo(), null);
			else
				view_3d.goToApp(adData.getLink(), null);
			view_3d.notify("setLogTrackerUrl", "http://logtracker.example:13000/log3d?");
			view_3d.notify("setAdCd", adData.getId());
			view_3d.notify("setAppCode", adCommon.getAppCode());
			view_3d.notify("setScode", adCommon.getScode());
			view_3d.notify("setContentsOption", "showCloseButton");
			view_3d.notify("setIserial", adData.getIserial());
			// The logo is sent only when its name is non-empty and AdCommon returns an image for
			// it.
			if (!adData.getLogoImg().equals("")&&AdCommon.getLodingImage(getContext(), adData.getLogoImg())!=null)
				view_3d.notify("setAdLogo",AdCommon.getLodingImage(getContext(), adData.getLogoImg()));
		}catch(Exception e){
			// Any exception is printed and not rethrown, so the notify steps after the failing one
			// are skipped.
			e.printStackTrace();
		}
	}

	// 0: close the 3D view, 200: play the movie requested by the 3D contents
	private Handler contentsMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				try{
					// Views are removed before dismissing; a failure in either step is ignored.
					TotalLayout.removeAllViews();
					Ad3dview.this.dismiss();
				} catch (Exception e) {}
				break;
			case 200:
				try{
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					// These attributes are applied only after show().
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					AdMediaView video = new AdMediaView(getContext(),adData, adCommon, true, movieLink);
					video.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					video.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
					// Not cancelable, so the back key does not close the movie dialog.
					video.setCancelable(false);
					video.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					video.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// However the dialog is dismissed, the 3D contents are told the movie
							// ended.
							view_3d.notify("onMovieFinished", null);
						}
					});
					video.show();
					video.getWindow().setAttributes(lp);
				}catch(Exception e){
					// No movie dialog was shown, so the contents are told at once that the movie ended.
					e.printStackTrace();
					view_3d.notify("onMovieFinished", null);
				}
				break;
			}
		}
	};
}

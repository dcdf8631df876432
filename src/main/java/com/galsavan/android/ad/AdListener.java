/*
 * Callbacks for receiving an ad, failing to receive one, and a screen showing or closing.
 */
package com.galsavan.android.ad;

public interface AdListener {
	
    void onReceiveAd();

    void onFailedToReceiveAd(boolean result);

	void onShowScreen();

	void onCloseScreen();
}

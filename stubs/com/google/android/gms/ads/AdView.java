/* Stand-in for the Google Mobile Ads SDK. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A solid bar with the word "Ad"; it loads when the device has an active network. */
public final class AdView extends TextView {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdListener listener = new AdListener() {};
    private AdSize size; private String unitId;
    private Runnable pending;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 204, 0));
    }

    public void setAdSize(AdSize size) { this.size = size; }
    public void setAdUnitId(String unitId) { this.unitId = unitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }

    @SuppressWarnings("deprecation") public void loadAd(AdRequest request) {
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        pending = () -> {
            if (online) listener.onAdLoaded();
            else listener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NETWORK_ERROR,
                "No network for a " + size.width + "x" + size.height + " ad of " + unitId));
        };
        main.post(pending);
    }

    /** A paused ad takes no taps until it is resumed. */
    public void pause() { setEnabled(false); }
    public void resume() { setEnabled(true); }

    /** Drops an answer still pending. */
    public void destroy() { main.removeCallbacks(pending); }
}

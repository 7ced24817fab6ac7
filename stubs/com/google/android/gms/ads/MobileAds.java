/* Stand-in for the Google Mobile Ads SDK. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("Ads", "Mobile Ads initialized for " + context.getPackageName());
        // Calls the listener at once, unlike the SDK, which completes initialization
        // asynchronously.
        listener.onInitializationComplete(new InitializationStatus());
    }
}

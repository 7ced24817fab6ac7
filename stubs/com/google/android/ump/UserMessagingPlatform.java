/* Stand-in for the User Messaging Platform consent SDK. */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/** The consent form is a plain dialog; its listener hears of every close. */
public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getSharedPreferences("consent", Context.MODE_PRIVATE));
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
                                                        ConsentForm.OnConsentFormDismissedListener listener) {
        // Shows the dialog whenever no choice is stored and otherwise calls the listener at once.
        // The SDK instead decides from the consent status its server returned.
        if (getConsentInformation(activity).hasChoice()) listener.onConsentFormDismissed(null);
        else showPrivacyOptionsForm(activity, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        new AlertDialog.Builder(activity)
            .setMessage("May this app show ads chosen with your data?")
            .setPositiveButton("Consent", (d, w) -> info.keep(true))
            .setNegativeButton("Do not consent", (d, w) -> info.keep(false))
            .setOnDismissListener(d -> listener.onConsentFormDismissed(null))
            .show();
    }
}

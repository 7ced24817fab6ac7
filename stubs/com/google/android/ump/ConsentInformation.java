/* Stand-in for the User Messaging Platform consent SDK. */
package com.google.android.ump;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/** The user's choice is kept in the app's SharedPreferences. */
public final class ConsentInformation {
    private static final String CHOICE = "consent_given";
    private final SharedPreferences prefs;

    ConsentInformation(SharedPreferences prefs) { this.prefs = prefs; }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }
    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        // Always posts success and ignores the parameters and the failure listener, unlike the
        // SDK, which asks its server and can report failure.
        new Handler(Looper.getMainLooper()).post(success::onConsentInfoUpdateSuccess);
    }

    boolean hasChoice() { return prefs.contains(CHOICE); }
    void keep(boolean consent) { prefs.edit().putBoolean(CHOICE, consent).apply(); }

    public boolean canRequestAds() { return prefs.getBoolean(CHOICE, false); }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return hasChoice() ? PrivacyOptionsRequirementStatus.REQUIRED
            : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}

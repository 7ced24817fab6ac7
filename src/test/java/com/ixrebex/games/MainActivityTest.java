/*
 * Robolectric tests that drive MainActivity through Start's helpers and then inspect its view
 * tree, the intents it started, its toasts and dialogs, and the "Ads" log. Each test gets its own
 * activity, already launched with its first page reported started. Each test then plays steps such
 * as URLs, "fail", "back" or "consent" and checks the result. Any ads and consent behaviour seen
 * here comes from the com.google.android.gms.ads and com.google.android.ump classes on the test
 * classpath, and those classes keep the consent choice in SharedPreferences.
 */
package com.ixrebex.games;

import static com.ixrebex.games.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOME = "https://games-site.example/", PAGE = HOME + "games/1";
    /**
     * JUnit 4 builds a new instance for each test method, so every test starts from a fresh launch
     * with the consent dialog up and no choice made.
     */
    private final ActivityController<MainActivity> app = launch();
    private final MainActivity a = app.get();

    /**
     * Plays the step, then pops the next started intent from Robolectric's queue. It gives "action
     * data", or null when nothing was started.
     */
    private String opened(String step) {
        step(app, step);
        return Start.opened(a);
    }

    /**
     * MobileAds.initialize logs once under the "Ads" tag, so this counts initializations since the
     * last ShadowLog.clear().
     */
    private static int initializations() { return ShadowLog.getLogsForTag("Ads").size(); }

    @Test public void homeLoadsTheSiteInAFullScreenDarkWebViewPaddedForInsets() {
        WebSettings settings = web(a).getSettings();
        assertEquals(HOME, web(a).getUrl());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
        assertTrue(settings.getUserAgentString().endsWith(" WWDNativeAds/1"));
        assertEquals(Color.rgb(23, 22, 23), shadowOf(web(a)).getBackgroundColor());
        assertNull(a.getActionBar());
        ViewGroup root = root(a);
        // The expected padding is {30, 24, 0, 300}. Left comes from the cutout alone, top from the
        // bars, and bottom takes the keyboard's 300 rather than the bars' 48.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsets.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(List.of(30, 24, 0, 300), List.of(root.getPaddingLeft(), root.getPaddingTop(),
            root.getPaddingRight(), root.getPaddingBottom()));
    }

    @Test public void siteLinksStayAndOtherLinksApksMailAndDownloadsLeaveOrToastWithoutAnApp() {
        // A page on the site is not overridden, so step reports it started, no intent goes out and
        // it becomes the shown URL.
        assertNull(opened(PAGE));
        assertEquals(PAGE, web(a).getUrl());
        assertEquals(Intent.ACTION_VIEW + " https://other.example/", opened("https://other.example/"));
        assertEquals(Intent.ACTION_VIEW + " " + HOME + "a.apk", opened(HOME + "a.apk"));
        assertEquals(Intent.ACTION_SENDTO + " mailto:me@x.example", opened("mailto:me@x.example"));
        assertEquals(Intent.ACTION_VIEW + " " + HOME + "g.zip", opened("download:" + HOME + "g.zip"));
        // A tel: link neither starts an activity nor replaces the shown page, as the next
        // assertion confirms.
        assertNull(opened("tel:123"));
        assertEquals(PAGE, web(a).getUrl());
        // From here, startActivity fails for intents with no resolving activity, so the next two
        // steps reach the toasts shown when no app can take the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        step(app, "https://other.example/");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("No browser available"));
        step(app, "mailto:me@x.example");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Email support@games-site.example"));
    }

    @Test public void onlyAFailedMainDocumentShowsTheOverlayAndRetryReloadsTheLastStartedPage() {
        step(app, PAGE);
        // An error reported for a subresource (mainFrame false) must leave the overlay hidden.
        fail(web(a), false);
        assertFalse(overlay(a).isShown());
        step(app, "fail");
        assertTrue(overlay(a).isShown());
        // Child 1 of the overlay is the retry control, the same index that Start's "retry" step
        // clicks.
        overlay(a).getChildAt(1).performClick();
        assertFalse(overlay(a).isShown());
        assertEquals(PAGE, shadowOf(web(a)).getLastLoadedUrl());
        step(app, "fail");
        // A later page start hides an overlay left by a failure.
        step(app, HOME);
        assertFalse(overlay(a).isShown());
    }

    @Test public void backGoesBackInHistoryThenClosesTheApp() {
        step(app, PAGE);
        step(app, "fail");
        // History is HOME then PAGE, so back returns to HOME. Step reports that start, which also
        // clears the overlay from "fail".
        step(app, "back");
        assertEquals(HOME, web(a).getUrl());
        assertFalse(overlay(a).isShown());
        assertFalse(a.isFinishing());
        // With no history left, back finishes the activity.
        step(app, "back");
        assertTrue(a.isFinishing());
    }

    @Test public void consentLoadsA320x50BannerAndAKeptChoiceSkipsTheFormAndInitializesOnce() {
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(banner(a).isShown());
        step(app, "consent");
        assertTrue(banner(a).isShown());
        ViewGroup.LayoutParams ad = banner(a).getChildAt(0).getLayoutParams();
        float dp = a.getResources().getDisplayMetrics().density;
        // The ad view is 320x50 dp in pixels, rounded. At density 1.5, for example, that is
        // 480x75.
        assertEquals(List.of(Math.round(320 * dp), Math.round(50 * dp)), List.of(ad.width, ad.height));
        ShadowLog.clear();
        // A second launch shares the app's SharedPreferences, so the kept choice skips the form.
        // The dialog count stays at the first launch's single form, and ads initialize exactly
        // once for the new activity.
        MainActivity again = launch().get();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(banner(again).isShown());
        assertEquals(1, initializations());
    }

    /**
     * At 300dp wide, ads still initialize but no ad view is added to the container.
     */
    @Config(qualifiers = "w300dp") @Test public void screensNarrowerThan320dpGetNoBanner() {
        step(app, "consent");
        assertEquals(1, initializations());
        assertEquals(0, banner(a).getChildCount());
    }

    @Test public void aFailedAdKeepsTheContainerHidden() {
        // With no active network, the ad view's posted answer is a load failure: the view is still
        // added, but the container stays hidden.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        step(app, "consent");
        assertEquals(1, banner(a).getChildCount());
        assertFalse(banner(a).isShown());
    }

    @Test public void adPrivacyOpensTheFormOnceRequiredAndWithdrawnConsentLeavesNoBanner() {
        // Before any choice, the privacy options status is NOT_REQUIRED, so the link only toasts.
        step(app, HOME + "ad-privacy");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("No ad privacy form required"));
        step(app, "consent");
        step(app, HOME + "ad-privacy");
        assertEquals(0, banner(a).getChildCount());
        // Once a choice is kept, the link opens the form again: a second dialog, during which the
        // banner is removed.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        step(app, "consent");
        assertTrue(banner(a).isShown());
        step(app, HOME + "ad-privacy");
        step(app, "decline");
        assertEquals(0, banner(a).getChildCount());
        assertFalse(banner(a).isShown());
    }

    @Test public void rotationRestoresTheWebViewsState() {
        step(app, PAGE);
        step(app, "rotate");
        assertEquals(PAGE, web(app.get()).getUrl());
        assertTrue(web(app.get()).canGoBack());
    }

    @Test public void pauseAndResumeReachTheBannerAndWebViewAndDestroyRemovesThem() {
        step(app, "consent");
        WebView web = web(a);
        View ad = banner(a).getChildAt(0);
        app.pause();
        // The ad view's pause disables it and resume enables it, which is how the test sees that
        // both calls reach it.
        assertTrue(shadowOf(web).wasOnPauseCalled() && !ad.isEnabled());
        app.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled() && ad.isEnabled());
        app.pause().stop().destroy();
        assertEquals(0, banner(a).getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test public void consentGivenAfterDestroyStartsNoAds() {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        app.pause().stop().destroy();
        // The kept consent and the dismiss listener run after destroy. Settle waits for any thread
        // they start before initializations are counted.
        settle(() -> form.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertEquals(0, initializations());
    }
}

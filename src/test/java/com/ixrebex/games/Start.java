/*
 * Holds two things: the helpers MainActivityTest uses, and a runnable entry that plays steps from
 * the command line and prints one state line after launch and after each step. Because
 * ShadowWebView loads nothing, started, fail and the URL branch of step act as the engine. They
 * push history, call the client's onPageStarted or onReceivedError, and ask
 * shouldOverrideUrlLoading. Every view lookup depends on a fixed tree: root child 0 holds the
 * WebView at 0 and the banner container at 1, and root child 1 is the error overlay. Every action
 * goes through settle, so posted work and background threads finish before anything is read.
 */
package com.ixrebex.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start (README.md): plays the user's steps and the WebView engine, as ShadowWebView fetches nothing. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Robolectric runs the test in a class loader of its own: a system property reaches it.
        System.setProperty("start.steps", String.join(" ", args));
        // The exit code is 0 only when the run test passes.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() {
        ActivityController<MainActivity> app = launch();
        System.out.println(state("launch", app.get()));
        // Steps are whitespace-separated. An absent or blank property splits to a single empty
        // string, which the next line skips.
        for (String step : System.getProperty("start.steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            step(app, step);
            System.out.println(state(step, app.get()));
        }
    }

    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // setup() brings the activity to resumed and visible. The URL it loaded is then reported
        // started, so history holds it and the client sees the first page.
        settle(() -> started(web(app.setup().get()), web(app.get()).getUrl()));
        return app;
    }

    static void step(ActivityController<MainActivity> app, String step) {
        MainActivity activity = app.get();
        WebView web = web(activity);
        settle(() -> {
            String shown = web.getUrl();
            switch (step) {
                case "back":
                    activity.onBackPressed();
                    // A start is reported only when back changed the URL. With no history, the
                    // activity finishes and nothing is reported.
                    if (!shown.equals(web.getUrl())) started(web, web.getUrl());
                    break;
                case "fail": fail(web, true); break;
                case "retry":
                    overlay(activity).getChildAt(1).performClick();
                    // The retry click makes the WebView load again, and the URL it last loaded is
                    // reported as the new start.
                    started(web, shadowOf(web).getLastLoadedUrl());
                    break;
                case "consent": case "decline":
                    ShadowAlertDialog.getLatestAlertDialog().getButton(step.equals("consent")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
                    break;
                // recreate() replaces the activity. The restored URL of the new WebView is
                // reported, not that of the captured old one.
                case "rotate": started(web(app.recreate().get()), web(app.get()).getUrl()); break;
                default:
                    if (step.startsWith("download:")) {
                        // Nine characters drop the "download:" prefix. The user agent, content
                        // disposition and MIME type are passed empty, and the length 0.
                        shadowOf(web).getDownloadListener().onDownloadStart(step.substring(9), "", "", "", 0);
                    } else if (!step.contains(":")) {
                        throw new IllegalArgumentException("Unknown step: " + step);
                    } else if (!client(web).shouldOverrideUrlLoading(web, request(step, true))) {
                        started(web, step);
                    }
            }
        });
    }

    /** Runs a step, waits for the threads it started (Mobile Ads starts on one), then runs what they posted. */
    static void settle(Runnable step) {
        // Threads alive before the step are skipped later; each thread started during the step is
        // joined for up to 2 s.
        Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
        step.run();
        // The first idle runs what the step posted, which may start threads. The idle after the
        // joins runs what those threads posted back.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (before.contains(thread)) continue;
            try { thread.join(2000); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine's part when a page starts: it joins the history, and the app's client hears of it. */
    static void started(WebView web, String url) {
        WebBackForwardList history = web.copyBackForwardList();
        // Pushing only when the history is empty or shows another URL keeps reloads and rotations
        // from adding duplicates. For example, retrying PAGE leaves the history as HOME, PAGE.
        if (history.getSize() == 0 || !url.equals(history.getCurrentItem().getUrl())) {
            shadowOf(web).pushEntryToHistory(url);
        }
        client(web).onPageStarted(web, url, null);
    }

    static void fail(WebView web, boolean mainFrame) {
        // The error is reported for the URL currently shown, with a null WebResourceError.
        client(web).onReceivedError(web, request(web.getUrl(), mainFrame), null);
    }

    static WebViewClient client(WebView web) { return shadowOf(web).getWebViewClient(); }

    /**
     * A GET with a user gesture, no redirect and no headers, for the given URL and frame.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static ViewGroup root(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
    static WebView web(MainActivity activity) { return (WebView) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(0); }
    static ViewGroup banner(MainActivity activity) { return (ViewGroup) ((ViewGroup) root(activity).getChildAt(0)).getChildAt(1); }
    static ViewGroup overlay(MainActivity activity) { return (ViewGroup) root(activity).getChildAt(1); }

    static String opened(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Reading pops the intent, so each started activity is reported once.
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    static String state(String step, MainActivity activity) {
        // The toast is read and then reset, so each state line shows only toasts from its own
        // step.
        String started = opened(activity), toast = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        return step + ": page=" + web(activity).getUrl() + " overlay=" + overlay(activity).isShown()
            + " banner=" + banner(activity).isShown() + " form=" + (form != null && form.isShowing())
            + " started=" + started
            + " toast=" + toast + " finishing=" + activity.isFinishing();
    }
}

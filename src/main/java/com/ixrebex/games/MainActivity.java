/*
 * Hosts one website in a full-screen WebView, with an optional banner ad below it and an error
 * overlay on top. onCreate builds the view tree and sends every link the page follows through
 * navigate. navigate keeps same-site HTTPS pages in place, opens the privacy-options form for one
 * path, and hands everything else to openBrowser. Ads wait for consent: gatherConsent,
 * showAdChoices and the SDK's init callback all lead into startAdsIfAllowed and loadBanner. Shared
 * flags there keep SDK startup to a single run and at most one banner at a time, and the destroyed
 * flag makes late asynchronous callbacks do nothing after onDestroy.
 */
package com.ixrebex.games;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Thin shell around the website. Pages on the site's HTTPS domain stay in the WebView;
 * other http(s) links and .apk downloads go to the default browser, mailto links to an email app.
 */
public final class MainActivity extends ComponentActivity {
    /**
     * First page loaded on a fresh launch, and the retry target until any page starts loading.
     */
    private static final String HOME = "https://games-site.example/";

    private WebView web;
    private FrameLayout bannerContainer;
    private AdView banner;
    private LinearLayout errorView;
    /**
     * adsStarted stops a second SDK initialization, adsInitialized becomes true only once the init
     * callback has run on the UI thread, and destroyed makes consent and ad callbacks that arrive
     * after onDestroy return early.
     */
    private ConsentInformation consent; private boolean adsStarted, adsInitialized, destroyed;
    /**
     * onPageStarted updates this, so Retry reloads the page that failed rather than always the
     * home page.
     */
    private String retryUrl = HOME;

    @SuppressLint("SetJavaScriptEnabled") @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(23, 22, 23));
        setContentView(root);
        // Both branches let content draw behind the status and navigation bars; the insets
        // listener below then pads the root back into the visible area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            @SuppressWarnings("deprecation") int flags =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        // Padding the root moves everything, including the banner and the error overlay, clear of
        // system bars, cutouts and, on API 30 and later, the keyboard. The insets are returned
        // unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            view.setPadding(insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
            return insets;
        });
        // Asks for an inset pass now, so the padding is applied before the first layout and not
        // only on a later change.
        root.requestApplyInsets();

        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(23, 22, 23));
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // HTTPS pages may not pull in plain-HTTP subresources, and file and content URIs stay
        // closed to the page.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setUserAgentString(s.getUserAgentString() + " WWDNativeAds/1");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A height of 0 with weight 1 gives the WebView all the vertical space left after the
        // banner row; while the banner container is GONE, the WebView fills the whole column.
        content.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        bannerContainer = new FrameLayout(this);
        bannerContainer.setVisibility(View.GONE);
        // The 50dp row matches the height of AdSize.BANNER.
        content.addView(bannerContainer, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));

        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorView.setGravity(Gravity.CENTER);
        errorView.setPadding(32, 32, 32, 32);
        errorView.setBackgroundColor(Color.rgb(23, 22, 23));
        TextView error = new TextView(this);
        error.setText("เชื่อมต่อไม่ได้ ลองตรวจอินเทอร์เน็ต\nUnable to connect. Check your internet.");
        error.setTextColor(Color.WHITE);
        error.setTextSize(18);
        error.setGravity(Gravity.CENTER);
        errorView.addView(error);
        Button retry = new Button(this);
        retry.setText("ลองอีกครั้ง / Retry");
        retry.setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            web.loadUrl(retryUrl);
        });
        errorView.addView(retry);
        errorView.setVisibility(View.GONE);
        // Added to root after the content column, so while visible it covers both the WebView and
        // the banner.
        root.addView(errorView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        web.setWebViewClient(new WebViewClient() {
            // Both overloads delegate to navigate; the String form serves WebView versions that
            // still call the deprecated method. Returning true cancels the WebView's own load.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                return navigate(req.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return navigate(Uri.parse(url));
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                retryUrl = url; errorView.setVisibility(View.GONE);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req,
                                                 WebResourceError err) {
                // Only main-frame failures show the overlay; a failed image or script inside a
                // page that otherwise loaded is ignored.
                if (req.isForMainFrame()) errorView.setVisibility(View.VISIBLE);
            }
        });
        // Every download, whatever its type, goes to openBrowser instead of being handled in the
        // app.
        web.setDownloadListener((url, ua, cd, mime, len) -> openBrowser(Uri.parse(url)));

        getOnBackPressedDispatcher().addCallback(this,
            new OnBackPressedCallback(true) {
                @Override public void handleOnBackPressed() { handleBack(); }
            });

        // restoreState returns null when the bundle holds no WebView state, so a fresh launch and
        // a bundle with no history both fall back to HOME.
        if (saved == null || web.restoreState(saved) == null) web.loadUrl(HOME);
        gatherConsent();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void gatherConsent() {
        consent = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        // The update is asynchronous. After the form is shown when required, and also on a lookup
        // error, startAdsIfAllowed is tried again, because canRequestAds may have changed.
        consent.requestConsentInfoUpdate(this, params, () -> {
            if (destroyed) return;
            // The consent form is shown here when required; privacy options can also be opened from /ad-privacy.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
                formError -> { if (!destroyed) startAdsIfAllowed(); });
        }, error -> { if (!destroyed) startAdsIfAllowed(); });
        // The SDK is not initialized until the consent state allows requests.
        startAdsIfAllowed();
    }

    private void showAdChoices() {
        // Returns early if gatherConsent has not yet assigned consent.
        if (consent == null) return;
        if (consent.getPrivacyOptionsRequirementStatus()
            != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            Toast.makeText(this,
                "ยังไม่มีแบบฟอร์มตัวเลือกโฆษณาสำหรับพื้นที่นี้ / No ad privacy form required",
                Toast.LENGTH_LONG).show();
            return;
        }
        // Do not leave the old banner visibly open underneath the consent screen.
        destroyBanner();
        // After the form closes, a banner returns only if the new choice still allows ads. If
        // initialization was started but has not finished, startAdsIfAllowed returns at once and
        // the pending init callback loads the banner instead.
        UserMessagingPlatform.showPrivacyOptionsForm(this, formError -> {
            if (destroyed || !consent.canRequestAds()) return;
            if (adsInitialized) loadBanner(); else startAdsIfAllowed();
        });
    }

    private void startAdsIfAllowed() {
        // Reached from several consent paths; once adsStarted is set, later calls return at once,
        // so MobileAds.initialize runs once per activity.
        if (destroyed || adsStarted || !consent.canRequestAds()) return;
        adsStarted = true;
        // initialize is called from a worker thread, and its completion is moved back with
        // runOnUiThread because loadBanner creates and adds views.
        new Thread(() -> {
            MobileAds.initialize(this, status -> runOnUiThread(() -> {
                adsInitialized = true;
                if (!destroyed && consent.canRequestAds()) loadBanner();
            }));
        }).start();
    }

    private void loadBanner() {
        if (destroyed || !adsInitialized || banner != null || !consent.canRequestAds()) return;
        // Skips the banner on screens narrower than 320dp, the fixed width given to the AdView
        // below, so it never overflows the row.
        if (getResources().getConfiguration().screenWidthDp < 320) return;
        banner = new AdView(this);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(BuildConfig.BANNER_AD_UNIT_ID);
        // The container stays GONE until onAdLoaded, so an ad that fails or never fills takes no
        // space.
        bannerContainer.addView(banner, new FrameLayout.LayoutParams(dp(320), dp(50), Gravity.CENTER));
        banner.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
                if (!destroyed) bannerContainer.setVisibility(View.VISIBLE);
            }
            @Override public void onAdFailedToLoad(LoadAdError error) {
                if (!destroyed) bannerContainer.setVisibility(View.GONE);
            }
        });
        banner.loadAd(new AdRequest.Builder().build());
    }

    private void destroyBanner() {
        // Also works when no banner exists; it empties and hides the container so the WebView gets
        // its full height back.
        if (banner != null) { banner.destroy(); banner = null; }
        bannerContainer.removeAllViews();
        bannerContainer.setVisibility(View.GONE);
    }

    /**
     * Returns true when the app handled the URI itself. On the site host over https, /ad-privacy
     * opens the privacy form, /games/1 returns false and loads in the WebView, and /files/x.apk
     * goes to openBrowser. Plain http to the same host and every other host also go to
     * openBrowser. The host is compared ignoring case; the scheme must be exactly "https".
     */
    private boolean navigate(Uri uri) {
        if ("https".equals(uri.getScheme())
            && "games-site.example".equalsIgnoreCase(uri.getHost())
            && "/ad-privacy".equals(uri.getPath())) {
            showAdChoices();
            return true;
        }
        if ("https".equals(uri.getScheme())
            && "games-site.example".equalsIgnoreCase(uri.getHost())
            && !uri.getPath().endsWith(".apk")) return false;
        openBrowser(uri);
        return true;
    }

    private void openBrowser(Uri uri) {
        // ACTION_SENDTO with a mailto URI targets messaging apps; if none is installed, a toast
        // shows the support address instead.
        if ("mailto".equalsIgnoreCase(uri.getScheme())) {
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } catch (ActivityNotFoundException missing) {
                Toast.makeText(this,
                    "กรุณาส่งอีเมลไปที่ support@games-site.example / Email support@games-site.example",
                    Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Other schemes, such as tel or intent, are dropped silently, and the WebView load still
        // stays cancelled because navigate returned true.
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this,
                "ไม่พบเบราว์เซอร์ / No browser available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override public void onSaveInstanceState(Bundle out) {
        // Saves the back/forward history so that restoreState in onCreate can rebuild it after the
        // activity is recreated.
        web.saveState(out);
        super.onSaveInstanceState(out);
    }

    private void handleBack() {
        // Back steps through WebView history first, hiding any error overlay left by the current
        // page; with no history left, it closes the activity.
        if (web.canGoBack()) { errorView.setVisibility(View.GONE); web.goBack(); }
        else finish();
    }

    @Override public void onPause() {
        // Pauses the banner and the WebView before the superclass call; onResume resumes them in
        // the reverse order.
        if (banner != null) banner.pause();
        web.onPause();
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        if (banner != null) banner.resume();
    }

    @Override public void onDestroy() {
        // Set before teardown, so callbacks still queued on the UI thread return early instead of
        // touching destroyed views.
        destroyed = true;
        destroyBanner();
        web.destroy();
        super.onDestroy();
    }
}

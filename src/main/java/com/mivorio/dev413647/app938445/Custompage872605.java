/*
 * Shows one web page in an embedded WebView and routes the links the page opens. onCreate sets up
 * the WebView, then loads a bundled asset path taken from an intent extra, restores saved state,
 * or loads a URL from a string resource. LinkWebViewClient decides for each navigation whether the
 * WebView loads it or an intent opens it elsewhere. It also tracks the page being loaded in
 * currentUrl, and on a main-page failure it blanks the view and offers Retry. ChromeWebClient
 * answers storage quota requests and geolocation prompts, parking a prompt's callback until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and cookie
 * sync, and the resumed flag gates dialogs.
 */
package com.mivorio.dev413647.app938445;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage872605 extends MivorioActivity {

    /**
     * Request code passed to requestPermissions in ChromeWebClient; onRequestPermissionsResult
     * handles only this code and passes any other to the superclass.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;
    /**
     * Both location permissions are requested together, and the origin is allowed only if every
     * entry in grantResults comes back granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentReachability helper = new MivorioActivity.ParentReachability();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not fetched yet; onCreate fills it from AdSession.
     */
    int adSlotId = -1;
    /**
     * Last non-blank URL whose load started, set in onPageStarted and reused by Refresh and by the
     * Retry button. Null until the first page starts.
     */
    private String currentUrl;
    private int requestCode = -1;
    /**
     * When true, handleUrl opens any URL that UriUtils says does not belong in the WebView through
     * IntentHelper, and returns before its asset and about:blank checks. When false, sms and smsto
     * links go to launchExternalApp instead.
     */
    private boolean useExternalHandler = true;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load still shows the
     * spinner.
     */
    private boolean loading = false;
    /**
     * Gates both setGeolocationEnabled in onCreate and the prompt handling in ChromeWebClient;
     * while false, every origin is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives all four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, held with geoOrigin while a rationale dialog or system
     * permission request is open.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True only between onResume and onPause; showConnectionError builds its dialog only while
     * this holds.
     */
    private boolean resumed;

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failure inside it is swallowed, and nothing happens while webView is null.
     */
    private void callWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh icon for a progress layout; onPageFinished restores it by clearing the
     * action view. Does nothing before the options menu exists.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage872605_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (adSlotId == -1) {
            adSlotId = AdSession.getSlotId(this);
        }

        setToolbarTitle(R.string.Custompage872605_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance().
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are installed before any load, so the first page already gets the link
        // routing, error handling, quota and geolocation callbacks.
        webView.setWebChromeClient(new ChromeWebClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new LinkWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Path built from the package name, for example "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and the third-party cookie switch exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when built-in zoom is on, so zooming is by
        // gesture only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Offers the download URL and MIME type to any app that can view them; if none exists,
        // falls back to IntentHelper.openUrl with the same URL.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage872605.this.startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    IntentHelper.openUrl(Custompage872605.this.webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, which is why the check below tests
        // for both null and empty.
        String alternatePath = "";
        Intent intent = getIntent();
        if (intent != null) {
            alternatePath = intent.getStringExtra("com.mivorio.dev413647.app938445.NAVIGATION_PAGE");
        }

        if (alternatePath == null || alternatePath.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage872605_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Custompage872605" + alternatePath);
        }


        // onDelayedAdLoad repeats this same call into the same layout.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdFormat.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // A page may have started loading before the menu was built, so the spinner is applied
        // here as well.
        if (loading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdFormat.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // Relies on onCreate having assigned webView; the WebView is destroyed before the
        // superclass tears the activity down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the activity handles Back only when no page
        // remains to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers currentUrl over reload(), because after a connection error the view
                    // shows about:blank and reload() would only reload that blank page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume in reverse: the WebView is paused, cookie sync stops, and error dialogs
        // are suppressed until resumed is set again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allPermissionsGranted;

        // Handled here only when a geolocation prompt is waiting; any other result goes to the
        // superclass.
        if (requestCode == MY_PERMISSIONS_REQUEST && geoCallback != null && geoOrigin != null) {
            allPermissionsGranted = true;

            if (grantResults.length > 0) {
                // One denial is enough, for example {GRANTED, DENIED} gives false.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else {
                // If the request has been cancelled, the result arrays are empty.
                allPermissionsGranted = false;
            }

            // The final false tells the WebView not to retain the decision, so the origin is asked
            // again on a later request.
            geoCallback.invoke(geoOrigin, allPermissionsGranted, false);

            // Cleared so that a later result with the same code and no pending prompt falls
            // through to the superclass.
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the WebView's back-forward list, which onCreate restores when no navigation extra
        // is given.
        webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides where each navigation goes and keeps lastUrl, the last URL it handled, which
     * about:blank navigations replay.
     */
    private final class LinkWebViewClient extends WebViewClient {

        /**
         * The last URL this client handled. The activity's currentUrl is set in onPageStarted and
         * used by Refresh and Retry.
         */
        String lastUrl = "";

        private LinkWebViewClient() {
        }

        /**
         * Reacts only when the failing URL is the main page in currentUrl, so a failed subresource
         * leaves the page alone. about:blank is never stored in currentUrl, so Retry reloads the
         * page that failed.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (Custompage872605.this.currentUrl != null && Custompage872605.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Custompage872605.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Custompage872605.this.currentUrl != null) {
                                view.loadUrl(Custompage872605.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying. Any exception from building or starting the
         * intent ends in a toast and a false return.
         */
        private boolean launchExternalApp(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                Custompage872605.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Custompage872605.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URL itself. Checks run in a fixed order:
         * app URIs, tel, sms and smsto (only without the external handler), mailto, geo, market,
         * vnd.youtube, then the external handler. Reordering them changes which branch claims a
         * URL.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.handleAppUri(Custompage872605.this, uri)) {
                    Toast.makeText(Custompage872605.this.getApplicationContext(), Custompage872605.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalApp(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, IntentFactory.YOUTUBE), R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs the WebView should load return false and are recorded. Any other URI is
            // converted and opened outside, and lastUrl records the converted form.
            if (useExternalHandler) {
                String convertedUrl = null;
                Uri convertedUri = null;

                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    convertedUri = IntentFactory.toExternalUri(uri);
                    convertedUrl = convertedUri.toString();

                    try {
                        IntentHelper.openUrl(webView.getContext(), convertedUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Custompage872605.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = convertedUrl;
                    return true;
                } catch (Exception e) {
                    // fall through to the failure message below
                }

                // After an exception, the toast names the trimmed original if it is
                // WebView-loadable, the converted URI if conversion finished, or else the
                // original. Only the converted case records convertedUrl.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(Custompage872605.this.getApplicationContext(), Custompage872605.this.getString(R.string.failed_to_open_url, UriUtils.trimDisplayName(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (convertedUri != null) {
                    Toast.makeText(Custompage872605.this.getApplicationContext(), Custompage872605.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = convertedUrl;
                    return true;
                } else {
                    Toast.makeText(Custompage872605.this.getApplicationContext(), Custompage872605.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }

            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // A navigation to about:blank replays lastUrl. For example, lastUrl "tel:123" has
                // a handled scheme and goes back through handleUrl to the dialer, while an http
                // URL is loaded in the WebView again.
                Uri lastUri = Uri.parse(lastUrl);
                boolean isHandledUrl = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        isHandledUrl = true;
                    }
                }
                if (isHandledUrl) {
                    handleUrl(webView, lastUri);
                } else {
                    webView.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Every other URL loads in the WebView and becomes lastUrl.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Passing 0 as the message id suppresses the failure toast; lastUrl is updated whether or
         * not the launch succeeds.
         */
        private boolean launchIntent(String action, Uri dataURI, int failToastMessageResId) {
            lastUrl = dataURI.toString();
            try {
                Intent intent = new Intent(action, dataURI);
                Custompage872605.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failToastMessageResId != 0) {
                    Toast.makeText(Custompage872605.this.getApplicationContext(), failToastMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            // Clears the loading state and the spinner, then flushes cookies so they persist.
            loading = false;

            if (Custompage872605.this.refreshItem != null) {
                Custompage872605.this.refreshItem.setActionView(null);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank error page stops Back from returning to the URL that
            // just failed.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank is not recorded, so Refresh and Retry still target the failed page.
            if (!url.equals("about:blank")) {
                Custompage872605.this.currentUrl = url;
            }

            Custompage872605.this.loading = true;
            Custompage872605.this.showLoadingIndicator();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Both error overloads route to showConnectionError, which compares the failing URL
            // with currentUrl.
            showConnectionError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            showConnectionError(webView, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Newer overload that receives a request object; both overloads funnel into handleUrl.
            return handleUrl(webView, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is blocked from loading, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(webView, Uri.parse(url));
        }
    }

    private final class ChromeWebClient extends WebChromeClient {
        private ChromeWebClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both permissions are already held, the origin is allowed at once. Otherwise the
            // callback is parked, and either a rationale dialog or a direct system request
            // follows; onRequestPermissionsResult delivers the final answer.
            if (Custompage872605.this.geolocationEnabled) {
                // Check if we have the required geolocation permissions.
                if (ContextCompat.checkSelfPermission(Custompage872605.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Custompage872605.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    Custompage872605.this.geoCallback = callback;
                    Custompage872605.this.geoOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage872605.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Custompage872605.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes starts the system permission request; No denies the origin
                                // immediately without asking the system.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage872605.this, locationPermissions, MY_PERMISSIONS_REQUEST);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without choosing, for example with Back, also
                        // denies the origin.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Custompage872605.this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener);
                        builder.create().show();
                    } else {
                        // Request geolocation permissions.
                        ActivityCompat.requestPermissions(Custompage872605.this, locationPermissions, MY_PERMISSIONS_REQUEST);
                    }
                }
            } else {
                // Geolocation is off for this page, so every origin is refused and the choice is
                // not retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}

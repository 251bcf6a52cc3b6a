/*
 * Holds the web-page checks that every subclass runs on its own activity. A subclass names the
 * activity and the string resource of its start URL. Before each test, openPage builds that
 * activity and takes its WebView (R.id.webView1) and the WebViewClient the page set on it. Tests
 * call the client's callbacks by hand, as a WebView would, then read what the page did from
 * Robolectric shadows: the next started intent, the last loaded URL, the latest dialog or toast.
 * The class carries no @RunWith, so each subclass supplies its runner.
 */
package com.mivorio.dev413647.app938445;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs both web pages share, run on each page through its own WebView clients. */
public abstract class WebPageTest {

    MivorioActivity page;
    WebView webView;
    WebViewClient client;

    abstract Class<? extends MivorioActivity> pageClass();

    /**
     * This is the id of a string resource that loadsItsContent compares with the WebView's last
     * loaded URL.
     */
    abstract int contentUrl();

    @Before
    public void openPage() {
        page = Robolectric.buildActivity(pageClass()).setup().get();
        webView = (WebView) page.findViewById(R.id.webView1);
        client = shadow().getWebViewClient();
    }

    ShadowWebView shadow() {
        return shadowOf(webView);
    }

    Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns. Each call therefore sees the next
        // intent, and null once none is left.
        return shadowOf(page).getNextStartedActivity();
    }

    /** Follows a link as the WebView does and tells whether the page took it over. */
    boolean follow(String url) {
        // True means the page handled the URL itself. False leaves the loading to the WebView.
        return client.shouldOverrideUrlLoading(webView, url);
    }

    void assertStarted(String action, String data) {
        Intent intent = nextStarted();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void loadsItsContent() {
        assertEquals(page.getString(contentUrl()), shadow().getLastLoadedUrl());
    }

    @Test
    public void sendsEachLinkSchemeToItsApp() {
        // For a tel: link, spaces and dashes are dropped, so "+1 555-0100" becomes
        // "tel:+15550100", and it goes to the dialler with ACTION_DIAL rather than placing a call.
        assertTrue(follow("tel:+1 555-0100"));
        assertStarted(Intent.ACTION_DIAL, "tel:+15550100");
        assertTrue(follow("mailto:hello@example.com?subject=Hi"));
        assertStarted(Intent.ACTION_VIEW, "mailto:hello@example.com?subject=Hi");
        assertTrue(follow("geo:0,0?q=Main+Street"));
        assertStarted(Intent.ACTION_VIEW, "geo:0,0?q=Main+Street");
        assertTrue(follow("market://details?id=com.example"));
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.example");
        assertTrue(follow("vnd.youtube://abc123"));
        assertStarted(Intent.ACTION_VIEW, "vnd.youtube:abc123");
        // With the app's own scheme, the host names the page class in this package and the path
        // "/more.html" goes into EXTRA_NAVIGATION_PAGE.
        assertTrue(follow("mivorio://Custompage872605/more.html"));
        Intent app = nextStarted();
        assertEquals(Custompage872605.class.getName(), app.getComponent().getClassName());
        assertEquals("/more.html", app.getStringExtra(IntentHelper.EXTRA_NAVIGATION_PAGE));
    }

    @Test
    public void aLinkNoAppTakesShowsItsToast() {
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. The page must catch this, show the matching toast, and still return
        // true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow("tel:5550100"));
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(follow("mailto:hello@example.com"));
        assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        // NoSuchPage is no page of the app. The toast's format argument is the full URL.
        assertTrue(follow("mivorio://NoSuchPage"));
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadIsViewedByItsType() {
        // The arguments are url, user agent, content disposition, MIME type and length. Only the
        // url and the MIME type are checked on the intent.
        shadow().getDownloadListener().onDownloadStart("https://www.example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://www.example.com/a.pdf"), intent.getData());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void aConnectionErrorOffersRetryAndRefreshReloadsTheFailedPage() {
        String url = "https://www.example.com/news";
        client.onPageStarted(webView, url, null);
        // The error's failing URL equals the page just started, unlike in
        // anErrorOfAnotherResourceShowsNoDialog. The page therefore swaps in about:blank and shows
        // the dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        assertEquals("about:blank", shadow().getLastLoadedUrl());
        // The WebView would report about:blank starting next. The retry below proves that the page
        // did not take it as the URL to reload.
        client.onPageStarted(webView, "about:blank", null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the button click through the main looper, so idle() runs the retry
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadow().getLastLoadedUrl());

        // Loading about:blank first shows that refresh reloads the remembered failed URL, not the
        // WebView's current one.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals(url, shadow().getLastLoadedUrl());
    }

    @Test
    public void anErrorOfAnotherResourceShowsNoDialog() {
        client.onPageStarted(webView, "https://www.example.com/", null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://cdn.example.com/a.js");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backStepsThroughTheWebViewHistory() {
        shadow().pushEntryToHistory("https://www.example.com/");
        shadow().pushEntryToHistory("https://www.example.com/more");
        // With two history entries the WebView can go back. The key is consumed, goBack runs once,
        // and the activity stays open.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow().getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    /** A rotation keeps the views' own state beside the WebView's history. */
    @Test
    public void savedStateHoldsTheViews() {
        Bundle state = new Bundle();
        Robolectric.buildActivity(pageClass()).setup().saveInstanceState(state);
        // Activity.onSaveInstanceState stores the window's view hierarchy under this key. It is
        // missing if the page's override skips the super call.
        assertNotNull(state.getBundle("android:viewHierarchyState"));
    }

    @Test
    public void aGeolocationPromptIsDeniedWhileGeolocationIsOff() {
        // A one-element array lets the anonymous callback write the answer. It stays null if the
        // page never calls invoke, which the assertion then catches.
        final Boolean[] allowed = new Boolean[1];
        shadow().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
            new GeolocationPermissions.Callback() {
                @Override
                public void invoke(String origin, boolean allow, boolean retain) {
                    allowed[0] = allow;
                }
            });
        assertEquals(Boolean.FALSE, allowed[0]);
    }
}

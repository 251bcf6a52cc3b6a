/*
 * Static helpers for the links a web page produces: they sort a link by scheme (the app's own
 * pages, content kept in the WebView), turn it into text for display, and reduce tel: links to a
 * plain dialable form. None of them keeps state.
 */
package com.mivorio.dev413647.app938445;

import android.net.Uri;

/**
 * Tests and display forms of the links met in the web pages.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** A link to one of this app's own pages. */
    public static boolean isAppUri(Uri uri) {
        // The scheme test is exact and case-sensitive; a link with no scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    /** The link as a reader sees it, with escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Drops the web scheme and a trailing slash from a display string. */
    public static String trimDisplayName(String name) {
        String trimmed = name.replaceFirst("^(?i)https?://", "");
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /** A tel: link in its plain form, tel:digits, without slashes, spaces or dashes. */
    public static Uri normalize(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // Example: "tel:555-12 34" becomes "tel:5551234"; +, *, #, comma and semicolon are kept,
        // and a null part gives "tel:".
        return Uri.parse("tel:" + (number == null ? "" : number.replaceAll("[^0-9+*#,;]", "")));
    }

    /** The page's own content (packaged files and the blank page) stays in the WebView. */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "file".equals(scheme) || "about".equals(scheme);
    }
}

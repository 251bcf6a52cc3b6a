/*
 * Shapes a link before another app gets it: prepareUri drops the two slashes after the scheme, but
 * only for the YOUTUBE code, and toExternalUri lower-cases the scheme for a browser.
 */
package com.mivorio.dev413647.app938445;

import android.net.Uri;

/**
 * Forms of a link handed to another app.
 */
public final class IntentFactory {

    /** The code of a YouTube video link; 5432 is an opaque link, 5418 one with a query. */
    static final int YOUTUBE = 5383;

    private IntentFactory() {
    }

    /**
     * Only a YouTube link changes: vnd.youtube://ID becomes vnd.youtube:ID, the form the app
     * takes. Opaque links and links with a query already have their apps' form.
     */
    public static Uri prepareUri(Uri uri, int code) {
        if (code == YOUTUBE && uri.getSchemeSpecificPart() != null && uri.getSchemeSpecificPart().startsWith("//")) {
            return Uri.parse(uri.getScheme() + ":" + uri.getSchemeSpecificPart().substring(2));
        }
        return uri;
    }

    /** A web link for an outside browser, with its scheme in lower case. */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}

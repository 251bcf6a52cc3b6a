/*
 * Builds and starts intents for links, with no state shared between calls. openUrl views any URL
 * in another app. createIntent picks send-to for the SMS schemes and view for everything else.
 * handleAppUri turns an app link's host into an activity class name under the app's package name
 * and its path into an extra, then starts that page only if it resolves.
 */
package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links that the web pages hand to other apps or to this app's own pages.
 */
public final class IntentHelper {

    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev413647.app938445.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens the URL in an outside app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start into, so Android needs NEW_TASK;
        // without the flag, startActivity from a service or application context throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** An SMS link writes a message; any other scheme is viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens an app link, mivorio://Page/path: Page is a page class of this app, the path is the
     * page's navigation page. Returns false when there is no such page.
     */
    public static boolean handleAppUri(Activity activity, Uri uri) {
        String page = uri.getHost();
        if (page == null || page.isEmpty()) {
            return false;
        }
        // The host is appended to the app's package name after a dot, so it must name a class
        // directly under that package name.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + page);
        String path = uri.getPath();
        // An empty path or a bare "/" adds no extra, so the page opens with no navigation page.
        if (path != null && !path.isEmpty() && !path.equals("/")) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, path);
        }
        // Resolving first turns an unknown page into false instead of an exception; the catch
        // still maps a failed start to false.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

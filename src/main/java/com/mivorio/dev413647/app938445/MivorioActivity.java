/*
 * Common base for the app's pages. onCreate calls the subclass's setContentView hook, then either
 * installs the layout's toolbar as the action bar or hides it, and posts a deferred ad-load
 * callback. onPostCreate reports the toolbar colours once subclass views exist. Up from the
 * toolbar goes through ParentReachability, which picks the first listed parent class that exists
 * and is not the page itself, and brings that page to the top of the back stack.
 */
package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of every page: the page's layout hook, the framework toolbar with the page title, and Up
 * to the parent page named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook must run before findViewById, since the toolbar is looked up in the layout it
        // sets.
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar skips toolbar setup entirely, and no Up arrow is shown.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setActionBar(toolbar);
                // The Up arrow shows only when the subclass's isParentReachable says so.
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(android.view.View.GONE);
            }
        }

        // Ads are loaded once the first frame is on its way, not during onCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted task runs after onCreate has returned, so a page that finished in the
                // meantime skips the ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Once the page has built its views, hands it the toolbar's colours: the theme's colorPrimary
     * as background, and -1 (the toolbar theme's own) for text and icons.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
        }
    }

    /** Sets the page's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    /** Class names of the pages that Up may return to, the first one found wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The toolbar's colours are known; -1 stands for none. */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /**
     * Ends a page's onCreateOptionsMenu once it has inflated its own items. Every page passes
     * false for addCommonItems, and the app has no items common to all pages.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // Returns the framework's result so the page's own items show; addCommonItems is not read.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads may load; the ad service stand-in shows none. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (Up) item is handled here; when no parent is found, it falls through to
        // the framework like any other item.
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentReachability.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP drops the pages above an existing parent instance, and SINGLE_TOP
                // reuses that instance instead of making a new one; finish then removes this page
                // in either case.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a page has a parent page in this app to go Up to.
     */
    public static class ParentReachability {

        public ParentReachability() {
        }

        /** The theme names the toolbar style that draws Up; every page uses "material". */
        public boolean isReachable(Activity activity, String theme) {
            // theme is not read; the answer depends only on findParent.
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            if (activity instanceof MivorioActivity) {
                // Names are tried in array order, so an earlier name wins over a later one.
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    // A page listed as its own parent is skipped, so Up never reopens the same
                    // page.
                    if (name.equals(activity.getClass().getName())) {
                        continue;
                    }
                    try {
                        // Loading without initialising only checks that the class exists in this
                        // app; the first name that loads is returned.
                        Class.forName(name, false, activity.getClassLoader());
                        return name;
                    } catch (ClassNotFoundException e) {
                        // not in this build
                    }
                }
            }
            // Also null for an activity that is not a MivorioActivity, and when no listed name
            // loads.
            return null;
        }
    }
}

package com.mivorio.dev413647.app938445;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.app.AlertDialog;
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
import java.lang.reflect.Method;

public class Website736537 extends MivorioActivity
{
    WebView webView;
	int adSlot = -1;

	private static String[] locationPermissions =  new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
	MenuItem refreshItem;
	private boolean resumed;
	private String failingUrl;
	private int pendingState = -1;
	private boolean useAltIntents = false;
	private boolean loadingPage = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Uses reflection to invoke the named no-argument WebView method, ignoring any failure
	 */
	private void invokeWebViewMethod(String methodName)
	{
		// With a null webView this does nothing. A missing method or a failed call is silently
		// ignored.
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				// ignore
			} catch (IllegalAccessException e) {
				// ignore
			} catch (InvocationTargetException e) {
				// ignore
			}
		}
	}

	protected final void updateRefreshMenu()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website736537_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A slot is fetched only while adSlot still holds its initial -1.
		if (adSlot == -1) {
			adSlot = AdSession.getSlotId(this);
		}
		
		setToolbarTitle(R.string.Website736537_activity_title);

		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database files are kept under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= 21) {
			// Mixed content and third-party cookies can only be configured from API 21.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) {
			// enable plugin rendering above API level 7
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom is still driven by zoomEnabled, but the on-screen zoom buttons are always hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {

		    public void onDownloadStart(String url, String userAgent,
		        String contentDisposition, String mimetype,
		        long contentLength) {
		        // The download is handed to an app for its MIME type. If no app accepts it, the
		        // URL is opened through IntentHelper instead.
		        Intent i = new Intent(Intent.ACTION_VIEW);
		        i.setDataAndType(Uri.parse(url), mimetype);
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	IntentHelper.openUrl(webView.getContext(), url);
		        }
		    }
		});

		String alternatePath = "";
		Intent intent = getIntent();
		if (intent != null) {
			alternatePath = intent.getStringExtra("com.mivorio.dev413647.app938445.NAVIGATION_PAGE");
		}

		if (alternatePath != null && !alternatePath.equals("")) {
			String url = "file:///android_asset/Website736537" + alternatePath;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// The history saved in onSaveInstanceState is restored only when no navigation page
			// was passed.
			webView.restoreState(savedInstanceState);
		} else {
			String url = getString(R.string.Website736537_webview_content);
			webView.loadUrl(url);
		}

		LinearLayout layoutAds = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layoutAds, AdFormat.Placement.CONTENT);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a page has started loading, so the loading state is
		// applied to the refresh item now.
		if (loadingPage) {
			updateRefreshMenu();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layoutAds = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layoutAds, AdFormat.Placement.CONTENT);
	}

	@Override
	protected void onDestroy()
	{
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history, and only leaves the activity once there is nothing
		// left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.refresh:
	    	if (webView != null) {
	    		// After an error the WebView shows about:blank, so reload() would only reload the
	    		// blank page. Loading failingUrl retries the real page instead.
	    		if (failingUrl != null) {
	    			// Load the last URL that was started
		    		webView.loadUrl(failingUrl);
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
	protected void onPause()
	{
		super.onPause();

		// The WebView and cookie syncing are paused along with the activity. Clearing resumed
		// stops error dialogs from appearing while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        // Make sure it's our location permission request
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            // Permission counts as granted only if the result array is not empty and every entry
            // is granted. An empty array, as from an interrupted request, counts as denied.
            boolean permissionGranted = false;
            if (grantResults.length > 0) {
            	permissionGranted = true;
            	for (int result : grantResults) {
            		if (result != PackageManager.PERMISSION_GRANTED) {
            			permissionGranted = false;
            			break;
            		}
            	}
            }
            // Request code 1 is the one used in onGeolocationPermissionsShowPrompt. Both fields
            // are cleared afterwards so that the stored callback is answered once per request.
            geoCallback.invoke(geoOrigin, permissionGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The resumed flag allows error dialogs again once the activity is back in the foreground.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView back/forward list is saved here so that onCreate can restore it.
		webView.saveState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Class for maintaining page state throughout the lifetime of the activity
	 */
	private final class PageClient extends WebViewClient
	{
		String lastUrl = ""; // used as a mechanism to capture the last navigation so that we can flip back to the
								// correct page after opening another app
		
		private void showErrorDialog(final WebView view, String errorUrl)
		{
			// Only an error for the URL last started by onPageStarted shows the dialog. Errors for
			// other resources on the page are ignored. The WebView then loads about:blank, and
			// failingUrl still holds the real page for Retry.
			if ((failingUrl != null) && failingUrl.equals(errorUrl)) {
				view.loadUrl("about:blank");
				// only show while the activity is in the foreground
				if (resumed && !isFinishing()) {
			    	AlertDialog.Builder alert = new AlertDialog.Builder(Website736537.this);
			    	alert.setTitle("No Internet connection");
			    	alert.setMessage("Please check your connection and try again.");

					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
							if (failingUrl != null) {
			    				view.loadUrl(failingUrl);
							}
					    }
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					        dialog.dismiss();
					    }
					});
		
			    	alert.create().show();
				}
			}
		}
		
		/**
		 * Starts an external app to handle the URI via the passed scheme
		 * @param uri the uri of the external app action
		 * @param protocol the URI protocol of the link
		 * @return true if the external app was started up successfully
		 */
		private boolean openExternalUri(Uri uri, String protocol)
		{
			// lastUrl is set before the launch so that a later about:blank can send this URI out
			// again.
			lastUrl = uri.toString();
			String message = null;
			boolean launched = false;
			try {
				Intent intent = IntentHelper.createIntent(uri, protocol);
				startActivity(intent);
				launched = true;
			} catch (Exception e) {
				// no app installed to handle the protocol or intent, ignore
				message = getString(R.string.no_app_found_to_open_url);
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
			return launched;
		}
		
		/**
		 * Determines the action to take when a link is clicked
		 * @return true if the URL was handled by an external app or false if it was to be handled internally
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			if (UriUtils.isAppUri(uri)) {
		        if (!IntentHelper.handleAppUri(Website736537.this, uri)) {
   					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
		        }
				lastUrl = uri.toString();
				return true;
				
			} else if ("tel".equals(scheme)) {
				// handle tel: type URIs
				startIntentForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
				
			} else if (!useAltIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// handle sms: type URIs unless the "alt" intents are enabled
				openExternalUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
				
			} else if ("mailto".equals(scheme)) {
				// handle mailto: type URIs
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
				
			} else if ("geo".equals(scheme)) {
				// handle geo: type URIs
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;

			} else if ("market".equals(scheme)) {
				// handle market: type URIs
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			
			} else if ("vnd.youtube".equals(scheme)) {
				// handle youtube: type URIs
				startIntentForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, IntentFactory.YOUTUBE), R.string.no_app_found_to_open_url);
				return true;
			
			} else if (useAltIntents) {
				Uri newUri = null;
				String newUriString = null;
				try {
					if (UriUtils.shouldLoadInWebView(uri)) {
						lastUrl = urlString;
						return false;
					}
					// Translate the URI so that an external app can take care of it
					newUri = IntentFactory.toExternalUri(uri);
					newUriString = newUri.toString();
					try {
			        	IntentHelper.openUrl(view.getContext(), newUriString);
					} catch (ActivityNotFoundException e) {
						// no app installed to handle the URL, ignore
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUriString;
					return true;
				} catch (Exception e) {
					// the failure is reported below
				}

				if (UriUtils.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimDisplayName(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (newUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
					lastUrl = newUriString;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = urlString;
				return true;
			}
			
			// This asset URL is left to the WebView, and lastUrl is not updated.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
				
			} else if ("about:blank".equalsIgnoreCase(urlString)) {
				// Load the last known page again

				// Determine if we should re-handle this
    			Uri lastUri = Uri.parse(lastUrl);
    			boolean isHandledUrl = false;
    			if (lastUri != null) {
    				String lastScheme = lastUri.getScheme();
    				// This list must match the schemes that handleUrl sends to other apps. A
    				// scheme added above but left out here would be loaded in the WebView when
    				// about:blank is reached.
    				isHandledUrl = ("mivorio".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)
    					 || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
    					 || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme));
    			}
				
    			// Decide whether we need to load the last URL or the last URL required special handling
				if (isHandledUrl) {
					// Re-handle the last URL
					handleUrl(view, lastUri);
					return true;
				} else {
					// Load the last URL internally
					view.loadUrl(lastUrl);
					return true;
				}
				
			} else {
				lastUrl = urlString;
				return false;
			}
		}
		
		/**
		 * An errorResourceId of 0 turns off the toast. The return value is true only when
		 * startActivity did not throw.
		 */
		private boolean startIntentForUri(String action, Uri uri, int errorResourceId)
		{
			lastUrl = uri.toString();
			boolean success = false;
			try {
		        Intent intent = new Intent(action, uri);
		        startActivity(intent);
		        success = true;
			} catch (Exception e) {
				// no app installed to handle the protocol, ignore
				if (errorResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
				}
			}
			return success;
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
			// useful for logging flow of resource URLs (e.g. js, css, img) if needed  
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loadingPage = false;
			if (refreshItem != null) {
				refreshItem.setActionView(null);
			}
			//  Sync cookies from cache to long-term cookie storage
			CookieSyncManager.getInstance().sync();
			// The history is cleared on the blank error page so that Back cannot land on it again.
			if (url.equals("about:blank")) {
				// clear the error page so we don't come back to it if navigating back
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped here so that the error page never replaces failingUrl.
			// Refresh and Retry depend on it still holding the page that failed.
			if (!url.equals("about:blank")) {
				// Remember the last real URL being loaded so it can be retried
				failingUrl = url;
			}
			loadingPage = true;
			updateRefreshMenu();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			error.getErrorCode();
			showErrorDialog(view, request.getUrl().toString());
		}
		
		@Override
	    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	        // You can check here for certain things if you need to
			return super.shouldInterceptRequest(view, url);
	    }

	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	    {
	        // This overload is used from API 24. The String overload below handles older releases.
	        return handleUrl(view, request.getUrl());
	    }

	    @Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			// A null or empty URL is consumed, so the WebView loads nothing.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			return handleUrl(view, Uri.parse(urlString));
		}
	}

	/**
	 * Class for handling chrome-related page event
	 */
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
		    // The quota asked for is twice the page's estimate, so a 5 MB estimate is granted 10
		    // MB. This leaves room for the database to grow before the next quota request.
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback)
		{
			// Every branch answers the callback, or stores it to be answered later, so that the
			// page's location request is not left pending.
			if (geolocationEnabled) {
				// Check for location permission before granting it to the page
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website736537.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					|| (android.support.v4.content.ContextCompat.checkSelfPermission(Website736537.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					// We don't have permission, so store the framework reference and request permission
					geoCallback = callback;
					geoOrigin = origin;
					// When a rationale is due, the dialog lets the user decline before the system
					// prompt appears. Cancelling the dialog also reports a denial.
					if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website736537.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						|| android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Website736537.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Display a dialog explaining the request, which also allows declining
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Notify that permission was denied
								        geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission to actually grant it
										android.support.v4.app.ActivityCompat.requestPermissions(Website736537.this, locationPermissions, 1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
						        // Notify that permission was denied
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Website736537.this)
							.setMessage(message)
							.setNegativeButton(android.R.string.no, listener)
							.setPositiveButton(android.R.string.yes, listener)
							.setOnCancelListener(cancelListener)
							.create()
							.show();
					} else {
						// Request permission directly
						android.support.v4.app.ActivityCompat.requestPermissions(Website736537.this, locationPermissions, 1);
					}
				} else {
					// We have permission, so just continue
			        callback.invoke(origin, true, false);
				}
			} else {
	            // Geolocation is disabled, so deny it
		        callback.invoke(origin, false, false);
			}
		}
	}
}

/*
 * Hosts one WebView that opens a bundled asset page named in the launch intent, a restored
 * session, or a default URL from resources, and loads a content ad under it. ChromeClient answers
 * database quota and geolocation prompts. When location permission is missing, it parks the
 * WebView callback in pendingCallback and pendingOrigin until a dialog button, a cancel, or
 * onRequestPermissionsResult answers it. WebClient chooses which links the WebView loads itself
 * and which go to other apps as intents, and records lastUrl so a later about:blank request can
 * replay it. onPageStarted and onPageFinished keep currentUrl and loadingPage, which drive the
 * refresh menu item's animation, the refresh action and the error retry.
 */
package com.mivorio.dev546104.app962101;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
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

public class Website728165 extends MivorioActivity {
	WebView webView;
	
	/**
	 * Last URL a page started loading, excluding about:blank, so after an error it still names the
	 * real page; refresh, retry and the failing-URL match in showNoConnectionDialog all read it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the no-connection dialog is only shown while it is true.
	 */
	private boolean resumed;

	int adType = -1;
	
	private int fallbackIndex = -1;
	/**
	 * When true, sms links skip their own branch and every URL the WebView does not treat as
	 * internal is sent out to another app.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it to restart
	 * the animation if the menu is built mid-load.
	 */
	private boolean loadingPage = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Held while a permission request or rationale dialog is open, because the WebView's callback
	 * must be answered later from another method.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;
	/**
	 * Requested together under request code 1, the only code onRequestPermissionsResult answers
	 * itself.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; lookup or invocation
	 * failures are caught and ignored, so an absent method makes the call a no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only resolved while it still holds the -1 default.
		if (adType == -1) {
			adType = AppNameHelper.getAdType(this);
		}
		
		setToolbarTitle(R.string.Website728165_activity_title);
		
		// The sync manager must exist before onResume, onPause and onPageFinished call getInstance
		// on it.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// On API 21 and up, mixed HTTP/HTTPS content is allowed in compatibility mode and
		// third-party cookies are accepted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);		
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
	
		// One flag drives all zoom-related settings; the on-screen zoom buttons stay hidden, so
		// zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
			
		// Downloads are handed to another app as ACTION_VIEW with the server's MIME type; if no
		// app takes that, the bare URL is opened through IntentUtils instead.
		webView.setDownloadListener(new DownloadListener() {								
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setDataAndType(Uri.parse(url), mimetype);
			    
			    try {
			    	startActivity(i);
			    } catch (android.content.ActivityNotFoundException e) {
			    	IntentUtils.openUrl(webView.getContext(), url);
			    }				    
			}
		});
		
		// reload page if applicable
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev546104.app962101.NAVIGATION_PAGE");
		}
		
		if (page != null && !page.equals("")) {
			String url = "file:///android_asset/" + "Website728165" + page;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {						
			String url = getString(R.string.Website728165_webview_content);
			webView.loadUrl(url);
		}
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the content ad load into the same layout once the parent signals a delayed load.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
        // Pauses the WebView and cookie syncing; clearing resumed stops error dialogs from opening
        // while in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Writes the back/forward list into the bundle that onCreate later passes to
			// restoreState.
			webView.saveState(outState);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through WebView history; only when none is left does the activity
	    // handle it.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	       
	    	webView.goBack();
	        return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

  	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website728165_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate each time the quota is exceeded, e.g. an estimate
			// of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted to allow the origin
				// straight away.
				boolean permissionGranted = ContextCompat.checkSelfPermission(Website728165.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website728165.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
				
				if (permissionGranted) {
					// The final false tells the WebView not to remember the decision, so the next
					// prompt comes through here again.
					callback.invoke(origin, true, false);
				} else {
					// cache data
					pendingCallback = callback;
					pendingOrigin = origin;
					
					// With no rationale needed for either permission, the system request is made
					// directly; otherwise an explanation dialog comes first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website728165.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website728165.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website728165.this, Website728165.locationPermissions, 1);
					} else {
						final String message = getString(R.string.location_permission_request);
						final android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK goes on to the system request; Cancel, like dismissing the
								// dialog, denies the pending origin.
								switch (which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website728165.this, Website728165.locationPermissions, 1);
									break;
								case Dialog.BUTTON_NEGATIVE:							
									pendingCallback.invoke(pendingOrigin, false, false);
									break;
								}
							}
						};
						final android.content.DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);								
							}							
						};
						
						new AlertDialog.Builder(Website728165.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem, which is why that method calls
	 * this again when a load is already running.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
		
	class WebClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed to another app; an about:blank request replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Records lastUrl before trying, starts the intent, and on any exception shows the given
		 * message unless messageId is 0; returns whether the start succeeded.
		 */
		private boolean startIntentWithFallback(String action, Uri data, int messageId) {
			lastUrl = data.toString();
			
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);		    
				return true;
			} catch (Exception e) {
				if (messageId != 0) {
					Toast.makeText(getApplicationContext(), messageId , Toast.LENGTH_SHORT).show();
				}
					
				return false;				
			}				
		}
		
		/**
		 * Builds the intent through IntentUtils for the given scheme; any failure shows a fixed
		 * no-app message and returns false.
		 */
		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url , Toast.LENGTH_SHORT).show();										
			}
			
			return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true stops the WebView from loading it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				return handleUrl(view, Uri.parse(url));
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Request-based variant used on newer platforms; it takes the same path as the string
			// variant.
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Returning true consumes the URL and false lets the WebView load it. App links and the
		 * tel, sms, mailto, geo, market and vnd.youtube schemes are always consumed, even if no
		 * app could open them. Other URLs then go through the external-handler mode or the asset
		 * and about:blank cases.
		 */
		private boolean handleUrl(WebView view, Uri requestUri) {
			final String scheme = requestUri.getScheme();
			String fallbackUrl = null;
			final String uriString = requestUri.toString();
			Uri uri;

			if (UrlUtils.isAppLink(requestUri)) {
				if (!IntentUtils.openAppLink(Website728165.this, requestUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(requestUri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = requestUri.toString();
				return true;						
			}
			
			if ("tel".equals(scheme)) {
				// The number is normalised by UrlUtils first; ACTION_DIAL only opens the dialer
				// and does not place the call.
				final Uri telUri = IntentFactory.tagUri(UrlUtils.toTelUri(requestUri), 5432);
				
				startIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
			}

			// Only taken when external handling is off; with it on, sms links fall through to the
			// external branch below.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				final Uri smsUri = IntentFactory.tagUri(requestUri, 5432);
				openExternalIntent(smsUri, scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				final Uri mailUri = IntentFactory.tagUri(requestUri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				final Uri geoUri = IntentFactory.tagUri(requestUri, 5418);
				startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				final Uri marketUri = IntentFactory.tagUri(requestUri, 5432);
				startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				final Uri youtubeUri = IntentFactory.tagUri(requestUri, 5383);
				startIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Internal URLs stay in the WebView, and all others are converted and opened outside
			// it. If checking or converting throws, the catch picks which URL to show in the
			// failure message: the request for internal URLs, the converted URI if it exists, else
			// the request. It still consumes the URL.
			if (useExternalHandler) {
				uri = null;
				try {
					if (UrlUtils.isInternalUrl(requestUri)) {
						lastUrl = uriString;
						return false;
					}

					uri = IntentFactory.toExternalUri(requestUri);

					fallbackUrl = uri.toString();

					try {
						IntentUtils.openUrl(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e1) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = fallbackUrl;
					return true;
				} catch (Exception e) {
					if (UrlUtils.isInternalUrl(requestUri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatUrl(UrlUtils.getDisplayUrl(requestUri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					} else if (uri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					} else {										
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(requestUri)), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					}
				}
			} else if ("file:///android_asset/webkit/".equals(uriString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(uriString)) {
				// re-handle the last URL if it used one of the custom schemes, otherwise load it again
				
				Uri lastUri = Uri.parse(lastUrl);
				
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					boolean firePendingEvent = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);

					if (firePendingEvent) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
				} else {
					view.loadUrl(lastUrl);
				}
				
				return true;
			} else {
				// Every other URL is recorded and left for the WebView to load.
				lastUrl = uriString;
				return false;
			}
		}
		
		/**
		 * Acts only when the failing URL is the page itself (currentUrl), so failed subresources
		 * do not blank the page. It swaps in about:blank, and shows the dialog only while resumed
		 * and not finishing, so no dialog opens on an activity that is leaving.
		 */
		private void showNoConnectionDialog(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {					
				view.loadUrl("about:blank");
				
				if (resumed && !isFinishing()) {
	        		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website728165.this);
					dialogBuilder.setTitle("No Internet connection");
				
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Retries currentUrl, which still names the failed page because
								// onPageStarted does not record about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});

					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialogBuilder.create().show();
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showNoConnectionDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			@SuppressWarnings("unused")
			int errorCode = error.getErrorCode();			
			
			// Same handling as the older callback, keyed by the request's URL.
			showNoConnectionDialog(view, request.getUrl().toString());
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
		    // Destroys the crashed WebView and nulls the field, which the null checks in the back
		    // key, refresh, save-state and pause/resume paths rely on. Returning true reports the
		    // crash as handled, so the app process is not ended.
		    if (webView != null) {
		        webView.destroy();
		        webView = null;
		    }
		
		    return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// about:blank is skipped so refresh and retry still target the real page.
	    	if (!url.equals("about:blank")) {
	    		currentUrl = url;
	    	}

	    	loadingPage = true;

	    	startRefreshAnimation();
	    }	    

	    public void onPageFinished(WebView view, String url) {
	    	loadingPage = false;

            // Stops the refresh animation started in onPageStarted, then flushes cookies to
            // storage.
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

           	CookieSyncManager.getInstance().sync();
	    	
	    	// Clearing history after the blank error page leaves canGoBack false, so back goes to
	    	// the activity instead of stepping into the failed history.
	    	if (url.equals("about:blank")) {
	    		view.clearHistory();
	    	}
	    }
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so page callbacks can animate it; if a load is already running when the menu is
		// built, the animation starts now.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (loadingPage) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.refresh: {
	            if (webView != null) {	            	
	            	// Prefers currentUrl over reload because the shown page may be the blank error
	            	// page.
	            	if (currentUrl != null) {
	            		webView.loadUrl(currentUrl);
	            	} else {
	            		webView.reload();
	            	}
	            }
	            
	            return true;
	        }
		}
		
		return super.onOptionsItemSelected(item);
	}
	
/**
 * Stays null until the options menu is created; every use checks for that.
 */
MenuItem refreshItem;
		
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  // Answers only a request made under code 1 while a callback is pending. An empty result
	  // array, as from a cancelled request, denies, as does any single refused permission. The
	  // pending fields are cleared afterwards so the callback is not invoked twice.
	  if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
		  boolean permitted = true;
		  
		  if (grantResults.length > 0) {
			  for (int i : grantResults) {
				  if (i != PackageManager.PERMISSION_GRANTED) {
					  permitted = false;
					  break;
				  }
			  }
		  } else {
			  permitted = false;
		  }
		  
		  pendingCallback.invoke(pendingOrigin, permitted, false);
		  pendingCallback = null;
		  pendingOrigin = null;
      } else {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);      	
      }
	}
}

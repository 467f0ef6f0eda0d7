/*
 * Robolectric tests for the launcher and the Website728165 screen. start() runs a screen up to
 * visible. The tests then call the WebViewClient and WebChromeClient held by the WebView's shadow
 * directly, doing what the web engine would. They check the intents that get started, toasts,
 * dialogs, the refresh item and the geolocation answers. load() replays one page's start and
 * finish and records it in history. setField() switches private flags by reflection. The tests
 * read webView and refreshItem from the activity directly, so those fields must stay reachable
 * from this package.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
	/**
	 * The page the screen is expected to open when its intent has no navigation page extra.
	 */
	private static final String HOME = "file:///android_asset/Website728165/index.html";

	private Website728165 start(Intent intent) {
		// setup() drives create, start, post-create and resume, so the WebView, its clients and
		// the options menu exist before a test touches them.
		ActivityController<Website728165> controller = Robolectric.buildActivity(Website728165.class, intent).setup().visible();
		return controller.get();
	}

	private static WebViewClient client(Website728165 activity) {
		// Fetched anew on each call, so it always returns the client the activity currently has
		// registered.
		return shadowOf(activity.webView).getWebViewClient();
	}

	/** What the web engine does for a page: starts and finishes it, and keeps it in the history. */
	private static void load(Website728165 activity, String url) {
		// The history entry gives Back a page to return to. Start comes before finish because the
		// refresh item is expected to expand on start and collapse on finish.
		shadowOf(activity.webView).pushEntryToHistory(url);
		client(activity).onPageStarted(activity.webView, url, null);
		client(activity).onPageFinished(activity.webView, url);
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		// getDeclaredField looks only at fields declared on the runtime class itself. A renamed
		// field throws NoSuchFieldException, which fails the test.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void launcherOpensScreenAndUpReturns() {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
		ListView list = (ListView) launcher.findViewById(R.id.list);
		assertEquals("Website", list.getAdapter().getItem(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Website728165.class.getName(), opened.getComponent().getClassName());

		Website728165 website = start(opened);
		// android.R.id.home is the action bar's Up item. It is expected to start LauncherActivity
		// and finish this screen.
		assertTrue(shadowOf(website).clickMenuItem(android.R.id.home));
		assertEquals(LauncherActivity.class.getName(), shadowOf(website).getNextStartedActivity().getComponent().getClassName());
		assertTrue(website.isFinishing());
	}

	@Test
	public void loadsPageAndNavigationPageAndBackAndRefresh() {
		Website728165 activity = start(new Intent());
		assertEquals(HOME, activity.webView.getUrl());
		load(activity, HOME);

		// The extra "/about.html" is expected to be appended to the asset folder of HOME.
		Website728165 other = start(new Intent().putExtra("com.mivorio.dev546104.app962101.NAVIGATION_PAGE", "/about.html"));
		assertEquals("file:///android_asset/Website728165/about.html", other.webView.getUrl());

		String about = "file:///android_asset/Website728165/about.html";
		// A bundled asset page is not overridden: false lets the WebView load it itself.
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, about));
		activity.webView.loadUrl(about);
		load(activity, about);
		// A null event is accepted here. Since HOME sits in history behind about, Back moves the
		// WebView and the activity keeps running.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(HOME, activity.webView.getUrl());
		assertFalse(activity.isFinishing());

		MenuItem refresh = activity.refreshItem;
		activity.webView.loadUrl("about:blank");
		// The expected URL after refresh is about. That is the last page reported through the
		// client, not the WebView's current about:blank, nor HOME, which Back moved to without any
		// page callbacks.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(about, activity.webView.getUrl());
		client(activity).onPageStarted(activity.webView, about, null);
		assertTrue(refresh.isActionViewExpanded());
		client(activity).onPageFinished(activity.webView, about);
		assertFalse(refresh.isActionViewExpanded());

		// Once the page's renderer is gone, Back goes to the screen.
		client(activity).onRenderProcessGone(activity.webView, null);
		// Unlike the earlier Back, this passes a real KeyEvent. The expected true means the key is
		// handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void linksGoToTheirIntentsOrToast() throws Exception {
		Website728165 activity = start(new Intent());
		// Each row holds the link, the expected intent action, and the expected scheme-specific
		// part. For example, the spaces and parentheses of the tel number are expected to be
		// stripped, giving +15550100. The market link keeps its leading // because that is its
		// scheme-specific part.
		String[][] links = {
				{"tel:+1 (555) 0100", Intent.ACTION_DIAL, "+15550100"},
				{"sms:123", Intent.ACTION_SENDTO, "123"},
				{"mailto:a@b.c", Intent.ACTION_VIEW, "a@b.c"},
				{"geo:1,2", Intent.ACTION_VIEW, "1,2"},
				{"market://details?id=x", Intent.ACTION_VIEW, "//details?id=x"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "abc"}};
		for (String[] link : links) {
			// True means the WebView does not load the link and an intent is started instead.
			assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
			Intent sent = shadowOf(activity).getNextStartedActivity();
			assertEquals(link[1], sent.getAction());
			assertEquals(link[2], sent.getData().getSchemeSpecificPart());
		}

		// For the custom scheme, the host names the target screen and the path becomes the
		// navigation page extra, here "/about.html".
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "mivorio://Website728165/about.html"));
		assertEquals("/about.html", shadowOf(activity).getNextStartedActivity().getStringExtra("com.mivorio.dev546104.app962101.NAVIGATION_PAGE"));

		// With checkActivities(true), starting an intent that no activity resolves throws
		// ActivityNotFoundException. That is what sends each link below to its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Each scheme has its own message, and sms falls back to the general one. The unknown host
		// "Nothing" is expected inside its message.
		String[][] missing = {{"tel:1", "No phone dialer is available"}, {"mailto:a@b.c", "No email app is set up"},
				{"geo:1,2", "No app found to show this map location"}, {"market://details?id=x", "No app store found to open this link"},
				{"sms:1", "No app found to open this link"}, {"mivorio://Nothing", "Could not open Nothing"}};
		for (String[] link : missing) {
			assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
			assertEquals(link[1], ShadowToast.getTextOfLatestToast());
		}

		// A download goes to a viewer; with none, the URL is opened, and that finds none either.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		shadowOf(activity.webView).getDownloadListener().onDownloadStart("http://127.0.0.1:8765/a.mp3", "", "", "audio/mpeg", 1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		// With checks off, the first intent started is the viewer one. It carries the MIME type
		// from the fourth argument of onDownloadStart.
		assertEquals("audio/mpeg", view.getType());

		// In external-handler mode, bundled pages stay and other pages open outside the WebView.
		setField(activity, "useExternalHandler", true);
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, HOME));
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "http://127.0.0.1:8765/page"));
		assertEquals("http://127.0.0.1:8765/page", shadowOf(activity).getNextStartedActivity().getDataString());
		// The intent: link is expected to become its http target. The scheme entry replaces
		// "intent", and the #Intent;...;end fragment is dropped.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "intent://127.0.0.1:8765/f#Intent;scheme=http;end"));
		assertEquals("http://127.0.0.1:8765/f", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void failedLoadShowsDialogAndRetryReloads() {
		Website728165 activity = start(new Intent());
		load(activity, HOME);
		// The error is for a different URL than the page, so no dialog is expected.
		client(activity).onReceivedError(activity.webView, -2, "offline", "file:///other.png");
		assertNull(ShadowDialog.getLatestDialog());

		// An error for the page itself is expected to blank the WebView and show the dialog.
		client(activity).onReceivedError(activity.webView, -2, "offline", HOME);
		assertEquals("about:blank", activity.webView.getUrl());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the click, after which HOME is expected to be
		// loaded again.
		ShadowLooper.idleMainLooper();
		assertEquals(HOME, activity.webView.getUrl());
	}

	@Test
	public void geolocationFollowsLocationPermission() throws Exception {
		// A one-element array lets the anonymous callback record its answer. Null means no answer
		// has been given yet.
		final Boolean[] answer = new Boolean[1];
		GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = allow;
			}
		};
		Website728165 activity = start(new Intent());
		shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("o", callback);
		// Without geolocationEnabled set, the prompt is expected to be denied at once.
		assertFalse(answer[0]);

		// Each request on a screen of its own: the framework takes one request at a time.
		String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		// The rows are: no results (the request was cancelled), the first permission granted and
		// the second denied, and both granted. The expected answer checks only the second entry,
		// so only the last row gives true.
		int[][] results = {{}, {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED},
				{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}};
		for (int[] result : results) {
			// A fresh screen each round, with its flag set again by reflection.
			activity = start(new Intent());
			setField(activity, "geolocationEnabled", true);
			answer[0] = null;
			shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("o", callback);
			// Null here means the callback is held until the permission result arrives. That
			// result must come back with request code 1, as checked next.
			assertNull(answer[0]);
			assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
			activity.onRequestPermissionsResult(1, both, result);
			assertEquals(result.length == 2 && result[1] == PackageManager.PERMISSION_GRANTED, answer[0]);
		}

		activity = start(new Intent());
		setField(activity, "geolocationEnabled", true);
		// With a rationale due for fine location, a dialog is expected before any request. Its
		// negative button denies the prompt.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		answer[0] = null;
		shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("o", callback);
		AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
		rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(answer[0]);

		// This screen still has geolocationEnabled set. With both permissions already granted, the
		// prompt is expected to be allowed at once, without a request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
		shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("o", callback);
		assertTrue(answer[0]);
	}
}

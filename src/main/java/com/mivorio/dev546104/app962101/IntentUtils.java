/*
 * Static helpers that turn a URI into an intent and start it, choosing the action or the target
 * class from the URI.
 */
package com.mivorio.dev546104.app962101;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts the intents that Website screens send out. */
public class IntentUtils {

	/** sms and smsto links compose a message; any other scheme is viewed. */
	public static Intent createIntent(Uri uri, String scheme) {
		// The scheme is compared as given, so a caller passing "SMS" gets a view intent.
		if ("sms".equals(scheme) || "smsto".equals(scheme)) {
			return new Intent(Intent.ACTION_SENDTO, uri);
		}
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/** Opens the URL in an app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a context that is not an activity requires a new task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * Opens the screen that an app link names: mivorio://Screen/page opens the activity Screen of
	 * this app with page as its NAVIGATION_PAGE. Returns false when there is no such screen.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (uri.getPath() != null && uri.getPath().length() > 1) {
			intent.putExtra("com.mivorio.dev546104.app962101.NAVIGATION_PAGE", uri.getPath());
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}

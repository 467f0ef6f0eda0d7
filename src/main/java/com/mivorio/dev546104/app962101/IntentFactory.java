/*
 * Two stateless static helpers that pass a URI through or unwrap the data of an intent: URI.
 */
package com.mivorio.dev546104.app962101;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Builds the URIs that Website screens hand to other apps. */
public class IntentFactory {

	/**
	 * Tags a URI with the analytics event that opens it. Analytics is not part of this app, so the
	 * URI goes out as it came.
	 */
	public static Uri tagUri(Uri uri, int eventId) {
		return uri;
	}

	/** The address another app should open: an intent: URI gives its data, any other URI itself. */
	public static Uri toExternalUri(Uri uri) throws URISyntaxException {
		if ("intent".equals(uri.getScheme())) {
			// parseUri throws URISyntaxException for a malformed intent: URI, and getData is null
			// when it names no data.
			return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
		}
		return uri;
	}
}

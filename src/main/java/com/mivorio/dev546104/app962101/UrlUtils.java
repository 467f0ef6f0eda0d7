/*
 * Each method works on its argument alone and keeps no state. Two tests sort a URL by scheme, and
 * the others give the forms that are shown or dialled.
 */
package com.mivorio.dev546104.app962101;

import android.net.Uri;

/** Tests and display forms of the URLs that Website screens handle. */
public class UrlUtils {

	/** The scheme of links that open a screen of this app. */
	static final String APP_SCHEME = "mivorio";

	public static boolean isAppLink(Uri uri) {
		// The scheme is compared exactly, so the same letters in another case do not count as an
		// app link.
		return APP_SCHEME.equals(uri.getScheme());
	}

	/** Pages bundled with the app, and pages with no address of their own, stay in the WebView. */
	public static boolean isInternalUrl(Uri uri) {
		String scheme = uri.getScheme();
		return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}

	/** The address without its scheme, as a person reads it: host and path, or the opaque part. */
	public static String getDisplayUrl(Uri uri) {
		if (uri.getHost() != null) {
			// A hierarchical URL shows host plus path, with no port, query or fragment; a null
			// path shows the host alone.
			return uri.getHost() + (uri.getPath() != null ? uri.getPath() : "");
		}
		// An opaque URI, such as a mailto or tel one, shows the part after its colon.
		return uri.getSchemeSpecificPart() != null ? uri.getSchemeSpecificPart() : uri.toString();
	}

	/** Drops a trailing slash. */
	public static String formatUrl(String url) {
		// Only one slash is removed: a URL ending in "//" keeps one.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** A tel URI with the number alone: visual separators and any query are dropped. */
	public static Uri toTelUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		int query = number.indexOf('?');
		if (query != -1) {
			number = number.substring(0, query);
		}
		// Spaces, brackets, dots and hyphens are removed and "+" stays: "+12 (34) 5-6?x" becomes
		// "+123456".
		return Uri.fromParts("tel", number.replaceAll("[\\s().-]", ""), null);
	}
}

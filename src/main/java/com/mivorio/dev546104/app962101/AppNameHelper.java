/*
 * Gives screens app-wide settings by name; getAdType answers 0 for every context.
 */
package com.mivorio.dev546104.app962101;

import android.content.Context;

/** App-wide settings that screens look up by name. */
public class AppNameHelper {

	/** The kind of ads the screens show; 0, none: the ad service is a stand-in (stubs/AdManager). */
	public static int getAdType(Context context) {
		return 0;
	}
}

/*
 * Reads branding values from the context's resources and theme, so the accent colour depends on
 * the theme applied to the given Context.
 */
package com.mivorio.dev546104.app962101;

import android.content.Context;

/**
 * The app's own name and colour, as the screens show them.
 */
public final class Branding {

    /** The theme's accent colour. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /** The name that shared texts give for the app; it has one name whatever the colour. */
    public static String getSiteName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}

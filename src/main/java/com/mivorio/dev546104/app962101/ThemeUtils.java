/*
 * A theme comes either from a context or from obtainTheme, which builds a fresh theme from a style
 * id such as one that resolveThemeResId finds. The colour getters then read one attribute from
 * that theme through getColor, which falls back to a default when the theme leaves the attribute
 * unset.
 */
package com.mivorio.dev546104.app962101;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colour look-ups in themes, such as the toolbar theme that tints the audio screens' controls.
 */
public final class ThemeUtils {

    /** The style that the theme attribute attr names, or 0 when the theme has none. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, an attribute that points at a reference is followed to the final
        // style id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style override attributes already set in the new theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The colour of icons that are on: the theme's colorControlNormal. */
    public static int getIconColor(Resources.Theme theme) {
        // 0 is fully transparent in ARGB, the answer when the theme lacks colorControlNormal.
        return getColor(theme, R.attr.colorControlNormal, 0);
    }

    /** The colour of icons that are off: the theme's secondary text colour, or defaultColor. */
    public static int getSecondaryIconColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour that the context's theme gives the attribute attr. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, defaultColor);
        // The TypedArray goes back to a shared pool, so the colour must be read before recycling.
        values.recycle();
        return color;
    }
}

package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value before data is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource id the theme gives the attribute, or 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context under the given theme, to read that theme's attributes. */
    public static Context getThemeAttributes(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Opaque black when the theme gives no primary text colour.
        int color = values.getColor(0, 0xFF000000);
        // The array must be recycled once read.
        values.recycle();
        return color;
    }

    /** The active colour at half strength, for controls that are off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // The unsigned shift halves alpha without sign extension and keeps RGB: 0xFF336699 gives
        // 0x7F336699.
        return (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
    }
}

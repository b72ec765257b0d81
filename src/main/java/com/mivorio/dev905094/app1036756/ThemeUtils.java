/*
 * Static helpers that read single theme attributes through obtainStyledAttributes and derive icon
 * colours from them. Each helper recycles its TypedArray in a finally block, even when reading
 * throws. getSecondaryIconColor builds on getAttrColor, and getThemedContext gives a context whose
 * overlay values these readers then see.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a Context's theme, for the toolbar and the transport bar.
 */
public final class ThemeUtils {
    /**
     * Icon colour when the theme gives no text colour: white at alpha 0xDF.
     */
    private static final int DEFAULT_ICON_COLOR = 0xDFFFFFFF;

    /**
     * Holds only static methods and is never instantiated.
     */
    private ThemeUtils() {
    }

    /**
     * Resource id that a theme attribute points at, such as the style of R.attr.toolbar_theme.
     *
     * @return the id, 0 when the theme does not set the attribute
     */
    public static int getAttrResourceId(Context context, int attr) {
        // Reads from the context's current theme; a context from getThemedContext gives the
        // overlay's value.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context with the theme overlay themeRes applied on top of its own theme.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * Primary icon colour of a (toolbar) theme: its primary text colour.
     */
    public static int getIconColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            ColorStateList colors = a.getColorStateList(0);
            // getColorStateList gives null when the theme leaves textColorPrimary unset, and that
            // case falls back to DEFAULT_ICON_COLOR.
            return colors != null ? colors.getDefaultColor() : DEFAULT_ICON_COLOR;
        } finally {
            a.recycle();
        }
    }

    /**
     * Secondary icon colour, for indicators that are off: color blended halfway into the theme's
     * colorPrimary (the toolbar background), or color at half its alpha when the theme has none.
     */
    public static int getSecondaryIconColor(Context context, int color) {
        int background = getAttrColor(context, R.attr.colorPrimary);
        // getAttrColor returns 0, whose alpha is 0, when colorPrimary is unset, so unset and fully
        // transparent both take this branch. Example: 0xDFFFFFFF becomes 0x6FFFFFFF.
        if (Color.alpha(background) == 0) {
            return ColorUtils.setAlphaComponent(color, Color.alpha(color) / 2);
        }
        // Each channel moves halfway: white over an opaque black background gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(color, background, 0.5F);
    }

    /**
     * Colour that a theme attribute points at, such as R.attr.colorPrimary.
     *
     * @return the colour, 0 when the theme does not set the attribute
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}

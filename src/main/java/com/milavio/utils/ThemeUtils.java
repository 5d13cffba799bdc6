/*
 * Returns fixed resource ids, not resolved colors, so callers resolve them through Resources;
 * getClickableBackgroundSelector gives a drawable id and the others give color ids.
 */
package com.milavio.utils;

import com.milavio.R;

/**
 * The resource ids of the light theme's colors.
 */
public class ThemeUtils {

    public static int getTitleColor() {
        return R.color.title_color;
    }

    public static int getSubtitleColor() {
        return R.color.subtitle_color;
    }

    public static int getScreenBackgroundColor() {
        return R.color.screen_background;
    }

    public static int getClickableBackgroundSelector() {
        return R.drawable.clickable_background;
    }

    public static int getDividerColor() {
        return R.color.divider_color;
    }

    public static int getNavigationDrawerTextColor() {
        return R.color.navigation_drawer_text;
    }
}

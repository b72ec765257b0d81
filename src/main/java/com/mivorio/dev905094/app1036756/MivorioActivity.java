/*
 * Subclasses plug into a fixed sequence. onCreate calls their setContentView() and sets up the
 * toolbar according to isToolbarEnabled() and isParentReachable(). Later, onPostCreate reads
 * colours from the theme and calls the two hooks. The analytics and parent getters are overridable
 * defaults, and ParentChecker uses getParentClassNamesArray() to ask the package manager whether
 * any named parent is an activity this app declares.
 */
package com.mivorio.dev905094.app1036756;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the playlist screens. onCreate sets the screen's layout through the no-argument
 * setContentView() hook, so a subclass can look up its views right after super.onCreate, and
 * makes the layout's toolbar the action bar, with the Up arrow only when a parent screen is
 * reachable. Once the subclass has built its views, onToolbarSwatchReady receives the toolbar
 * colours of the theme, then onDelayedAdLoad loads the ad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // A layout without a view of id toolbar is allowed: the toolbar steps are skipped and no
        // toolbar becomes the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // Right after setSupportActionBar the support action bar wraps this toolbar, so
                // this call does not see null.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Not in onCreate: the subclass inflates the views that onToolbarSwatchReady colours
        // (music_controls) after super.onCreate returns.
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // Stays -1 when the theme has no toolbar_theme attribute, which tells onToolbarSwatchReady
        // there is no accent colour.
        int accentColor = -1;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The icon colour is read under the toolbar theme rather than under the activity's own
            // theme.
            accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        onToolbarSwatchReady(toolbarColor, accentColor);
        // Runs after the colour hook, so the screen's views are already coloured when the ad
        // starts loading.
        onDelayedAdLoad();
    }

    /**
     * Sets the screen's layout with setContentView(int). Called by onCreate.
     */
    protected abstract void setContentView();

    /**
     * Shows the title in the toolbar and as the activity title.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        // Null when no action bar is set, for example when the toolbar is hidden; the activity
        // title above is set either way.
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) after it has inflated its items.
     *
     * @param inflater the inflater the subclass used
     * @param menu the options menu
     * @param hideMenu true to keep the menu from showing; the screens pass false
     * @return whether the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The base result is kept, and hideMenu can only turn a shown menu off, never turn a
        // hidden one on.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * Hook for loading the ad after the screen is up (from onPostCreate). The base loads nothing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Receives the toolbar colours once the screen's views exist (from onPostCreate).
     *
     * @param toolbarColor the toolbar background colour, -1 for none
     * @param accentColor the colour of icons and text on the toolbar, -1 for none
     */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /**
     * Screen title for analytics.
     */
    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    /**
     * Screen type for analytics.
     */
    protected String getActivityTypeForAnalytics() {
        // Gives the runtime subclass's name, so each screen reports its own type.
        return getClass().getSimpleName();
    }

    /**
     * Whether the screen sets its own window colours.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens this one is opened from (R.array.activity_000_classes).
     */
    public String[] getParentClassNamesArray() {
        // Every screen returns this one shared array unless it overrides the method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether the screen shows the details of an item of its parent.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether a parent screen can be opened from this one; onCreate shows the Up arrow then.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Whether the layout's toolbar is used as the action bar; otherwise it is hidden.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Tells whether a screen's parent screen is part of this app.
     */
    public static class ParentChecker {

        /**
         * @param activity the screen; its parents are named by getParentClassNamesArray()
         * @param flavor the UI flavour of the screens ("material"); this app has one flavour
         * @return true when one of the named parents is an activity of this app
         */
        public boolean isReachable(Activity activity, String flavor) {
            // Other activities have no parent list to read, so they never count as reachable.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : names) {
                // Each name is resolved against this app's package, so it matches only an activity
                // declared by this app; the first match is enough.
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }
}

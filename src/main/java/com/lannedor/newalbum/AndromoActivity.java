/*
 * Gives the app's screens one creation sequence: the subclass sets its layout, then the action bar
 * is hidden or shown and gets an up arrow according to the subclass's hooks. After creation, the
 * theme's primary colour is handed to onToolbarSwatchReady. ThemeHelper tests the app theme's
 * resource name for a word. Subclasses override the boolean hooks, whose defaults keep the bar
 * shown and without an up arrow.
 */
package com.lannedor.newalbum;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens: sets the screen's layout, its action bar and title, and hands the
 * bar's colour to the screen once the bar is set up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the screen's theme is of a kind, by the theme's resource name.
     */
    public static class ThemeHelper {
        boolean isTheme(Context context, String kind) {
            int theme = context.getApplicationInfo().theme;
            try {
                // A theme id of 0 means the app declares no theme, so it never matches; the
                // comparison ignores case in a fixed locale, e.g. kind "light" matches an entry
                // name "MyLightTheme".
                return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(kind.toLowerCase(Locale.US));
            } catch (android.content.res.Resources.NotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called once the action bar is set up: swatch is the bar's colour and toolbarColor the colour
     * for controls on it; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be installed before getSupportActionBar is asked; the bar can still be
        // null, e.g. under a theme without one, and then both steps are skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A resolved colour of 0 is passed on as -1, the "none" value of onToolbarSwatchReady; the
        // colour for controls is always none here.
        int barColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(barColor != 0 ? barColor : -1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}

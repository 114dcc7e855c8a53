/*
 * Checks the activity's own views, with the screen already opened in setUp: the player bar's theme
 * colours, the options and track menus, scrolling to the current row, and dialog restore after
 * recreation. The last two tests do not use the playlist: AspectRatioImageView is measured inside
 * a hand-built parent, and ThemeUtils is asked for attributes in the app's theme and in a plain
 * platform theme.
 */
package com.lannedor.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen itself: its bar, list, menus, recreation, and the views it is built from.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        host.open();
    }

    @Test
    public void thePlayerBarTakesTheToolbarsColours() {
        View controls = host.screen.findViewById(R.id.music_controls);
        // The expected background is the same colour that colorPrimary resolves to in the app
        // theme, as checked in the last test.
        assertEquals(0xFF1E4D7A, ((ColorDrawable) controls.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) host.screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals("No track selected", host.shown(R.id.track_title));
    }

    @Test
    public void theOptionsMenuShowsTheStoredModesAndTheCurrentTrackItem() {
        host.chooseOption(R.id.repeat_mode_all);
        // A fresh MenuBuilder, filled by calling the create and prepare callbacks directly,
        // exposes the menu's checked state without showing it.
        MenuBuilder menu = new MenuBuilder(host.screen);
        host.screen.onCreateOptionsMenu(menu);
        host.screen.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.refresh));
        // The repeat mode chosen just before is checked, and shuffle is off by default.
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        host.chooseOption(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows this toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A 300dp-high screen does not show all rows at once, so row 4 must be scrolled to.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void goToCurrentTrackBringsThePlayingRowIntoViewUntilStopped() {
        RecyclerView recycler = host.screen.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
        // Row 4 is scrolled into view and given time to lay out first, since its view holder is
        // null until it is bound.
        recycler.scrollToPosition(4);
        host.advance(100);
        recycler.findViewHolderForAdapterPosition(4).itemView.performClick();
        recycler.scrollToPosition(0);
        host.advance(100);
        // Row 4 must be at least partly off screen before the menu option is tried.
        assertTrue(rows.findLastCompletelyVisibleItemPosition() < 4);
        int toasts = ShadowToast.shownToastCount();
        host.chooseOption(R.id.goto_current_track);
        host.advance(100);
        // An unchanged toast count means the option found a current track and showed no complaint.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(rows.findFirstCompletelyVisibleItemPosition() <= 4 && rows.findLastCompletelyVisibleItemPosition() >= 4);
        // After stop there is no current track again, so the toast comes back.
        host.chooseOption(R.id.stop);
        host.chooseOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongPressOpensTheTracksMenu() {
        ContextMenuBuilder menu = host.trackMenu(0);
        assertEquals("Morning Tone", menu.getHeaderTitle().toString());
        // Row 0's menu holds items 6, 4 and 14 but not 12; row 2 has 12 and 11, and row 3 lacks
        // 12, so the items depend on the track.
        assertNotNull(host.trackMenuItem(0, 6));
        assertNotNull(host.trackMenuItem(0, 4));
        assertNotNull(host.trackMenuItem(0, 14));
        assertNull(host.trackMenuItem(0, 12));
        assertNotNull(host.trackMenuItem(2, 12));
        assertNotNull(host.trackMenuItem(2, 11));
        assertNull(host.trackMenuItem(3, 12));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheShownTitle() {
        // Opens the track info dialog for row 0 before the activity is recreated.
        host.chooseTrackItem(0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.controller.recreate();
        // recreate replaces the activity, so the field must point at the new instance.
        host.screen = host.controller.get();
        host.settle();
        // What the platform's managed-dialog restore does; Robolectric's activity shadow keeps
        // shown dialogs to itself.
        Dialog restored = host.screen.onCreateDialog(2);
        restored.show();
        host.screen.onPrepareDialog(2, restored);
        String title = ((TextView) restored.findViewById(R.id.title_text)).getText().toString();
        // The restored dialog shows the same track and its bitrate, and the bar still says no
        // track is selected.
        assertTrue(title.startsWith("Morning Tone"));
        assertTrue(((TextView) restored.findViewById(R.id.shoutcast_text)).getText().toString().contains("Bitrate: 64 kbps"));
        assertEquals("No track selected", host.shown(R.id.track_title));
    }

    /**
     * Builds a view whose ratioViewId refers to a 400 × 1000 parent with id recycler, gives it a
     * 100 × 50 bitmap, and measures it with an exact width and an at-most height.
     */
    private AspectRatioImageView measure(String flags, String widthRatio, String heightRatio, int widthSpec, int heightSpec) {
        AttributeSet attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.flags, flags)
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.ratioViewId, "@id/recycler").build();
        FrameLayout ancestor = new FrameLayout(host.screen);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView view = new AspectRatioImageView(host.screen, attributes);
        view.setImageDrawable(new BitmapDrawable(host.screen.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(widthSpec, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightSpec, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void anAspectRatioImageViewFollowsItsDrawableAndItsAncestorsCap() {
        AspectRatioImageView widthOnly = measure("width", "1.0", "1.0", 300, 500);
        // An exact width of 300 with a 2:1 drawable gives a height of 300 × 50 / 100 = 150.
        assertEquals(150, widthOnly.getMeasuredHeight());
        AspectRatioImageView capped = measure("width|height", "0.5", "1.0", 300, 500);
        // Width 200 equals widthRatio 0.5 of the parent's 400 and is below the offered 300; height
        // 100 keeps the 2:1 shape.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        AspectRatioImageView heightOnly = measure("height", "1.0", "1.0", 300, 100);
        // Height is limited to 100 by the spec, and width follows the drawable: 100 × 100 / 50 =
        // 200.
        assertEquals(200, heightOnly.getMeasuredWidth());
    }

    @Test
    public void themeUtilsAnswerZeroForAThemeLackingTheAttribute() {
        ContextThemeWrapper plain = new ContextThemeWrapper(host.app, android.R.style.Theme);
        // A theme without the attribute yields 0 from both lookups instead of failing.
        assertEquals(0, ThemeUtils.resolveAttr(plain, R.attr.toolbar_theme));
        assertEquals(0, ThemeUtils.resolveColor(plain, R.attr.colorPrimary));
        assertEquals(0xFF1E4D7A, ThemeUtils.resolveColor(host.screen, R.attr.colorPrimary));
        int toolbarTheme = ThemeUtils.resolveAttr(host.screen, R.attr.toolbar_theme);
        // Adjusting white against the toolbar theme keeps the RGB bits and changes only the alpha
        // byte, as the two assertions show.
        int adjusted = ThemeUtils.getAdjustedColor(ThemeUtils.loadTheme(host.screen, toolbarTheme), 0xFFFFFFFF);
        assertFalse(adjusted == 0xFFFFFFFF);
        assertEquals(0xFFFFFF, adjusted & 0xFFFFFF);
    }
}

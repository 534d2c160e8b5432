/*
 * Robolectric tests that open the player activity, let Services run the service intents it starts,
 * then check the settings screen and the songs grid's span count. Every test shares the
 * "adaptive_columns" default preference, which decides whether landscape gets extra columns, and
 * Services.setUp must run first so that statics left by an earlier test don't leak in.
 */
package com.dalrovia.bestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The settings screen and the songs grid's columns (default screen: 320 x 470 px). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        // Resets the statics and the cache binding before each test, because they outlive a single
        // test.
        Services.setUp();
    }

    private static ActivityController<AudioPlayer> showPlayer() {
        // setup() runs create, start and resume; Services.run() then handles the intents those
        // steps started, so the grid is filled before any check.
        ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class).setup();
        Services.run();
        return player;
    }

    private static int columns(ActivityController<AudioPlayer> player) {
        RecyclerView songs = player.get().findViewById(R.id.songs);
        // The span count is the number of columns that the grid shows.
        return ((GridLayoutManager) songs.getLayoutManager()).getSpanCount();
    }

    private static void setAdaptiveColumns(boolean on) {
        // commit() writes at once, so the next showPlayer or resume reads the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("adaptive_columns", on).commit();
    }

    @Test
    public void settingsMenuShowsWrappedTitleAndTickChangesSetting() {
        AudioPlayer player = showPlayer().get();
        shadowOf(player).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The first row is the adaptive-columns setting; clicking it flips the stored value from
        // on to off.
        View row = fragment.getListView().getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertEquals(settings.getString(R.string.adaptive_columns), title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
        assertTrue(DisplayUtils.useAdaptiveColumns(settings));
        row.performClick();
        assertFalse(DisplayUtils.useAdaptiveColumns(settings));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridGetsMoreColumns() {
        // Target column width 320 / 2 = 160: a 470 px list fits 3 columns of 156 px.
        assertEquals(3, columns(showPlayer()));
    }

    @Test
    @Config(qualifiers = "land")
    public void changedSettingIsUsedWhenPlayerIsShownAgain() {
        // With the setting off, landscape keeps the plain 2 columns.
        setAdaptiveColumns(false);
        ActivityController<AudioPlayer> player = showPlayer();
        assertEquals(2, columns(player));
        setAdaptiveColumns(true);
        // The player must read the setting again on resume, so 3 columns appear without recreating
        // it.
        player.pause().resume();
        assertEquals(3, columns(player));
    }
}

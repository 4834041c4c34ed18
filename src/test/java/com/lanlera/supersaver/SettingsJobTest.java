/*
 * Taps rows of SettingsActivity's preference list by position and checks what each tap causes: an
 * accessibility settings start, the stored super boost flag, and service intents with a command
 * extra. Row 0 is super boost and row 2 the notification toggle. Each tap idles the main looper so
 * its work is done before the asserts.
 */
package com.lanlera.supersaver;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SettingsJobTest extends AppTestBase {

    /** Super boost without the service opens accessibility settings and stays off; notification off/on sends commands 2 and 1. */
    @Test
    public void superBoostNeedsServiceAndNotificationSendsCommands() throws Exception {
        // Starts with super boost off, so the first tap tries to turn it on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_super_boost", false).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(activity, 0);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The service is not enabled, so the flag stays off after the settings screen opens.
        assertFalse(AppPrefs.getInstance(app).isSuperBoostEnabled());

        tap(activity, 2);
        // The first notification tap turns it off and sends command 2.
        assertEquals(2, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
        tap(activity, 2);
        // The second tap turns it back on and sends command 1.
        assertEquals(1, shadowOf(app).getNextStartedService().getIntExtra("command", 0));
    }

    private static void tap(SettingsActivity activity, int position) {
        ListView list = activity.getListView();
        // Row views come from getChildAt, so only rows already laid out can be tapped. The
        // position doubles as the id.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Exercises the boost flow from MainActivity and BoostLauncher with three installed apps, one of
 * which, com.example.keep, is saved to the white list under the key whitelist. Tests start the
 * apps as running services through the base class and turn super boost off by preference where
 * needed. They then check the started result screen, the toasts, the dialogs and the package the
 * ActivityManager shadow reports.
 */
package com.lanlera.supersaver;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BoostJobTest extends AppTestBase {

    private void installApps() {
        installApp("com.example.mail", "Mail", 10010, true, false);
        installApp("com.example.game", "Game", 10011, true, false);
        installApp("com.example.keep", "Keep", 10012, true, false);
        // Saved before any activity starts, so the first load of the white list sees
        // com.example.keep.
        DeviceUtils.saveObject(app, new ArrayList<>(Arrays.asList("com.example.keep")), "whitelist");
    }

    private void runApps() {
        runService("com.example.mail", 10010, 2001);
        runService("com.example.game", 10011, 2002);
        runService("com.example.keep", 10012, 2003);
    }

    private void setSuperBoost(boolean on) {
        // commit writes synchronously, so the value is stored before the next line runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_super_boost", on).commit();
    }

    private Intent nextStartedActivity(android.app.Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // The result screen may start only after later work, so the started intent is polled. The
        // one-element array carries it out of the lambda, which cannot assign a local variable.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** After a cancelled exit, the boost button kills the running apps off the white list, shows "N apps killed", and a second tap says "no need". */
    @Test
    public void boostKillsAppsOffTheWhiteListThenGatesASecondTap() throws Exception {
        installApps();
        runApps();
        setSuperBoost(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // White list(1) shows the saved list has loaded before the boost.
        waitFor(() -> ((TextView) activity.findViewById(R.id.tvWhiteList)).getText().toString().equals("White list(1)"));
        // Back opens an exit dialog; its negative button cancels the exit, so the activity stays
        // open for the boost.
        activity.onBackPressed();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        activity.findViewById(R.id.btnBoost).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent result = nextStartedActivity(activity);
        assertEquals(RunningAppActivity.class.getName(), result.getComponent().getClassName());
        // Three apps run and com.example.keep is white-listed, so 3 - 1 = 2 apps are killed.
        assertEquals("2 apps killed", result.getStringExtra("result"));
        assertEquals("com.example.game", activities.getBackgroundPackage());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        RunningAppActivity resultScreen = Robolectric.buildActivity(RunningAppActivity.class, result).setup().get();
        assertEquals(View.VISIBLE, resultScreen.findViewById(R.id.llResult).getVisibility());
        assertEquals("2 apps killed", ((TextView) resultScreen.findViewById(R.id.tvCenter)).getText().toString());

        // A second tap right after a boost gets the no-need toast instead of another kill.
        activity.findViewById(R.id.btnBoost).performClick();
        assertEquals(app.getString(R.string.no_need_boost), ShadowToast.getTextOfLatestToast());
    }

    /** A notification tap boosts at once, and with nothing running only toasts "no need". */
    @Test
    public void notificationTapBoostsAtOnceOrSaysNoNeed() throws Exception {
        installApps();
        setSuperBoost(false);
        Intent fromNotify = new Intent(app, MainActivity.class).putExtra("fromNotify", true);
        Robolectric.buildActivity(MainActivity.class, fromNotify).setup();
        // With nothing running, the notification launch only toasts and starts no result screen.
        assertEquals(app.getString(R.string.no_need_boost), ShadowToast.getTextOfLatestToast());

        runApps();
        // Reloads the saved white list, which resetApp replaced with an empty list, so
        // com.example.keep is spared and the count is again 2.
        WhiteListActivity.loadWhiteList(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, fromNotify).setup().get();
        assertEquals("2 apps killed", nextStartedActivity(activity).getStringExtra("result"));
    }

    /** Super boost without the accessibility service asks to enable it only when told to, else kills behind a wait dialog. */
    @Test
    public void superBoostWithoutServiceAsksOrFallsBackToWaitDialog() throws Exception {
        installApps();
        runApps();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean[] finished = new boolean[1];
        BoostLauncher launcher = new BoostLauncher(activity, () -> finished[0] = true);

        launcher.startBoost(RunningAppActivity.getRunningApps(app, false, false), true);
        Dialog enable = ShadowDialog.getLatestDialog();
        assertTrue(enable.isShowing() && enable.findViewById(R.id.btnEnable) != null);
        assertNull(activities.getBackgroundPackage());

        // Cancelling the enable dialog falls back to the plain kill behind a progress dialog. The
        // finished callback flags its end for waitFor.
        enable.findViewById(R.id.btnCancel).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> finished[0]);
        // Expects com.example.keep, the last of the three services run by runApps, as the shadow's
        // package after the fallback kill.
        assertEquals("com.example.keep", activities.getBackgroundPackage());
    }
}

/*
 * Covers the running-apps screen and the static helpers behind it: listing, ticking against the
 * white list, killing and counting. Most tests start from runApps, which installs apps and starts
 * their processes with fixed pids and memory sizes in ProcessMemoryShadow. It also white-lists one
 * app. The tests then open the screen and wait for its loading dialog to close before reading
 * rows. Rows are built straight from the adapter, so they show the adapter's current state.
 */
package com.lanlera.supersaver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RunningAppsJobTest extends AppTestBase {

    /** Mail 50 MB and Game 80 MB (two processes) run ticked, Keep 200 MB is white-listed; the rest is filtered. */
    private void runApps() {
        installApp("com.example.mail", "Mail", 10010, true, false);
        installApp("com.example.game", "Game", 10011, true, false);
        installApp("com.example.keep", "Keep", 10012, true, false);
        // Sys at uid 1000, Sync, System UI, this app's own process and com.example.gone, which
        // runs but is not installed, are the entries the screen must leave out.
        installApp("com.example.sys", "Sys", 1000, true, true);
        installApp("com.example.sync", "Sync", 10013, false, false);
        installApp("com.android.systemui", "System UI", 10014, true, true);
        runService("com.example.mail", 10010, 2001);
        runService("com.example.game", 10011, 2002);
        // A second Game process with a ":push" suffix under the same uid. It is folded into Game,
        // giving 40 + 40 = 80 MB.
        runService("com.example.game:push", 10011, 2004);
        runService("com.example.keep", 10012, 2003);
        runService("com.example.sys", 1000, 2005);
        runService("com.example.sync", 10013, 2006);
        runService("com.android.systemui", 10014, 2007);
        runService(app.getPackageName(), 10015, 2008);
        runService("com.example.gone", 10016, 2009);
        ProcessMemoryShadow.privateDirtyKb.put(2001, 50 * 1024);
        ProcessMemoryShadow.privateDirtyKb.put(2002, 40 * 1024);
        ProcessMemoryShadow.privateDirtyKb.put(2004, 40 * 1024);
        ProcessMemoryShadow.privateDirtyKb.put(2003, 200 * 1024);
        // Keep stays in the list but unticked, and it is spared by kills and boosts.
        WhiteListActivity.whiteList.add("com.example.keep");
        // Super boost off, so the kill button takes the plain path that ends on the result panel.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_super_boost", false).commit();
    }

    private ListView loadList() throws Exception {
        RunningAppActivity activity = Robolectric.buildActivity(RunningAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // The loading dialog closing marks the end of the background scan.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return list;
    }

    private View row(ListView list, int position) {
        // Passing null for the convert view builds a fresh row each call, so the checkbox shows
        // the current tick.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Running launchable apps are listed ticked-first by memory, white-listed unticked; kill ends on the result panel. */
    @Test
    public void listsRunningAppsAndKillsTheTickedOnes() throws Exception {
        runApps();
        ListView list = loadList();
        View screen = list.getRootView();

        // Rows come ticked first, then by memory: Game at 80 MB, Mail at 50 MB, then white-listed
        // Keep last despite its 200 MB.
        assertEquals(3, list.getAdapter().getCount());
        String[] labels = {"Game", "Mail", "Keep"};
        boolean[] ticks = {true, true, false};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], text(row(list, i), R.id.app_title));
            assertEquals(ticks[i], ((CheckBox) row(list, i).findViewById(R.id.checkBox)).isChecked());
        }
        // 81920 kB from pids 2002 and 2004 is 80 MB, shown with one decimal.
        assertEquals("Memory: 80.0 MB", text(row(list, 0), R.id.app_memory));

        screen.findViewById(R.id.llBtn).performClick();
        waitFor(() -> screen.findViewById(R.id.llResult).getVisibility() == View.VISIBLE);
        // Only the two ticked apps are killed, and Keep is left running.
        assertEquals("2 apps killed", text(screen, R.id.tvCenter));
        assertEquals("com.example.mail", activities.getBackgroundPackage());
    }

    /** With nothing running the screen shows "no need" instead of a list. */
    @Test
    public void emptyListShowsNoNeed() throws Exception {
        // Without runApps no app passes the filters, so the empty state shows instead of rows.
        View activity = loadList().getRootView();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llResult).getVisibility());
        assertEquals(app.getString(R.string.no_need_boost), text(activity, R.id.tvCenter));
    }

    /** Unticking an app off the white list asks to add it, ticking a white-listed one asks to remove it; OK applies. */
    @Test
    public void ticksAgainstTheWhiteListAskAndOkChangesIt() throws Exception {
        runApps();
        ListView list = loadList();

        ((CheckBox) row(list, 1).findViewById(R.id.checkBox)).setChecked(false);
        // Unticking Mail, which is not on the white list, opens a confirm dialog. OK adds Mail and
        // toasts with its label.
        clickOk();
        assertTrue(WhiteListActivity.whiteList.contains("com.example.mail"));
        assertEquals("Mail added to the ignore list", ShadowToast.getTextOfLatestToast());

        ((CheckBox) row(list, 2).findViewById(R.id.checkBox)).setChecked(true);
        // Ticking Keep asks the reverse question, and OK takes Keep off the white list.
        clickOk();
        assertFalse(WhiteListActivity.whiteList.contains("com.example.keep"));
    }

    private void clickOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click handler and anything it posted before the asserts read the white list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One entry per uid with all its processes ("pkg:sub" split to the package); a boost leaves white-listed apps out. */
    @Test
    public void runningAppsGroupProcessesByUidAndBoostSkipsWhiteList() throws Exception {
        runApps();
        // One entry per uid, and Game sits at index 1. The screen's sort by tick and memory is not
        // applied here.
        List<PackageUtils.AppProcessInfo> all = RunningAppActivity.getRunningApps(app, false, false);
        assertEquals(3, all.size());
        assertEquals("com.example.game", all.get(1).packageName);
        // Both pids of uid 10011 are gathered in order, and their sizes add up to 80 × 1024 kB.
        assertEquals(Arrays.asList(2002, 2004), all.get(1).pids);
        assertEquals(80 * 1024, all.get(1).getPrivateDirtyMemory(app));

        List<String> boosted = new ArrayList<>();
        for (PackageUtils.AppProcessInfo info : RunningAppActivity.getRunningApps(app, false, true)) {
            boosted.add(info.packageName);
        }
        // With the second flag true, white-listed Keep is dropped and Mail and Game keep their
        // order.
        assertEquals(Arrays.asList("com.example.mail", "com.example.game"), boosted);
    }

    /** The running-apps count takes distinct launchable app uids past the filters, white list included. */
    @Test
    public void countRunningAppsCountsDistinctLaunchableUids() throws Exception {
        runApps();
        // Contacts and the search app run and are launchable, yet the count stays 3, so these
        // packages are filtered too.
        installApp("com.android.contacts", "Contacts", 10017, true, false);
        installApp("com.google.android.googlequicksearchbox", "Search", 10018, true, false);
        runService("com.android.contacts", 10017, 2010);
        runService("com.google.android.googlequicksearchbox", 10018, 2011);
        // The 3 is Mail, Game and Keep. Keep counts although it is white-listed, and Game's two
        // pids count once.
        assertEquals(3, RunningAppActivity.countRunningApps(app));
    }
}

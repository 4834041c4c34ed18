/*
 * Robolectric tests for the white list. They install fake packages through the AppTestBase helpers
 * and the packages shadow, start WhiteListActivity, wait for its loading dialog to close, and read
 * the visible rows as label:checked strings; other tests call the static methods of
 * WhiteListActivity and WhiteListDefaults directly. WhiteListActivity.whiteList is static and
 * outlives an activity, so the tests set it to an empty list when the next start or loadWhiteList
 * must read the list saved under the "whitelist" key through DeviceUtils. A search is typed with
 * onQueryTextChange, and the main looper is idled before the filtered rows are read.
 */
package com.lanlera.supersaver;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WhiteListTest extends AppTestBase {

    /** Ticks follow the default list, search filters by label, the title counts, save persists and a reload keeps the ticks. */
    @Test
    public void whiteListTicksSearchesSavesAndReloads() throws Exception {
        // Guard is ticked by default even though it holds no device role: its only service
        // requires the accessibility bind permission, which makes it protected.
        installGuarded("com.example.guard", "Guard", 10001, true, "android.permission.BIND_ACCESSIBILITY_SERVICE");
        installApp("com.example.notes", "Notes", 10002, true, false);
        installApp("com.example.alarm", "Alarm", 10003, true, false);
        // Neither Lib, installed as not launchable, nor Sys, installed with uid 1000, appears
        // among the rows asserted below.
        installApp("com.example.lib", "Lib", 10004, false, false);
        installApp("com.example.sys", "Sys", 1000, true, true);

        WhiteListActivity activity = start();
        // Checked rows come first, with Guard before Super Saver (the app's own package), then the
        // unchecked Alarm and Notes; each group is in label order. The 2 in the title matches the
        // two ticked rows.
        assertEquals(List.of("Guard:true", "Super Saver:true", "Alarm:false", "Notes:false"), rows(activity));
        assertEquals("White list(2)", activity.getTitle().toString());

        // OT matches only Notes, because the search ignores case.
        activity.onQueryTextChange("OT");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Notes:false"), rows(activity));
        // Row 0 is Notes in the filtered list. The title counts ticks over the whole list, 2 + 1 =
        // 3, and not only the one visible row.
        tick(activity, 0);
        assertEquals("White list(3)", activity.getTitle().toString());

        // The llBtn button saves, shows the reminder toast and finishes the activity.
        activity.findViewById(R.id.llBtn).performClick();
        assertEquals(activity.getString(R.string.white_list_save_remind), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // Clearing the static list makes the next start read the saved one. Notes is now ticked
        // and sorts among the checked rows, between Guard and Super Saver.
        WhiteListActivity.whiteList = new ArrayList<>();
        assertEquals(List.of("Guard:true", "Notes:true", "Super Saver:true", "Alarm:false"), rows(start()));
    }

    /** Checked apps sort first, the rest by Collator; the search is a case-insensitive substring of the label. */
    @Test
    public void sortsCheckedFirstByCollatorAndFiltersByLabel() throws Exception {
        // String.compareTo would put Banana before apple, because 'B' has a lower code than 'a'.
        // The Collator order asserted below is apple, Banana, éclair.
        installApp("com.example.e", "éclair", 10001, true, false);
        installApp("com.example.b", "Banana", 10002, true, false);
        installApp("com.example.a", "apple", 10003, true, false);
        // A list saved beforehand decides what is ticked: only the app's own package, shown as
        // Super Saver.
        DeviceUtils.saveObject(app, new ArrayList<>(List.of(app.getPackageName())), "whitelist");
        WhiteListActivity activity = start();
        assertEquals(List.of("Super Saver:true", "apple:false", "Banana:false", "éclair:false"), rows(activity));

        // aN matches only Banana; apple, éclair and Super Saver hold no "an" in any case.
        activity.onQueryTextChange("aN");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Banana:false"), rows(activity));
        // An empty query lifts the filter, and all four rows come back.
        activity.onQueryTextChange("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows(activity).size());
    }

    /** Back always saves, keeps entries of apps not listed, and toasts only when a tick changed. */
    @Test
    public void savesOnBackAndToastsOnlyOnChange() throws Exception {
        installApp("com.example.notes", "Notes", 10001, true, false);
        // com.example.gone is saved but not installed, so it never gets a row.
        DeviceUtils.saveObject(app, new ArrayList<>(List.of("com.example.gone", "com.example.notes")), "whitelist");
        // Nothing was ticked or unticked, so back saves without a toast.
        start().onBackPressed();
        assertEquals(0, ShadowToast.shownToastCount());

        WhiteListActivity activity = start();
        // Row 0 is Notes: it is ticked from the saved list and sorts before the unchecked Super
        // Saver, so this click unticks it.
        tick(activity, 0);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.white_list_save_remind), ShadowToast.getTextOfLatestToast());
        // After the untick, the saved list holds only com.example.gone. Notes is removed, while
        // the entry with no row survives.
        assertEquals(List.of("com.example.gone"), DeviceUtils.loadObject(app, "whitelist"));
    }

    /** The first list takes the resource, SMS, dialer, home, keyboard and protected app packages once each, and is then kept. */
    @Test
    public void defaultListIsBuiltOnceFromDeviceRoles() throws Exception {
        // The default SMS package and the app that answers SENDTO smsto: are separate sources, so
        // both com.example.sms and com.example.sms2 are expected.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        resolve(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), "com.example.sms2");
        resolve(new Intent(Intent.ACTION_DIAL), "com.example.dialer");
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), "com.example.home");
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setInputMethodInfoList(
                List.of(new InputMethodInfo("com.example.keys", "com.example.keys.Ime", "Keys", null)));
        // Vpn and Core differ only in uid. Core's absence below shows that its uid 1001 keeps it
        // out of the defaults, even with the same guarded service.
        installGuarded("com.example.vpn", "Vpn", 10001, false, "android.permission.BIND_VPN_SERVICE");
        installGuarded("com.example.core", "Core", 1001, false, "android.permission.BIND_VPN_SERVICE");
        installApp("com.example.plain", "Plain", 10002, true, false);

        WhiteListActivity.loadWhiteList(app);
        List<String> built = WhiteListActivity.whiteList;
        // android and com.google.android.gms are expected although nothing here installs or
        // resolves them.
        assertTrue(built.containsAll(List.of("android", "com.google.android.gms", "com.example.sms", "com.example.sms2",
                "com.example.dialer", "com.example.home", "com.example.keys", "com.example.vpn")));
        assertFalse(built.contains("com.example.core") || built.contains("com.example.plain"));
        // Comparing the size with that of a set checks that no package is listed twice.
        assertEquals(built.size(), new HashSet<>(built).size());

        // Later qualifies by the same rule as Vpn, yet the reload returns the earlier list
        // unchanged, because a list already exists.
        installGuarded("com.example.later", "Later", 10003, false, "android.permission.BIND_VPN_SERVICE");
        WhiteListActivity.whiteList = new ArrayList<>();
        WhiteListActivity.loadWhiteList(app);
        assertEquals(built, WhiteListActivity.whiteList);
    }

    /** Only a service guarded by a system bind permission makes a package protected. */
    @Test
    public void isProtectedOnlyForSystemBindPermissions() {
        // A null PackageInfo, and one whose services array is null, both count as not protected.
        assertFalse(WhiteListDefaults.isProtected(null));
        PackageInfo info = new PackageInfo();
        assertFalse(WhiteListDefaults.isProtected(info));
        // None of these counts. The null entry and the null permission are passed over, a
        // permission outside android.permission does not count, and neither does BIND_JOB_SERVICE.
        info.services = new ServiceInfo[]{null, service(null), service("com.example.PLAIN"),
                service("android.permission.BIND_JOB_SERVICE")};
        assertFalse(WhiteListDefaults.isProtected(info));
        // One accessibility service is enough, whatever entries come before it.
        info.services = new ServiceInfo[]{service(null), service("android.permission.BIND_ACCESSIBILITY_SERVICE")};
        assertTrue(WhiteListDefaults.isProtected(info));
    }

    /** Only white-listed packages that can still be launched are counted. */
    @Test
    public void countLaunchableSkipsMissingAndHeadlessPackages() {
        installApp("com.example.notes", "Notes", 10001, true, false);
        installApp("com.example.lib", "Lib", 10002, false, false);
        // Notes counts. Lib is installed but not launchable, and com.example.gone is not
        // installed, so the count is 1.
        WhiteListActivity.whiteList = new ArrayList<>(List.of("com.example.notes", "com.example.lib", "com.example.gone"));
        assertEquals(1, WhiteListActivity.countLaunchable(app));
    }

    /**
     * Installs an app whose one service requires the given permission. The info is installed a
     * second time after the service is attached, so the package manager receives it with that
     * service; the service's packageName is set to the app's own.
     */
    private void installGuarded(String packageName, String label, int uid, boolean launchable, String permission) {
        PackageInfo info = installApp(packageName, label, uid, launchable, false);
        info.services = new ServiceInfo[]{service(permission)};
        info.services[0].packageName = packageName;
        packages.installPackage(info);
    }

    /**
     * Makes the package manager resolve the intent to an activity of packageName, named
     * packageName.Main.
     */
    private void resolve(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        packages.addResolveInfoForIntent(intent, info);
    }

    /**
     * Builds a bare service with a fixed class name; only its permission varies between calls.
     */
    private static ServiceInfo service(String permission) {
        ServiceInfo service = new ServiceInfo();
        service.name = "com.example.Service";
        service.permission = permission;
        return service;
    }

    /**
     * setup() takes the activity through create, start and resume. The latest dialog is taken to
     * be the loading dialog, and the method waits until it is hidden, so it expects the activity
     * to show a dialog during setup.
     */
    private WhiteListActivity start() throws Exception {
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        return activity;
    }

    /**
     * row indexes the ListView's laid-out children, so it counts from the first visible row. The
     * click toggles the checkbox as a user's tap would.
     */
    private static void tick(WhiteListActivity activity, int row) {
        ListView list = activity.findViewById(R.id.listview);
        list.getChildAt(row).findViewById(R.id.checkBox).performClick();
    }

    /**
     * Reads only the laid-out children, in on-screen order, as label:true or label:false.
     */
    private static List<String> rows(WhiteListActivity activity) {
        ListView list = activity.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.app_title)).getText() + ":"
                    + ((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked());
        }
        return rows;
    }
}

/*
 * Each test class extends this base to run under Robolectric with a reset app. Before every test,
 * resetApp clears static state by reflection and fetches the application, the package manager
 * shadow and the ActivityManager shadow. It also sets a default memory of 4096 MB total and 1536
 * MB free. The helpers install apps, add running services and set memory through those shadows,
 * while waitFor and settle step the main looper as background threads work.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared device set-up for the app's tests: the app's process-wide singletons start fresh in each
 * test, and installed apps, running services and memory come from Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ShadowPackageManager packages;
    protected ProcessMemoryShadow activities;
    /**
     * Grows with each runService call and is handed whole to the shadow each time. JUnit makes a
     * new instance per test, so it starts empty.
     */
    protected final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();

    @Before
    public void resetApp() throws Exception {
        // Static fields outlive a single test in the same JVM, so each singleton is cleared by
        // reflection. The old AppMonitor is stopped first, since clearing the field alone would
        // not stop it.
        AppMonitor monitor = (AppMonitor) staticField(AppMonitor.class, "instance");
        if (monitor != null) {
            monitor.stop();
        }
        setStatic(AppMonitor.class, "instance", null);
        ((List<?>) staticField(AppMonitor.class, "listeners")).clear();
        setStatic(AppPrefs.class, "INSTANCE", null);
        setStatic(RootShell.class, "INSTANCE", null);
        setStatic(com.lanlera.supersaver.ads.InterstitialAdManager.class, "instance", null);
        setStatic(com.lanlera.supersaver.ads.NativeAdManager.class, "instance", null);
        setStatic(BoostWidget.class, "updating", false);
        setStatic(BoostWidget.class, "lastBoostTime", 0L);
        // Cleared so memory figures set by an earlier test do not leak in.
        ProcessMemoryShadow.privateDirtyKb.clear();
        // Reset to an empty list so no package stays white-listed from an earlier test.
        WhiteListActivity.whiteList = new ArrayList<>();
        MyAccessibilityService.detailApp = null;

        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        activities = (ProcessMemoryShadow) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE));
        setMemory(4096, 1536);
    }

    /** Total and available memory in MB. */
    protected void setMemory(long totalMb, long availableMb) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // The MB values are longs, so the product stays exact: 4096 MB gives 4294967296 bytes,
        // beyond the int range.
        memoryInfo.totalMem = totalMb * 1024 * 1024;
        memoryInfo.availMem = availableMb * 1024 * 1024;
        activities.setMemoryInfo(memoryInfo);
    }

    /** Installs an app with a label; launchable ones get a launcher activity. */
    protected PackageInfo installApp(String packageName, String label, int uid, boolean launchable, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        if (system) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        packages.installPackage(info);
        if (launchable) {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageName;
            // The launcher activity is the package name plus .Main, e.g. com.example.notes.Main,
            // which the row menu test expects as the launch target.
            resolveInfo.activityInfo.name = packageName + ".Main";
            resolveInfo.activityInfo.applicationInfo = info.applicationInfo;
            // The entry is keyed by an ACTION_MAIN, CATEGORY_LAUNCHER intent restricted to this
            // package, so a launch query for that package finds it.
            packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), resolveInfo);
        }
        return info;
    }

    /** Adds a running service of the package, which is how the app sees running apps on this SDK. */
    protected void runService(String packageName, int uid, int pid) {
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.process = packageName;
        service.uid = uid;
        service.pid = pid;
        service.service = new ComponentName(packageName, packageName + ".Service");
        services.add(service);
        // The whole accumulated list is set again, so later calls add to the earlier services
        // rather than replace them.
        activities.setServices(services);
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds with 20 ms sleeps, about 4 seconds of waiting, before the test fails.
        // The condition is checked after each idle, so results posted to the looper count.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Runs the main looper and background threads for a while. */
    protected void settle(long millis) throws Exception {
        // Example: settle(100) runs 5 idle-and-sleep rounds. The last idle after the loop runs
        // work posted during the final sleep.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Object staticField(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class. setAccessible opens
        // private ones, and null is the receiver because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}

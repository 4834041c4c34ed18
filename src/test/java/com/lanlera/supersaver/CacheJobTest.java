/*
 * Tests cache scanning and cleaning in CacheListActivity and CacheCleaner against a patched
 * package manager. PackageServiceShadow answers size queries from Robolectric's stored
 * PackageStats, either through the main looper or on a fresh thread. It slows the scan's walk over
 * installed apps so each threaded answer lands before the next step. It also answers storage
 * freeing at once while counting the calls. Its static switches are reset before each test, and
 * withCache installs an app together with its internal and external cache sizes.
 */
package com.lanlera.supersaver;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.supersaver.cache.CacheCleaner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = CacheJobTest.PackageServiceShadow.class)
public class CacheJobTest extends AppTestBase {

    /**
     * The system answers size queries in its own order (here the reverse of the queries) and calls
     * back after freeing storage, as a device does; Robolectric keeps the order and never calls back.
     * With answerOnBinderThread, each size comes on another thread while the scan goes on, as on a
     * phone: here before the scan steps to its next app, outside its lock. A query for the refused
     * package throws.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class PackageServiceShadow extends ShadowApplicationPackageManager {
        /**
         * Counts freeStorageAndNotify calls. It is static, so mountExternalStorage zeroes it
         * before each test.
         */
        static long requested;
        static boolean answerOnBinderThread;
        /**
         * The thread of the latest threaded answer; each new query replaces it, and the iterator
         * joins it.
         */
        static Thread binderThread;
        static String refused;

        @Implementation
        protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
            // The throw reaches the caller synchronously, so the scan gets no answer at all for
            // this package.
            if (packageName.equals(refused)) {
                throw new UnsupportedOperationException("size query refused");
            }
            if (!answerOnBinderThread) {
                // Each query is put at the front of the main queue, ahead of earlier ones. When
                // the looper runs, the answers come last query first: queries for A, B, C answer
                // C, B, A.
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> super.getPackageSizeInfoAsUser(packageName, userId, observer));
                return;
            }
            binderThread = new Thread(() -> {
                try {
                    // Reads the stats stored through ShadowPackageManager's packageStatsMap by
                    // reflection and calls the observer directly on this thread, not on the main
                    // looper.
                    PackageStats stats = ((Map<String, PackageStats>) staticField(ShadowPackageManager.class, "packageStatsMap")).get(packageName);
                    ((IPackageStatsObserver) observer).onGetStatsCompleted(stats, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            binderThread.start();
        }

        @Implementation
        protected List<ApplicationInfo> getInstalledApplications(int flags) {
            // A copy of the installed list whose iterator joins the latest binder thread in
            // hasNext. The scan therefore steps to its next app only after that answer has been
            // delivered, between steps rather than inside a query.
            return new ArrayList<ApplicationInfo>(super.getInstalledApplications(flags)) {
                @Override
                public Iterator<ApplicationInfo> iterator() {
                    Iterator<ApplicationInfo> steps = super.iterator();
                    return new Iterator<ApplicationInfo>() {
                        public boolean hasNext() {
                            try {
                                if (binderThread != null) binderThread.join();
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                            return steps.hasNext();
                        }

                        public ApplicationInfo next() {
                            return steps.next();
                        }
                    };
                }
            };
        }

        @Implementation
        protected void freeStorageAndNotify(long size, IPackageDataObserver observer) {
            requested++;
            try {
                // Reports success at once with a null package name, so the cleaner goes on as if
                // storage was freed.
                observer.onRemoveCompleted(null, true);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Before
    public void mountExternalStorage() {
        // The shadow's fields are static and keep their values across tests, so they are set back
        // to defaults here.
        PackageServiceShadow.requested = 0;
        PackageServiceShadow.answerOnBinderThread = false;
        PackageServiceShadow.binderThread = null;
        PackageServiceShadow.refused = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void withCache(String pkg, long cache, long externalCache) {
        // Every app shares uid 10100 and gets its upper-cased package name as label, e.g. COM.BIG,
        // which the row titles are checked against.
        PackageInfo info = installApp(pkg, pkg.toUpperCase(), 10100, true, false);
        PackageStats stats = new PackageStats(pkg);
        stats.cacheSize = cache;
        stats.externalCacheSize = externalCache;
        packages.addPackage(info, stats);
    }

    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.app_title)).getText().toString();
    }

    /** Apps with cache listed largest first without the 12 KB one, sizes answered on another thread; tap opens details; clean ends on "removed"; a recent clean shows "no need". */
    @Test
    public void cacheListCleansAndReportsRemoved() throws Exception {
        PackageServiceShadow.answerOnBinderThread = true;
        withCache("com.small", 1024 * 1024, 0);
        // com.twelve has 12 KB of internal cache only and is expected to be left out, while
        // com.small and com.big stay.
        withCache("com.twelve", 12 * 1024, 0);
        withCache("com.big", 100 * 1024, 2 * 1024 * 1024);
        CacheListActivity activity = Robolectric.buildActivity(CacheListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getCount() > 0);

        assertEquals(2, list.getAdapter().getCount());
        // Largest first: com.big totals 100 KB + 2048 KB = 2148 KB, ahead of com.small's 1024 KB.
        assertEquals("COM.BIG", title(list, 0));
        assertEquals("COM.SMALL", title(list, 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.big", details.getDataString());

        activity.findViewById(R.id.llBtn).performClick();
        TextView center = activity.findViewById(R.id.tvCenter);
        waitFor(() -> center.getText().length() > 0);
        assertEquals(1, PackageServiceShadow.requested);
        // The removed amount is 1024 KB from com.small plus 100 KB of com.big's internal cache,
        // 1124 KB. com.big's 2 MB external cache is not part of it.
        assertEquals(activity.getString(R.string.cache_remove, PackageUtils.formatSize(1124 * 1024)), center.getText().toString());

        // The clean time may be stored after the text appears, so it is polled. Once it is set, a
        // new screen shows no need instead of a list.
        waitFor(() -> AppPrefs.getInstance(app).getLastClearCacheTime() > 0);
        CacheListActivity again = Robolectric.buildActivity(CacheListActivity.class).setup().get();
        assertEquals(activity.getString(R.string.no_need_boost), ((TextView) again.findViewById(R.id.tvCenter)).getText().toString());
    }

    /** CacheCleaner's inclusion rules, totals past the int range, the scan's completion with its own package reporting last or a query refused, and external cache deletion on disk. */
    @Test
    public void scanRulesAndExternalCacheDeletion() throws Exception {
        // 3L << 30 is 3221225472 bytes, past the int range, so the external total must be summed
        // as a long.
        withCache("a.external", 0, 3L << 30);
        withCache("a.refused", 0, 7000);
        PackageServiceShadow.refused = "a.refused";
        withCache("a.twelve", 12 * 1024, 0);
        withCache("a.twelveplus", 12 * 1024, 100);
        withCache("a.internal", 20000, 0);
        withCache("a.empty", 0, 0);
        PackageInfo own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        PackageStats ownStats = new PackageStats(app.getPackageName());
        // The app's own package gets 1 MB of cache, yet it is neither listed nor counted in either
        // total.
        ownStats.cacheSize = 1 << 20;
        packages.addPackage(own, ownStats);
        List<Message> results = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is copied with Message.obtain because the looper recycles the
                // original after handleMessage returns.
                results.add(Message.obtain(msg));
            }
        };
        CacheCleaner cleaner = new CacheCleaner(app, handler);
        cleaner.scanInstalledPackages();
        waitFor(() -> !results.isEmpty());

        assertEquals(3, results.get(0).what);
        // Worked totals: external is 3221225472 from a.external plus 100 from a.twelveplus.
        // Internal is only a.internal's 20000, without a.twelveplus's 12 KB, a.refused's 7000 or
        // the app's own 1 MB.
        assertArrayEquals(new long[]{(3L << 30) + 100, 20000}, (long[]) results.get(0).obj);
        List<String> listed = new ArrayList<>();
        for (PackageUtils.AppProcessInfo info : cleaner.getCacheList()) {
            listed.add(info.packageName);
        }
        listed.sort(null);
        // a.twelve, a.empty, a.refused and the own package are left out. a.twelveplus gets in with
        // the same 12 KB as a.twelve plus 100 bytes of external cache.
        assertEquals(List.of("a.external", "a.internal", "a.twelveplus"), listed);

        String ownCache = app.getExternalCacheDir().getAbsolutePath();
        // Builds another app's external cache path by swapping the package name inside this app's
        // own external cache path.
        File listedCache = new File(ownCache.replace(app.getPackageName(), "a.external"), "img/thumbs");
        File otherCache = new File(ownCache.replace(app.getPackageName(), "a.empty"), "keep");
        assertTrue(listedCache.mkdirs() && new File(listedCache, "t.jpg").createNewFile() && otherCache.mkdirs());
        cleaner.clearAppCaches();
        // Two parents up from img/thumbs is a.external's cache directory itself, which must be
        // gone entirely.
        assertFalse(listedCache.getParentFile().getParentFile().exists());
        // a.empty's directory stays because that app is not in the cache list.
        assertTrue(otherCache.exists());
    }
}

/*
 * Finds installed apps that hold cache data and then deletes those caches. scanInstalledPackages
 * asks PackageManager, through reflection, for each app's sizes; StatsObserver callbacks build
 * cacheList and the totals under the static lock and report once every app has answered.
 * startClean then runs CleanTask in the background: clearAppCaches removes each listed app's
 * external cache directory, then freeStorage asks the system to free space. clearAppCaches reads
 * cacheList, so a scan must have completed first or nothing is deleted.
 */
package com.lanlera.supersaver.cache;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.lanlera.supersaver.AppPrefs;
import com.lanlera.supersaver.Logger;
import com.lanlera.supersaver.PackageUtils;
import com.lanlera.supersaver.ParallelAsyncTask;
import com.lanlera.supersaver.R;
import com.lanlera.supersaver.RootShell;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects per-app cache sizes through PackageManager methods looked up by reflection, then clears
 * caches. Results reach the handler as message 3 when the scan completes (obj = long[]{external
 * total, internal total} in bytes) and as message 4 when freeing storage ends.
 */
public class CacheCleaner {
    /**
     * Static, so it is shared by every instance; it guards cacheList and both totals.
     */
    public static Object lock = new Object();
    /**
     * Also serves as the monitor that serializes query issuing and observer callbacks.
     */
    private List<ApplicationInfo> installedApps;
    private PackageManager packageManager;
    private Context context;
    private long cacheTotal;
    private long externalCacheTotal;
    /**
     * Number of size callbacks received; the scan is complete when it equals installedApps.size().
     */
    private int completedCount = 0;
    private ArrayList<PackageUtils.AppProcessInfo> cacheList = new ArrayList<>();
    private Handler handler;
    private StatsObserver statsObserver = null;
    /**
     * Only ever set to true, so after cancel this instance skips the query loop in any later scan
     * too.
     */
    private boolean cancelled = false;
    private ProgressDialog progressDialog;

    public CacheCleaner(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        packageManager = context.getPackageManager();
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete does not
     * remove a non-empty directory. A null listing, such as an unreadable directory, still gets
     * one delete attempt.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                fileOrDirectory.delete();
            } else if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();

                if (children == null || children.length == 0) {
                    fileOrDirectory.delete();
                    return;
                }

                for (int i = 0; i < children.length; i++) {
                    deleteRecursive(children[i]);
                }


                fileOrDirectory.delete();
            }
        }
    }

    /**
     * Creates the dialog once and reuses it on later calls. It cannot be cancelled, so it stays up
     * until dismissProgress.
     */
    private void showProgress(Activity activity) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(context.getString(R.string.waiting));
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    /**
     * With root, the path is inserted as is into an rm command; otherwise deletion is limited to
     * what this process may delete.
     */
    private void deleteCachePath(String path) {
        if (RootShell.getInstance()
                     .isRootAvailable()) {
            String cmd = String.format("rm -r -f %s", path);

            RootShell.getInstance()
                     .runInSession(cmd);
        } else {
            deleteRecursive(new File(path));
        }
    }

    /**
     * For example, 4096-byte blocks times 1,000,000 blocks give 4,096,000,000. Both factors are
     * long, so the product cannot overflow int.
     */
    private long getDataPartitionSize() {
        String path = Environment.getDataDirectory()
                                 .getPath();
        StatFs stat = new StatFs(path);
        // The total block count is used, so this returns the size of the whole partition, not its
        // free space.
        long blockSize = stat.getBlockSize();
        long blockCount = stat.getBlockCount();
        return blockCount * blockSize;
    }

    /**
     * Exceptions from dismiss are printed rather than propagated to the finishing task.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a shallow copy under the lock, so callers can iterate while callbacks keep adding.
     * The list elements themselves are shared.
     */
    public ArrayList<PackageUtils.AppProcessInfo> getCacheList() {
        synchronized (lock) {
            return (ArrayList<PackageUtils.AppProcessInfo>) cacheList.clone();
        }
    }

    /**
     * With a null activity the clean runs without a dialog.
     */
    public void startClean(Activity activity) {
        if (activity != null) {
            showProgress(activity);
        }
        CleanTask task = new CleanTask();
        // The work runs in the background; finishClean then dismisses the dialog and stores the
        // clean time.
        task.executeParallel();
    }

    /**
     * The sizes arrive asynchronously in StatsObserver. One observer instance is reused until
     * cancel drops it. A query that throws counts as answered with no stats, so the scan still
     * completes.
     */
    public void queryPackageSize(String packageName) {
        if (this.context != null) {
            final PackageManager pm = context.getPackageManager();
            try {
                Method getPackageSizeInfo = pm.getClass()
                                              .getMethod("getPackageSizeInfo",
                                                      String.class, IPackageStatsObserver.class);
                if (statsObserver == null) {
                    statsObserver = new StatsObserver();
                }
                getPackageSizeInfo.invoke(pm, packageName, statsObserver);
            } catch (Exception ex) {
                ex.printStackTrace();
                new StatsObserver().onGetStatsCompleted(null, false);
            }
        }
    }

    /**
     * Resets the counters and the list, then requests sizes for every installed app. If the app
     * list cannot be read, it returns before resetting them.
     */
    public void scanInstalledPackages() {

        try {
            // Flag 0 requests plain ApplicationInfo for every installed package.
            installedApps = packageManager.getInstalledApplications(0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        cacheTotal = 0;
        externalCacheTotal = 0;
        completedCount = 0;
        cacheList.clear();
        for (ApplicationInfo info : installedApps) {
            if (cancelled) {
                break;
            }
            synchronized (installedApps) {
                queryPackageSize(info.packageName);
            }
        }
    }

    public void cancel() {
        cancelled = true;
        statsObserver = null;
        cacheList.clear();
    }

    /**
     * Passes a target one byte below the data partition's total size. With the example above, that
     * is 4,095,999,999 bytes. If the reflective call fails, it waits two seconds and sends message
     * 4 anyway, so the handler hears about the end either way.
     */
    public void freeStorage() {

        try {
            completedCount = 0;
            final PackageManager pm = context.getPackageManager();
            Method freeStorageAndNotify = pm.getClass()
                                            .getMethod("freeStorageAndNotify",
                                                    long.class, IPackageDataObserver.class);
            freeStorageAndNotify.invoke(pm, (getDataPartitionSize() - 1), new IPackageDataObserver.Stub() {

                @Override
                public void onRemoveCompleted(String packageName, boolean succeeded) {
                    handler.sendEmptyMessage(4);
                }


            });


        } catch (Exception e) {
            e.printStackTrace();

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            handler.sendEmptyMessage(4);
        }
    }

    //clear /sdcard/Android/data/{"getExternalCacheDir"} cache
    public void clearAppCaches() {

        if (Environment.getExternalStorageState()
                       .equals(Environment.MEDIA_MOUNTED)) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                String externalCachePath = externalCacheDir.getAbsolutePath();
                Logger.logDebug("SS", "getExternalCacheDir =" + externalCachePath);
                for (PackageUtils.AppProcessInfo appInfo : getCacheList()) {
                    String appCache = externalCachePath.replace(context.getPackageName(), appInfo.packageName);
                    Logger.logDebug("SS", "appCache =" + appCache);

                    deleteCachePath(appCache);
                }
            }
        }
    }

    /**
     * doInBackground returns as soon as freeStorage returns, which may be before the storage
     * observer reports. onPostExecute then dismisses the dialog on the main thread.
     */
    private class CleanTask extends ParallelAsyncTask<Void, Integer, Void> {

        protected Void runClean(Void... params) {
            clearAppCaches();
            freeStorage();
            return null;
        }


        protected void finishClean(Void result) {
            super.onPostExecute(result);
            dismissProgress();
            AppPrefs.getInstance(context)
                    .setLastClearCacheTime(System.currentTimeMillis());
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runClean(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishClean(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    class StatsObserver extends IPackageStatsObserver.Stub {


        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {

            ApplicationInfo applicationInfo;

            synchronized (installedApps) {
                // Counted first, so skipped packages, this app included, still count toward
                // completion. Callbacks serialize on the same monitor that scanInstalledPackages
                // holds while issuing each request.
                completedCount++;
                // A null result, from a failed query, or this app's own package is counted but
                // never listed.
                if (pStats != null && !pStats.packageName.equals(context.getPackageName())) {
                    // A package is listed for a positive external cache on HONEYCOMB and later;
                    // otherwise only a positive internal cache qualifies.
                    boolean add = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && pStats.externalCacheSize > 0;
                    if (!add && pStats.cacheSize > 0) {
                        add = true;
                        // above API 16 an internal cache of exactly 12 KB is ignored
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && pStats.cacheSize == 12 * 1024) {
                            add = false;
                        }
                    }

                    // A package removed before its lookup is skipped, and the completion check
                    // below still runs.
                    if (add) listing: {
                        try {
                            applicationInfo = packageManager.getApplicationInfo(pStats.packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            break listing;
                        }
                        PackageUtils.AppProcessInfo info = new PackageUtils.AppProcessInfo();
                        info.label = applicationInfo.loadLabel(packageManager)
                                                    .toString();
                        // The AppProcessInfo fields keep their own names: lastUpdateTime receives
                        // the code size, not a time. totalSize holds the internal cache and
                        // cacheSize the external one.
                        info.extraSize = pStats.dataSize;
                        info.lastUpdateTime = pStats.codeSize;
                        info.totalSize = pStats.cacheSize;

                        // above API 16 an internal cache of exactly 12 KB counts as empty
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && info.totalSize == 12 * 1024) {
                            info.totalSize = 0;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            info.cacheSize = pStats.externalCacheSize;
                        }
                        info.packageName = pStats.packageName;
                        synchronized (lock) {
                            // Both totals are long byte counts, later sent in the message's obj.
                            cacheTotal += info.totalSize;
                            externalCacheTotal += info.cacheSize;
                            cacheList.add(info);
                        }
                    }
                }
                // Fires once, on the callback that makes the counts equal; with 120 apps, the
                // 120th callback sends it. With no installed apps, or after cancel stops the
                // queries early, message 3 is never sent.
                if (completedCount == installedApps.size()) {
                    Message m = Message.obtain();
                    m.what = 3;
                    m.obj = new long[]{externalCacheTotal, cacheTotal};
                    handler.sendMessage(m);
                }
            }
        }

    }

}

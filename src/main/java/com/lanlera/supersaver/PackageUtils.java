/*
 * Static helpers for app handling: removal of system apps through the root shell, size formatting,
 * opening an app's settings screen, and the app data holders shown in lists. AppProcessInfo
 * extends AppInfo with process ids and lazily sums their private dirty memory through
 * ActivityManager.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PackageUtils {
    /**
     * Remounts the system partition writable, deletes the APK, deletes the matching odex file if
     * present, then asks pm to uninstall. The first non-zero exit code is returned and stops the
     * sequence. The pm uninstall result is not part of the return value, so 0 means the remount
     * and deletions succeeded.
     */
    public static int uninstallPackage(String sourceDir, String packageName) {
        int res = RootShell.getInstance().runInSession("mount -o rw,remount -t yaffs2 /dev/block/mtdblock3 /system");
        if ( res == 0 ) {
            // trimExtension keeps the dot, so "/system/app/Foo.apk" gives "/system/app/Foo.apk"
            // and "/system/app/Foo.odex".
            String apkFile = PackageUtils.trimExtension(sourceDir) + "apk";
            String odexFile = PackageUtils.trimExtension(sourceDir) + "odex";
            res = RootShell.getInstance().runInSession(String.format("/data/data/com.lanlera.supersaver/files/busybox rm -f \"%s\"", apkFile));
            if (res == 0) {
                File file = new File(odexFile);
                if ( file.exists()) {
                    res = RootShell.getInstance().runInSession(String.format("/data/data/com.lanlera.supersaver/files/busybox rm -f \"%s\"", odexFile));
                    if (res != 0) return res;
                }
                RootShell.getInstance().runInSession(String.format("pm uninstall \"%s\"", packageName));
            }
        }
        return res;
    }

    public static class AppInfo {
        public String sourceDir;
        public String packageName;
        public String versionName;
        public int versionCode;
        public String label;
        public Drawable icon;
        public long apkSize;
        public long userDataSize;
        public boolean selected = false;
        public String processName;
        public String sizeText;
        public long lastModified;
        public String installTime;
    }

    /**
     * Uses 1024-based units with one decimal for KB and MB, e.g. 500 gives "500B", 1536 gives
     * "1.5KB", and 1048576 gives "1.0MB". Anything above the MB range is still shown in MB.
     */
    public static String formatSize(long size) {
        String result;
        if (size < 1024) {
            result = size + "B";
        } else if (size >= 1024 && size < 1024 * 1024) {
            result = new DecimalFormat("#.0").format((double) size / 1024) + "KB";
        } else {
            result = new DecimalFormat("#.0").format((double) size / (1024*1024)) + "MB";
        }
        return result;
    }

    /**
     * Drops exactly the last three characters, so it assumes a three-letter extension and leaves
     * the dot; a string shorter than three characters throws.
     */
    public static String trimExtension(String sourceDir) {
        return sourceDir.substring(0, sourceDir.length() - 3);
    }

    /**
     * Tries the standard app-details settings action first. If starting it throws, it falls back
     * to an explicit settings component, with the package passed under the extra key that the
     * running SDK level expects. A second failure is only logged.
     */
    public static void openAppSettings(Context context, String packageName) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.parse("package:" + packageName));
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                String PKG_INSTALLED_APP_DETAILS = "com.android.settings";
                String CLS_INSTALLED_APP_DETAILS ="com.android.settings";
                CLS_INSTALLED_APP_DETAILS += ".InstalledAppDetails";
                Intent intent = new Intent();
                ComponentName comp = new ComponentName(PKG_INSTALLED_APP_DETAILS, CLS_INSTALLED_APP_DETAILS);
                intent.setComponent(comp);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
                } else {
                    intent.putExtra("pkg", packageName);
                }
                context.startActivity(intent);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }


    /**
     * Unboxes each element in iteration order; a null element throws NullPointerException.
     */
    public static int[] toIntArray(List<Integer> integers) {
        int[] res = new int[integers.size()];
        Iterator<Integer> iterator = integers.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            res[i] = iterator.next().intValue();
            i++;
        }
        return res;
    }

    public static class AppProcessInfo extends AppInfo {
        public String name;
        public int pid;
        public long totalSize;
        public long cacheSize;
        public long extraSize;
        public long lastUpdateTime;
        public List<Integer> pids = new ArrayList<Integer>();
        public int uid;
        public boolean checked = false;
        public boolean ignored = false;
        public String title;
        public boolean running;

        private int cachedMemory;
        private ActivityManager activityManager;

        /**
         * Sums private dirty memory over every pid in pids and caches the total. Only a total
         * above zero is cached, so a zero total or a null context makes the next call query again.
         * A change to pids after a non-zero total is cached has no effect.
         */
        public int getPrivateDirtyMemory(Context context) {
            int result = 0;
            if (cachedMemory > 0) {
                result = cachedMemory;
            } else {
                if (context == null) return 0;
                if (activityManager == null) activityManager = ((ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
                //Returns information about the memory usage of one or more processes.
                Debug.MemoryInfo[] processMemoryInfo = activityManager.getProcessMemoryInfo(toIntArray(pids));
                for (Debug.MemoryInfo pidMemoryInfo: processMemoryInfo) {
                    // getTotalPrivateDirty Returns the private dirty pages used by this process.
                    cachedMemory += pidMemoryInfo.getTotalPrivateDirty();
                }
                result = cachedMemory;
            }
            return result;
        }
    }
}

/*
 * Runs in the background, watching app activity through AppMonitor callbacks and killing packages
 * that leave the foreground. It also carries out numbered commands built by createCommandIntent: 1
 * shows the foreground notification, 2 hides it, 3 runs a background memory boost if the
 * preference allows, and 4 downloads an update APK on a worker thread. Every kill goes through
 * killApp. It skips empty names, this app, system UIDs and white-listed packages. It then either
 * kills the PIDs found by getProcessIds through the root path or calls killBackgroundProcesses.
 * onCreate must run first, because every callback relies on the context, packageManager and
 * activityManager it sets.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class MService extends Service implements AppMonitor.AppMonitorListener {

    ActivityManager activityManager;
    /**
     * Built while the service is constructed on the main thread, so Runnables posted from worker
     * threads (toasts) run on the main thread.
     */
    Handler handler = new Handler();
    private PackageManager packageManager;
    private Context context;
    /**
     * Keeps onStartCommand from starting a second download thread; the download thread clears it
     * when downloadApk returns.
     */
    private boolean downloading = false;
    /**
     * Written by the boost thread and read by the caller of runBackgroundBoost, hence volatile.
     */
    private volatile boolean boosting = false;
    private StartReceiver startReceiver;
    /**
     * The foreground package list from the last onForegroundAppsChanged report; these packages are
     * killed when the next report is empty.
     */
    List<String> cachedPackages = new ArrayList<>();

    public static Intent createCommandIntent(Context context, int command) {
        // The "command" extra selects a case in onStartCommand; an intent without it reads as 0
        // and does nothing.
        Intent intent = new Intent(context, MService.class);
        intent.putExtra("command", command);
        return intent;
    }

    /**
     * 后台整理内存
     */
    private void runBackgroundBoost() {
        // Only one boost thread runs at a time; the flag is cleared once killProcesses returns,
        // before the toast is posted.
        if (!boosting) {
            boosting = true;
            new Thread() {
                @Override
                public void run() {
                    // Measured before any kill so the toast can report the difference; the inner
                    // Runnable reads it as an effectively final local.
                    long memoryBefore = DeviceUtils.availableMemory(context);
                    List<String> packageNames = new ArrayList<>();
                    List<String> pids = new ArrayList<>();
                    ArrayList<PackageUtils.AppProcessInfo> apps = RunningAppActivity.getRunningApps(context, false, true);
                    for (int i = 0; i < apps.size(); i++) {
                        packageNames.add(apps.get(i).packageName);
                        // Each package contributes every PID that getProcessIds finds by parsing
                        // ps output.
                        pids.addAll(getProcessIds(apps.get(i).packageName));
                    }
                    Logger.logError("SS", "doBackgroundBoost");
                    DeviceUtils.killProcesses(context, packageNames, pids);
                    boosting = false;
                    if (AppPrefs.getInstance(context).isShowKillToast()) {
                        // show a toast
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                long memoryAfter = DeviceUtils.availableMemory(context);
                                // A toast appears only when more than 1 MiB was freed, measured on
                                // the main thread after the post. For example, 500 MiB before and
                                // 503.5 MiB after gives 3 MiB, since integer division drops the
                                // fraction.
                                if (memoryAfter - memoryBefore > 1024 * 1024) {
                                    int released = (int) ((memoryAfter - memoryBefore) / (1024 * 1024));
                                    Toast.makeText(context, context.getString(R.string.memory_released, "" + released), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

    private void killApp(final String packageName, boolean showToast) {
        // Empty names, this app itself, system apps and white-listed packages are never killed.
        if (!TextUtils.isEmpty(packageName)
                && !TextUtils.equals(packageName, getPackageName())
                && !isSystemApp(packageName)
                && !WhiteListActivity.whiteList.contains(packageName)) {
            List<String> packages = new ArrayList<>();
            packages.add(packageName);
            Logger.logError("SS", "Kill APP = " + packageName);
            // With a root shell, the process's PIDs are killed directly; without one, only
            // killBackgroundProcesses is available, which does not touch foreground processes.
            if (RootShell.getInstance().isRootAvailable()) {
                DeviceUtils.killProcesses(context, packages, getProcessIds(packageName));
            } else {
                activityManager.killBackgroundProcesses(packageName);
            }
            if (showToast) {
                try {
                    // The label is looked up after the kill; if the package is unknown, only the
                    // toast is skipped.
                    PackageInfo info = packageManager.getPackageInfo(packageName, 0);
                    final String label = info.applicationInfo.loadLabel(packageManager).toString();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.app_killed_toast, label), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    private void killApps(List<String> packageList, boolean showToast) {
        // Each name passes through killApp's filters; an empty list does nothing.
        for (int i = 0; i < packageList.size(); i++) {
            String packageName = packageList.get(i);
            Logger.logError("SS", "checkPackageName = " + packageName);
            killApp(packageName, showToast);
        }
    }
    /*
    USER        PID   PPID  VSIZE  RSS     WCHAN    PC         NAME
    root      1     0     224    88    c009b74c 0000cd5c S /sbin/init
    root      2     0     0      0     c0072e10 00000000 S kthreadd
    */

    public static List<String> getProcessIds(String packageName) {
        // Runs ps, finds the first line whose process name is packageName or packageName followed
        // by ":", and records that line's USER and PID. It then adds the PID of every other line
        // with the same user, without duplicates, matched PID first. If ps fails or nothing
        // matches, the list is empty.
        List<String> pids = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();

        try {
            ProcessBuilder pb = new ProcessBuilder().command("ps").redirectErrorStream(true);
            Process process = pb.start();
            InputStream input = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // All output is buffered before parsing.
                sb.append(new String(buffer, 0, count));
            }
            // Waits only once the output is read, so ps never blocks on a full pipe.
            process.waitFor();
            input.close();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String mainOwner = null;
        final String[] lines = sb.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            // The process name, the last field, is the package or one of its ":" processes.
            String name = lines[i].trim().replaceAll(".*\\s", "");
            if (name.equals(packageName) || name.startsWith(packageName + ":")) {
                // Lowercased and split on whitespace, so fields[0] is the user (for example
                // "u0_a52") and fields[1] is the PID ("1234").
                final String[] fields = lines[i].toLowerCase().split("\\s+");
                mainOwner = fields[0];
                pids.add(fields[1]);
                // Only the first matching line sets the owner.
                break;
            }
        }
        // The second pass runs only when a match set mainOwner.
        if (!TextUtils.isEmpty(mainOwner)) {
            for (int i = 0; i < lines.length; i++) {
                final String[] fields = lines[i].toLowerCase().split("\\s+");
                if (fields[0].equals(mainOwner)) {
                    // A blank line splits to a single empty field and has no PID, so it is
                    // skipped.
                    if (fields.length > 1) {
                        String pid = fields[1];
                        if (!pids.contains(pid)) {
                            pids.add(pid);
                        }
                    }
                }
            }
        }
        Logger.logError("SS", "pids=" + pids.toString());
        return pids;

    }

    /**
     * Executes UNIX command.
     *
     * @param command command to execute
     * @return the exit code of the shell, 255 if it could not be run
     */
    public static int runShellCommand(final String command) {
        // Starts a plain "sh" (not RootShell), writes the command followed by "exit", and waits
        // for the shell to end. The result is the shell's exit code, 255 if starting or writing
        // throws, or -1 on NumberFormatException. The process is destroyed in every case.
        DataOutputStream os = null;
        Process process = null;
        int err = 255;
        try {
            ProcessBuilder pb = new ProcessBuilder().command("sh").redirectErrorStream(true);
            process = pb.start();
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            err = process.waitFor();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            err = -1;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return err;
    }

    private boolean isSystemApp(String packageName) {
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Any UID below FIRST_APPLICATION_UID counts as a system app; an unknown package
            // returns false.
            if (packageInfo.applicationInfo.uid < android.os.Process.FIRST_APPLICATION_UID) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onSuggestedAppChanged(String suggestPackage) {
        // kill app
        if (!TextUtils.isEmpty(suggestPackage)) {
            Logger.logError("SS", "checkPrevFrontApp = " + suggestPackage);
            // Whether a toast appears follows the kill-toast preference.
            killApp(suggestPackage, AppPrefs.getInstance(context).isShowKillToast());
        }
    }

    @Override
    public void onForegroundAppsChanged(List<String> packageList) {
        // Packages are killed only when the new list is empty. For example, [a,b] followed by []
        // kills a and b and leaves the cache empty, while [a] followed by [b] kills nothing and
        // caches [b].
        if (packageList == null || packageList.size() == 0) {
            killApps(cachedPackages, AppPrefs.getInstance(context).isShowKillToast());
        }
        cachedPackages.clear();
        if (packageList != null) {
            cachedPackages.addAll(packageList);
        }
    }

    @Override
    public void onServicesChanged(List<String> packageList) {
        // kill apps
        killApps(packageList, false);
    }

    public void downloadApk(final String url) throws IOException {
        Logger.logTagged("downloadApk " + url);
        BufferedInputStream in = null;
        BufferedOutputStream fout = null;
        InputStream is = null;
        FileOutputStream out = null;
        HttpsURLConnection conn;
        try {
            // The cast requires an https URL; any other URL throws and ends up in the catch below.
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setDoOutput(false);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "close");
            conn.setConnectTimeout(15000); // 15seconds
            conn.setReadTimeout(25000);
            // The target is files/update/update.apk. Before API 24, the directory is made
            // world-executable and the file world-readable.
            File updateDir = new File(getFilesDir(), "update");
            updateDir.mkdir();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                updateDir.setExecutable(true, false);
            }
            File outFile = new File(updateDir, "update.apk");
            // Only a 200 response replaces the file; other codes still disconnect and continue
            // below.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                in = new BufferedInputStream(is);
                if (outFile.exists()) {
                    outFile.delete();
                }
                outFile.createNewFile();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    outFile.setReadable(true, false);
                }
                out = new FileOutputStream(outFile);
                fout = new BufferedOutputStream(out);
                // Copied in 100 KiB chunks until read returns -1.
                byte[] buf = new byte[1024 * 100];
                while (true) {
                    int read = in.read(buf);
                    if (read == -1) {
                        break;
                    }
                    fout.write(buf, 0, read);
                }
                fout.flush();
            }
            conn.disconnect();
            Logger.logTagged("downloadApk finished");
            // The downloaded file is installed with "pm install -r" only in debuggable builds.
            if (MainApplication.debuggable) {
                runShellCommand("pm install -r " + outFile.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing can throw an IOException to the caller; the download thread in
            // onStartCommand catches it.
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
            if (out != null) {
                out.close();
            }
            if (is != null) {
                is.close();
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These three fields must be set before AppMonitor is started, because its callbacks use
        // them.
        context = getApplicationContext();
        packageManager = getPackageManager();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // show a notification
        if (AppPrefs.getInstance(context).isShowNotification()) {
            Notification notification = DeviceUtils.buildNotification(context);
            if (notification != null) {
                // ID 1 is the same one command 1 uses, so showing the notification again replaces
                // it.
                startForeground(1, notification);
            }
        }

        // init root shell
        if (DeviceUtils.isRooted()) {
            // The root shell starts on its own thread so onCreate does not wait for it.
            new Thread() {
                @Override
                public void run() {
                    RootShell.getInstance().initRootShell();
                }
            }.start();
        }

        WhiteListActivity.loadWhiteList(context);
        startReceiver = new StartReceiver();
        IntentFilter filter = new IntentFilter();
        // ACTION_USER_PRESENT fires on unlock and is delivered to StartReceiver.
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(startReceiver, filter);
        // The listener is added before the monitor starts.
        AppMonitor.addListener(this);
        AppMonitor.getInstance(context).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppMonitor.getInstance(context).release();
        context.unregisterReceiver(startReceiver);
        // Passing false leaves the foreground state but keeps the notification shown.
        stopForeground(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service with a null intent, which this check
        // ignores.
        if (intent != null) {
            final int command = intent.getIntExtra("command", 0);
            switch (command) {
                case 1:
                    // show notification
                    Notification notification = DeviceUtils.buildNotification(context);
                    if (notification != null) {
                        startForeground(1, notification);
                    }
                    break;

                case 2:
                    //hide notification
                    stopForeground(true);
                    break;

                case 3:
                    if (AppPrefs.getInstance(context).isBoostWhenUnlock()) {
                        runBackgroundBoost();
                    }
                    break;

                case 4:
                    if (!downloading) {
                        downloading = true;
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    downloadApk(AppPrefs.getInstance(context).getUpdateUrl());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Cleared even after a failed download, because downloadApk
                                // catches its own errors.
                                downloading = false;

                            }
                        }.start();
                    }
                    break;

            }
        }
        return START_STICKY;
    }


}

/*
 * Polls the activity manager every three seconds on a Timer thread to learn which packages are in
 * front and which launchable packages run services, hands the results to registered listeners, and
 * asks any placed boost widgets to refresh. getInstance builds one shared instance whose
 * constructor records the home-screen packages and registers receivers that track screen on/off in
 * the static screenOn flag and restart polling when the clock changes. start schedules the poll,
 * stop cancels it, and release also unregisters both receivers and clears the instance so the next
 * getInstance builds a fresh one. Which snapshot is taken, and which callbacks fire, depends on
 * the platform version.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppMonitor {
	/**
	 * The shared instance, set by getInstance and cleared by release; TimeSetReceiver restarts
	 * polling through it.
	 */
	private static AppMonitor instance = null;
	/**
	 * Static, so registered listeners stay across release and re-creation; callbacks are invoked
	 * from the Timer thread, not the main thread.
	 */
	private static ArrayList<AppMonitorListener> listeners;
	/**
	 * Set from PowerManager in the constructor and then kept current by ScreenStateReceiver.
	 */
	public static boolean screenOn = true;

	private ActivityManager activityManager;
	private Context appContext;
    private ArrayList<String> homePackages;
    private PackageManager packageManager;
    /**
     * Foreground packages from the previous snapshotProcesses, which pickForegroundApp compares
     * with the current poll.
     */
    private List<String> foregroundApps;

	private ScreenStateReceiver screenReceiver;
    private TimeSetReceiver timeReceiver;
    private Timer timer;

    /**
     * Only screen on and screen off actions change the flag; any other action is ignored.
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
                AppMonitor.screenOn = true;
                Logger.logInfo("MService", " AppMonitor  isScreenOn = " + AppMonitor.screenOn);
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                AppMonitor.screenOn = false;
                Logger.logInfo("MService", " AppMonitor  isScreenOn = " + AppMonitor.screenOn);
            }
        }
    }

    /**
     * stop must run before start, because start does nothing while a Timer exists; the pair
     * cancels the old Timer and schedules a new poll that runs at once. It only acts while an
     * instance exists, and it starts polling even if it was stopped before the clock change.
     */
    private class TimeSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppMonitor.instance != null) {
                AppMonitor.instance.stop();
                AppMonitor.instance.start();
            }
        }
    }

    /**
     * Below Lollipop the task list is used and listeners get the foreground list; on Lollipop
     * itself processes are used and listeners get the suggested package; both cases then report
     * services. On later versions no snapshot is taken and only the widgets are refreshed.
     */
    private class PollTask extends TimerTask {
        @Override
        public void run() {
            ProcessSnapshot snapshot = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                snapshot = snapshotRunningTasks(appContext);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                snapshot = snapshotProcesses();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                for (AppMonitorListener listener : AppMonitor.listeners) {
                    listener.onForegroundAppsChanged(snapshot.foregroundPackages);
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                for (AppMonitorListener listener : AppMonitor.listeners) {
                    listener.onSuggestedAppChanged(snapshot.suggestedPackage);
                }
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                for (AppMonitorListener listener : AppMonitor.listeners) {
                    listener.onServicesChanged(snapshot.servicePackages);
                }
            }
            notifyWidgets();
        }
    }

    /**
     * Filled by the snapshot methods; suggestedPackage is only set by snapshotProcesses and stays
     * null in snapshotRunningTasks.
     */
    public class ProcessSnapshot{
        public ArrayList<String> foregroundPackages;
        public ArrayList<String> servicePackages;
        public String suggestedPackage;
    }

    public interface AppMonitorListener {
        void onForegroundAppsChanged(List<String> packageList);

        void onServicesChanged(List<String> packageList);

        void onSuggestedAppChanged(String packageName);
    }

    /**
     * appContext and homePackages must exist before loadHomePackages and isScreenOn, which read
     * them; receivers are registered on the application context so they stay until release
     * unregisters them.
     */
    private AppMonitor(Context app) {
        this.homePackages = new ArrayList<>();
        this.foregroundApps = new ArrayList<>();
        this.appContext = app.getApplicationContext();
        loadHomePackages();
        this.activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        this.packageManager = app.getPackageManager();
        IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        screenFilter.addAction("android.intent.action.SCREEN_OFF");
        this.screenReceiver = new ScreenStateReceiver();
        this.appContext.registerReceiver(this.screenReceiver, screenFilter);
        this.timeReceiver = new TimeSetReceiver();
        this.appContext.registerReceiver(this.timeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        // The receiver only reports changes, so the current state is read once here.
        AppMonitor.screenOn = isScreenOn();
        Logger.logInfo("MService", " AppMonitor  isScreenOn = " + AppMonitor.screenOn);
    }

    /**
     * The context is used only on the first call; later calls return the same instance until
     * release clears it.
     */
    public static AppMonitor getInstance(Context appContext) {
        if (instance == null) {
            instance = new AppMonitor(appContext);
        }
        return instance;
    }


    // When a home screen is on top, returns the first app from the previous poll that is no longer in front
    private String pickForegroundApp(List<String> topTasks) {
        // Example: previous poll [A, B], current [launcher, B] gives A; an empty list, a non-home
        // top entry, or no previous app gone gives null.
        String pickPkg = null;
        if (topTasks.size() != 0) {
            if (this.homePackages.contains(topTasks.get(0))) {
                for (String otherApp : this.foregroundApps) {
                    if (!topTasks.contains(otherApp)) {
                        pickPkg = otherApp;
                        break;
                    }
                }
            }
        }
        return pickPkg;
    }


    /**
     * Sends the standard widget update broadcast to BoostWidget with all its ids; nothing is sent
     * when no widget is placed.
     */
    private void notifyWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.appContext);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this.appContext, BoostWidget.class));
        if (appWidgetIds.length > 0) {
            Intent intent = new Intent(this.appContext, BoostWidget.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("appWidgetIds", appWidgetIds);
            this.appContext.sendBroadcast(intent);
        }
    }

    private boolean isScreenOn() {
        return ((PowerManager) this.appContext.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    /**
     * Collects every package with a MAIN/HOME activity, so several launchers are all treated as
     * home screens.
     */
    private void loadHomePackages() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        PackageManager pm = this.appContext.getPackageManager();
        List<ResolveInfo> resolved = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < resolved.size(); i++) {
            this.homePackages.add(resolved.get(i).activityInfo.packageName);
        }
    }

    /**
     * Builds a snapshot from running processes, then picks a suggested package before replacing
     * the stored foreground list.
     */
    private ProcessSnapshot snapshotProcesses() {
        ProcessSnapshot snapshot = new ProcessSnapshot();
        ArrayList<String> foreground = new ArrayList<>();
        ArrayList<String> services = new ArrayList<>();
        snapshot.foregroundPackages = foreground;
        snapshot.servicePackages = services;
        List<ActivityManager.RunningAppProcessInfo> apps = this.activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo app: apps) {
            // Only foreground processes count, and every package in such a process is added.
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                snapshot.foregroundPackages.addAll(Arrays.asList(app.pkgList));
            }
        }
        int i = 0;
        // Up to 15 services; a package is listed once, only if it is not already foreground and
        // has a launch intent.
        List<ActivityManager.RunningServiceInfo> runningServices = this.activityManager.getRunningServices(15);
        while (i < runningServices.size()) {
            if (runningServices.get(i) != null) {
                String servicePkg = runningServices.get(i).service.getPackageName();
                if (!(foreground.contains(servicePkg) || services.contains(servicePkg) || this.packageManager.getLaunchIntentForPackage(servicePkg) == null)) {
                    services.add(servicePkg);
                }
            }
            i++;
        }
        // Must come before the next line, since pickForegroundApp compares against the previous
        // poll's foregroundApps.
        snapshot.suggestedPackage = pickForegroundApp(foreground);
        this.foregroundApps = foreground;
        return snapshot;
    }

    /**
     * Duplicates are ignored, so adding the same listener twice yields one callback per poll.
     */
    public static void addListener(AppMonitorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A no-op while running; the first poll is immediate, then each next one starts 3000 ms after
     * the previous run ends.
     */
    public void start() {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new PollTask(), 0, 3000);
        }
    }

    /**
     * Reads up to 10 recent tasks and keeps top-activity packages until the first home package;
     * tasks behind the home screen are dropped. Example: tasks [X, launcher, Y] give foreground
     * [X]. It does not touch foregroundApps.
     */
    public ProcessSnapshot snapshotRunningTasks(Context context) {
        ProcessSnapshot snapshot = new ProcessSnapshot();
        ArrayList<String> foreground = new ArrayList<>();
        ArrayList<String> services = new ArrayList<>();
        snapshot.foregroundPackages = foreground;
        snapshot.servicePackages = services;
        List<ActivityManager.RunningTaskInfo> tasks = this.activityManager.getRunningTasks(10);
        int count = tasks.size();
        for (int i = 0; i < count; i++) {
            ActivityManager.RunningTaskInfo task = tasks.get(i);
            if (task != null) {
                String topActivityPackage = task.topActivity.getPackageName();
                Logger.logDebug("ss", " getRunningTasks  topActivity = " + topActivityPackage);
                if (homePackages.contains(topActivityPackage)) {
                    break; // 退到桌面
                }
                foreground.add(topActivityPackage);   // 前台应用
                Logger.logDebug("ss", " frontApps  add = " + topActivityPackage);
            }
        }
        Logger.logDebug("ss", " frontApps  size = " + snapshot.foregroundPackages.size());
        // Up to 20 services, filtered like snapshotProcesses: not foreground, not repeated, and
        // launchable.
        List<ActivityManager.RunningServiceInfo> runningServices = this.activityManager.getRunningServices(20);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service != null) {
                String servicePkg = service.service.getPackageName();
                if ((!foreground.contains(servicePkg)) && (!services.contains(servicePkg)) && (this.packageManager.getLaunchIntentForPackage(servicePkg) != null)) {
                    services.add(servicePkg);
                }
            }
        }

        return snapshot;
    }

    /**
     * Clearing the field lets a later start create a new Timer.
     */
    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Listeners are static and are not cleared here.
     */
    public void release() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.screenReceiver != null) {
            this.appContext.unregisterReceiver(this.screenReceiver);
        }
        if (this.timeReceiver != null) {
            this.appContext.unregisterReceiver(this.timeReceiver);
        }
        instance = null;
    }

    static {
        // Runs before any instance exists, so addListener can be called before getInstance.
        listeners = new ArrayList<>();
    }
}

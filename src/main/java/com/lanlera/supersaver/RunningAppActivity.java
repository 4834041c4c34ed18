/*
 * Screen that lists user-visible running apps and stops the ones the user ticks. LoadAppsTask
 * fills the inherited appList off the UI thread through getRunningApps, which gathers processes
 * (from running services on Android 5.1 and later), merges them per uid, drops system uids and a
 * few fixed packages, then sorts ticked apps first and then by memory. Ticking or unticking a row
 * can add or remove its package in the shared WhiteListActivity.whiteList through a confirm
 * dialog; whitelisted apps start unticked. The button snapshots the ticked apps, saves the white
 * list and hands them to BoostLauncher, whose onFinish callback swaps the list for a result panel.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.supersaver.PackageUtils.AppProcessInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RunningAppActivity extends AppListActivity implements KillWaitOverlay.OnFinishListener {

    /**
     * Non-null only while a load runs; loadApps uses it as the guard against a second concurrent
     * load.
     */
    private LoadAppsTask loadTask;
    private BoostLauncher killer;
    /**
     * True from the button press until onFinish, so onResume does not reload the list mid-kill.
     */
    private boolean killInProgress = false;
    private ArrayList<AppProcessInfo> selectedApps;

    @Override
    public void onResume() {
        super.onResume();
        // The list is hidden once showResult has run, so returning to a shown result does not
        // reload.
        if (!killInProgress && listView.getVisibility() == View.VISIBLE) {
            loadApps();
        }
    }

    @Override
    public void onUserInteraction() {
        Logger.logError("RunningAppActivity", "onUserInteraction");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Logger.logError("RunningAppActivity", "onUserLeaveHint");
    }

    /**
     * Returns null for packages with no launch intent, so only apps the launcher can open are
     * listed; the process's first package stands for it. Throws NameNotFoundException if the
     * application lookup fails.
     */
    public static AppProcessInfo createAppInfo(Context context, PackageManager pm,
            RunningAppProcessInfo app) throws NameNotFoundException {
        AppProcessInfo appInfo = new AppProcessInfo();
        appInfo.uid = app.importance;
        appInfo.title = app.processName;
        appInfo.pid = app.uid;
        appInfo.pids.add(app.pid);
        appInfo.packageName = app.pkgList[0];

        Intent intent = pm.getLaunchIntentForPackage(appInfo.packageName);
        if (intent != null) {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(appInfo.packageName, 0);
            appInfo.label = applicationInfo.loadLabel(pm).toString();
            Logger.logError("Running", "packageName=" + appInfo.packageName);
            Logger.logError("Running", "appName=" + appInfo.label);
            appInfo.icon = applicationInfo.loadIcon(pm);

            // System apps get the running flag, which the adapter draws in the progress colour.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                appInfo.running = true;
            }
            // Whitelisted packages start unticked; all others start ticked.
            appInfo.checked = !WhiteListActivity.whiteList.contains(appInfo.packageName);

        } else {
            appInfo = null;
        }

        return appInfo;
    }
    /**
     * Builds one entry per uid; later processes of the same uid only add their pid. If checked is
     * true, whitelisted apps are left out. If sortByMemory is true, the list is sorted.
     */
    public static ArrayList<AppProcessInfo> getRunningApps(final Context context,
            boolean sortByMemory, boolean checked) {
        ArrayList<AppProcessInfo> result = new ArrayList<AppProcessInfo>();
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        HashMap<Integer, Integer> pidMap = new HashMap<Integer, Integer>();
        PackageManager pm = context.getPackageManager();
        List<RunningAppProcessInfo> procList;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            //list all processes for android 5.1
            procList = getRunningProcesses(context);
        } else {
            procList = activityManager.getRunningAppProcesses();
        }
        for (RunningAppProcessInfo app : procList) {
            // Uids below FIRST_APPLICATION_UID belong to the system rather than to installed apps,
            // and are skipped.
            if (app.uid < Process.FIRST_APPLICATION_UID) {
                continue;
            }
            // pidMap holds each listed entry's index in result. For example, if the first kept
            // process has uid 10050 it goes in at index 0, and a later process with uid 10050 only
            // adds its pid to that entry.
            if (pidMap.containsKey(app.uid)) {
                result.get(pidMap.get(app.uid)).pids.add(app.pid);
            } else {
                // Only the first package of each process is tested; this app, the system UI and
                // the other listed packages are never shown.
                boolean filter = app.pkgList[0].equals(context.getPackageName())
                        || app.pkgList[0].equals("com.android.systemui")
                        || app.pkgList[0].equals("com.android.contacts")
                        || app.pkgList[0].equals("com.google.android.googlequicksearchbox");

                if (!filter) {
                    try {
                        AppProcessInfo appInfo = createAppInfo(context, pm, app);
                        if (appInfo != null) {
                            // With checked true, entries that start unticked are not added and
                            // their uid is not recorded, so later processes of that uid are tried
                            // again and dropped again.
                            if (checked) {
                                if (appInfo.checked) {
                                    // The key is appInfo.pid, which createAppInfo fills from the
                                    // process uid, so it matches the containsKey lookup by
                                    // app.uid; the index is read before add, so it points at the
                                    // new entry.
                                    pidMap.put(appInfo.pid, result.size());
                                    result.add(appInfo);
                                }
                            } else {
                                pidMap.put(appInfo.pid, result.size());
                                result.add(appInfo);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Ticked entries sort before unticked ones, and within each group higher private dirty
        // memory comes first, so entries at 30000 and 12000 come out in that order. Memory is
        // queried afresh on each comparison.
        if (sortByMemory) {
            Collections.sort(result, new Comparator<AppProcessInfo>() {
                @Override
                public int compare(AppProcessInfo info1, AppProcessInfo info2) {
                    int result = -1;
                    if (info1.checked && !info2.checked) {
                        result = -1;
                    } else if (!info1.checked && info2.checked) {
                        result = 1;
                    } else {
                        int mem1 = info1.getPrivateDirtyMemory(context);
                        int mem2 = info2.getPrivateDirtyMemory(context);
                        if (mem1 > mem2) {
                            result = -1;
                        } else if (mem1 < mem2) {
                            result = 1;
                        } else {
                            result = 0;
                        }
                    }
                    return result;
                }

            });
        }

        return result;
    }

    /**
     * Only one instance runs at a time: loadApps creates it only while loadTask is null, and
     * onLoadFinished clears it.
     */
    private class LoadAppsTask extends ParallelAsyncTask<Void, AppProcessInfo, List<AppProcessInfo>> {
        private ProgressDialog progressDialog;

        /**
         * Passes checked false, so whitelisted apps stay in the list, unticked, and sorting is on.
         */
        protected List<AppProcessInfo> loadInBackground(Void... params) {
            // The whole list, already sorted, is handed to onLoadFinished, which adds it on the UI
            // thread in one step; onAppLoaded is used only if progress is published.
            return getRunningApps(context, true, false);
        }

        protected void onLoadFinished(List<AppProcessInfo> apps) {
            super.onPostExecute(apps);
            // The apps are added even when running is false, but the dialog and adapter are
            // touched only when it is true.
            appList.addAll(apps);
            if (running) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
            // Cleared before the empty check so a later loadApps can start a new load.
            loadTask = null;

            // An empty result replaces the list with the no-need-to-boost panel.
            if (appList.size() == 0) {
                showResult(getString(R.string.no_need_boost));
            }

        }

        protected void onAppLoaded(AppProcessInfo... values) {
            if (running) {
                // Only the first of the published values is added.
                appList.add(values[0]);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected List<AppProcessInfo> doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<AppProcessInfo> result) {
            onLoadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here, on the UI thread before the background work starts, keeps a reload
            // from duplicating rows.
            appList.clear();
            // The dialog is created once per task and cannot be cancelled by the user;
            // onLoadFinished dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(RunningAppActivity.this);
                progressDialog.setMessage(context.getString(R.string.waiting));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(AppProcessInfo... values) {
            onAppLoaded(values);
        }

    }

    /**
     * Builds process records from running services. The package is the process name up to the
     * first colon, so a process named com.example.app:remote maps to com.example.app. A process
     * running several services yields one record per service, which getRunningApps then merges by
     * uid.
     */
    public static List<RunningAppProcessInfo> getRunningProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the number of services returned.
        List<RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

        List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
        PackageManager pm = context.getPackageManager();
        for (RunningServiceInfo serviceInfo : services) {
            String processName = serviceInfo.process;
            String pkgName = processName.split(":")[0];

            try {
                // Called only for its NameNotFoundException, which skips services whose package
                // cannot be resolved.
                pm.getApplicationInfo(pkgName, 0);
                RunningAppProcessInfo info = new RunningAppProcessInfo();
                info.pkgList = new String[] {pkgName};
                info.pid = serviceInfo.pid;
                info.processName = serviceInfo.process;
                info.uid = serviceInfo.uid;
                Logger.logError("Running", "pkgName=" + pkgName + " processorName="
                        + info.processName + "uid=" + info.uid);
                processes.add(info);
            } catch (NameNotFoundException e) {

            }
        }
        return processes;
    }

    /**
     * Binds the shared appList to rows with icon, label, memory and a checkbox; the checkbox
     * drives ticking and the white-list dialogs.
     */
    public class AppListAdapter extends BaseAdapter {
        private List<AppProcessInfo> apps;
        private LayoutInflater inflater;

        private Context context;

        public AppListAdapter(Context context, List<AppProcessInfo> apps) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AppViewHolder holder;
            // Rows are recycled: a new row is inflated only when none is offered, and its child
            // views are cached in an AppViewHolder tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.run_app_list_item, null);
                holder = new AppViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.title = (TextView) convertView.findViewById(R.id.app_title);
                holder.subtitle = (TextView) convertView.findViewById(R.id.app_memory);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }
            convertView.setId(position);
            // Apps without an icon get the default app drawable.
            if (apps.get(position).icon != null) {
                holder.icon.setImageDrawable(apps.get(position).icon);
            } else {
                holder.icon.setImageResource(R.drawable.app);
            }
            if (apps.get(position).label != null) {
                holder.title.setText(apps.get(position).label);
            }
            if (apps.get(position).running) {
                holder.title.setTextColor(context.getResources().getColor(R.color.progress));
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.gray_text));
            }
            // Memory is divided by 1024 and rounded to one decimal, so 30720 shows as 30.0 in the
            // memory_used string.
            double memory = DeviceUtils.round((double) apps.get(position).getPrivateDirtyMemory(context) / 1024, 1);
            String subTitle = context.getString(R.string.memory_used,
                    memory);
            holder.subtitle.setText(subTitle);
            // The position tag is updated before setChecked because on a recycled row the shared
            // listener is still attached and fires; it then reads this row's position, finds the
            // new value equal to the model's flag and opens no dialog.
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(apps.get(position).checked);
            holder.checkBox.setOnCheckedChangeListener(checkChangeListener);
            
            return convertView;
        }

        /**
         * On OK the package leaves the shared white list; cancel changes nothing there, but the
         * row stays ticked because the listener has already updated the model.
         */
        private void confirmRemoveFromIgnoreList(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RunningAppActivity.this);
            builder.setMessage(RunningAppActivity.this.getString(R.string.remove_from_ignore_list_remind,
                    apps.get(position).label));
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WhiteListActivity.whiteList.remove(apps.get(position).packageName);
                            Toast.makeText(context,
                                    context.getString(R.string.remove_from_ignore_list,
                                    apps.get(position).label), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }

        /**
         * Mirror of confirmRemoveFromIgnoreList: OK adds the package to the white list, so it
         * starts unticked on later loads.
         */
        private void confirmAddToIgnoreList(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(RunningAppActivity.this);
            builder.setMessage(RunningAppActivity.this.getString(R.string.add_to_ignore_list_remind,
                    apps.get(position).label));
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WhiteListActivity.whiteList.add(apps.get(position).packageName);
                            Toast.makeText(context,
                                    context.getString(R.string.add_to_ignore_list,
                                    apps.get(position).label), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }

        CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The row position comes from the checkbox tag set in getView.
                int position = (Integer) buttonView.getTag();
                // A dialog opens only on a real change that conflicts with the white list: ticking
                // a whitelisted app, or unticking one that is not whitelisted.
                if (apps.get(position).checked != isChecked) {
                    if (isChecked && WhiteListActivity.whiteList.contains(apps.get(position).packageName)) {
                        confirmRemoveFromIgnoreList(position);
                    } else if (!isChecked && !WhiteListActivity.whiteList.contains(apps.get(position).packageName)) {
                        confirmAddToIgnoreList(position);
                    }
                }
                // The model follows the checkbox at once, whatever the dialog outcome.
                apps.get(position).checked = isChecked;
            }
        };
    }

    /**
     * Hides the list and the kill button, shows the message in the result panel and loads a native
     * ad beneath it.
     */
    private void showResult(String result) {
        listView.setVisibility(View.GONE);
        LinearLayout llResult = (LinearLayout) findViewById(R.id.llResult);
        findViewById(R.id.llBtn).setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
        TextView tvCenter = (TextView) findViewById(R.id.tvCenter);
        tvCenter.setText(result);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
        showNativeAd(adContainer);

    }

    @Override
    public void onClick(View v) {
        // With nothing ticked the press does nothing.
        int selectedAppsCount = countSelectedApps();
        if (selectedAppsCount == 0) {
            return;
        }

        prepareKill();
        // Snapshots the ticked apps into selectedApps. This must run before startBoost, and
        // onFinish reads its size.
        collectSelectedApps();
        killInProgress = true;
        killer.startBoost(selectedApps, true);
    }

    /**
     * Counts distinct uids using the same uid cutoff, package filters and launch-intent test as
     * getRunningApps, but without the white-list check, so whitelisted apps are counted too. A uid
     * counts once, as soon as one of its processes passes.
     */
    public static int countRunningApps(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        HashSet<Integer> pidSet = new HashSet<Integer>();
        PackageManager pm = context.getPackageManager();
        List<RunningAppProcessInfo> procList;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            //list all processes for android 5.1
            procList = getRunningProcesses(context);
        } else {
            procList = activityManager.getRunningAppProcesses();
        }
        for (RunningAppProcessInfo info : procList) {
            if (info.uid < Process.FIRST_APPLICATION_UID) {
                continue;
            }
            if (pidSet.contains(info.uid)) {
                continue;
            }
            boolean filter = info.pkgList[0].equals(context.getPackageName())
                    || info.pkgList[0].equals("com.android.systemui")
                    || info.pkgList[0].equals("com.android.contacts")
                    || info.pkgList[0].equals("com.google.android.googlequicksearchbox");
            if (!filter) {
                try {
                    if (pm.getLaunchIntentForPackage(info.pkgList[0]) != null) {
                        pidSet.add(info.uid);
                        Logger.logWarn("ss", "getRunningAppCounts add " + info.pkgList[0]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return pidSet.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main);
        killer = new BoostLauncher(this, this);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(contextMenuListener);
        // The adapter wraps the inherited appList itself, so the task's changes to that list show
        // after notifyDataSetChanged.
        adapter = new AppListAdapter(context, appList);
        listView.setAdapter(adapter);
        TextView tvBackup = (TextView) findViewById(R.id.tvBackup);
        tvBackup.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.close), null,
                null, null);
        tvBackup.setText(R.string.kill_process);
        findViewById(R.id.llBtn).setOnClickListener(this);
        // If the last boost was under 30 s ago, the result panel shows straight away: a boost 12 s
        // ago gives t = 12000, below 30000. The intent's result extra is used, or the default
        // message when it is empty.
        long t = System.currentTimeMillis() - AppPrefs.getInstance(context).getLastBoostTime();
        if (t < 30 * 1000) {
            String result = getIntent().getStringExtra("result");
            if (TextUtils.isEmpty(result)) {
                result = getString(R.string.no_need_boost);
            }
            showResult(result);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the white list under the key whitelist each time the screen stops.
        DeviceUtils.saveObject(context, WhiteListActivity.whiteList, "whitelist");
    }

    private void collectSelectedApps() {
        selectedApps = new ArrayList<AppProcessInfo>();
        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).checked) {
                selectedApps.add(appList.get(i));
            }
        }
    }

    /**
     * The ticks may have changed the white list through its dialogs, so it is saved before a kill.
     */
    private void prepareKill() {
        DeviceUtils.saveObject(context, WhiteListActivity.whiteList, "whitelist");
    }

    private int countSelectedApps() {
        int count = 0;
        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).checked) {
                count++;
            }
        }
        return count;
    }


    /**
     * Runs when BoostLauncher reports the kill done; the number shown is selectedApps.size(), the
     * apps handed over at the press.
     */
    @Override
    public void onFinish() {
        killInProgress = false;
        // When running is false no panel is shown, but killInProgress is still cleared so the next
        // onResume may reload.
        if (running) {
            showResult(getString(R.string.app_killed_remind, selectedApps.size()));
        }
    }

    @Override
    public void loadApps() {
        // A call while a load is in progress is ignored.
        if (loadTask == null) {
            loadTask = new LoadAppsTask();
            loadTask.executeParallel(new Void[0]);
        }
    }
}

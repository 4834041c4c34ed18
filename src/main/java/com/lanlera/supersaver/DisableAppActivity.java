package com.lanlera.supersaver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.supersaver.PackageUtils.AppProcessInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Lists installed packages whose application is disabled. Long-pressing a row offers uninstall and
 * enable.
 */
public class DisableAppActivity extends AppListActivity {

    /**
     * doInBackground, onProgressUpdate and onPostExecute forward to collectApps, addAppItem and
     * finishLoading.
     */
    private class LoadAppsTask extends ParallelAsyncTask<Void, AppProcessInfo, Void> {

        private ProgressDialog progressDialog;

        // Collects every disabled installed package
        protected Void collectApps(Void... params) {
            // Any exception stops the scan. Apps already published stay in the list.
            try {
                List<PackageInfo> packages = packageManager.getInstalledPackages(0);
                for (PackageInfo p : packages) {
                    if (!p.applicationInfo.enabled) {
                        AppProcessInfo ai = new AppProcessInfo();

                        ai.label = p.applicationInfo.loadLabel(packageManager).toString();
                        ai.packageName = p.packageName;
                        ai.versionName = p.versionName;
                        ai.versionCode = p.versionCode;
                        Logger.logError("App", "uid=" + p.applicationInfo.uid + " " + ai.label);
                        ai.name = p.applicationInfo.publicSourceDir;
                        // For this list, running marks system apps, and getView draws their titles
                        // in the progress color.
                        if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            ai.running = true;
                        }
                        File apkFile = new File(p.applicationInfo.publicSourceDir);
                        ai.apkSize = apkFile.length();
                        ai.sizeText = PackageUtils.formatSize(ai.apkSize);
                        long lastModified = apkFile.lastModified();
                        // firstInstallTime exists from API 9. Older devices fall back to the APK
                        // file's modification time.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            lastModified = p.firstInstallTime;
                        }
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        ai.lastModified = lastModified;
                        ai.installTime = dateFormat.format(new Date(lastModified));
                        // Each app is handed on as it is found, so rows appear one at a time
                        // rather than after the whole scan.
                        publishProgress(new AppProcessInfo[]{ai});
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void finishLoading(Void result) {
            super.onPostExecute(result);
            // After the activity has stopped running, the dialog and adapter are left untouched.
            if (running) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Only the first value is added, one app per progress update.
         */
        protected void addAppItem(AppProcessInfo... values) {
            if (running) {
                appList.add(values[0]);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return collectApps(params);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing first keeps a repeat load from adding the same packages twice.
            appList.clear();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(DisableAppActivity.this);
                progressDialog.setMessage(context.getString(R.string.waiting));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(AppProcessInfo... values) {
            addAppItem(values);
        }
    }

    public class AppAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<AppProcessInfo> items;

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox tag must hold the row position as an Integer.
                int pos = (Integer) buttonView.getTag();
                AppProcessInfo item = items.get(pos);
                item.selected = isChecked;
            }

        };

        public AppAdapter(Context context, List<AppProcessInfo> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            AppViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.run_app_list_item, null);
                holder = new AppViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.app_icon);
                holder.title = (TextView) view.findViewById(R.id.app_title);
                holder.subtitle = (TextView) view.findViewById(R.id.app_memory);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                view.setTag(holder);
            } else {
                holder = (AppViewHolder) view.getTag();
            }
            view.setId(position);
            if (items.get(position).icon != null) {
                holder.icon.setImageDrawable(items.get(position).icon);
            } else {
                holder.icon.setImageResource(R.drawable.app);
                new IconLoadTask().executeParallel(new AppProcessInfo[]{items.get(position)});
            }
            if (items.get(position).label != null) {
                holder.title.setText(items.get(position).label);
            }
            if (items.get(position).running) {
                holder.title.setTextColor(context.getResources().getColor(R.color.progress));
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.gray_text));
            }

            if (items.get(position).sizeText != null) {
                holder.subtitle.setText(context.getString(R.string.app_size, items.get(position).sizeText));
            }
            holder.checkBox.setVisibility(View.GONE);
            return view;
        }

    }

    protected final View.OnCreateContextMenuListener disabledAppMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // info.position indexes appList, the same list the adapter shows. The header repeats
            // that row's icon and label.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            View view = LayoutInflater.from(context).inflate(R.layout.install_menu_title, null, false);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            if (appList.get(info.position).icon != null) {
                icon.setImageDrawable(appList.get(info.position).icon);
            } else {
                icon.setImageResource(R.drawable.app);
            }
            TextView tv = (TextView) view.findViewById(R.id.name);
            if (appList.get(info.position).label != null) {
                tv.setText(appList.get(info.position).label);
            }
            menu.setHeaderView(view);
            // Menu ids 3 (uninstall) and 7 (enable) are the ids a selection handler receives.
            menu.add(0, 3, 0, R.string.uninstall);
            menu.add(0, 7, 0, R.string.enable);
        }
    };

    @Override
    public void loadApps() {
        (new LoadAppsTask()).executeParallel(new Void[0]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(disabledAppMenuListener);

        adapter = new AppAdapter(context, appList);
        listView.setAdapter(adapter);
        // The bulk-action button is hidden, so actions are available only per row through the
        // context menu.
        findViewById(R.id.llBtn).setVisibility(View.GONE);
        loadApps();

    }




}

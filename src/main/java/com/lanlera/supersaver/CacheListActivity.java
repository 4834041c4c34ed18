package com.lanlera.supersaver;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlera.supersaver.PackageUtils.AppProcessInfo;
import com.lanlera.supersaver.cache.CacheCleaner;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists installed apps with their cache sizes and clears all caches through CacheCleaner. Scan and
 * clean results arrive on resultHandler.
 */
public class CacheListActivity extends AppListActivity {

    TextView descriptionView;
    private TextView centerView;
    private CacheCleaner cacheCleaner;
    private ProgressDialog progressDialog;
    private long cacheSize;


    /**
     * What 3 and 4 mean comes from CacheCleaner. For a scan result, obj holds the external and
     * the internal cache totals in bytes.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // scan result
                case 3:
                    // Results that arrive once running is false are dropped, so no views are
                    // touched.
                    if (running) {
                        appList = cacheCleaner.getCacheList();
                        long externalSize = ((long[]) msg.obj)[0];
                        cacheSize = ((long[]) msg.obj)[1];
                        descriptionView.setText(getString(R.string.cache_desc, PackageUtils.formatSize(cacheSize),
                                PackageUtils.formatSize(externalSize)));
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The list is sorted before the new adapter is attached, so it is shown in
                        // sorted order.
                        sortAppsBySize();
                        adapter = new CacheAppAdapter(context, appList);
                        listView.setAdapter(adapter);
                    }
                    break;
                // cleaning finished
                case 4:
                    showResult(getString(R.string.cache_remove, PackageUtils.formatSize(cacheSize)));
                    break;
            }

        }

    };

    /**
     * Replaces the list, description and clean button with the result panel: the message in the
     * center plus an ad container.
     */
    private void showResult(String message) {
        listView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        LinearLayout layout = (LinearLayout) findViewById(R.id.llResult);
        View llBtn = findViewById(R.id.llBtn);
        llBtn.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        centerView.setText(message);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.adContainer);
        showNativeAd(adContainer);
    }

    // Sorts the apps by total plus cache size, largest first
    private void sortAppsBySize() {
        // Descending by total plus cache size. For example, 10 MB + 2 MB sorts before 8 MB + 1 MB.
        // Equal sums return 0.
        Comparator<AppProcessInfo> comp = new Comparator<AppProcessInfo>() {
            public int compareApps(AppProcessInfo one, AppProcessInfo two) {
                long s1 = one.totalSize + one.cacheSize;
                long s2 = two.totalSize + two.cacheSize;
                if (s1 > s2) return -1;
                if (s1 < s2) return 1;
                return 0;
            }

            @Override
            public int compare(AppProcessInfo lhs, AppProcessInfo rhs) {
                return compareApps(lhs, rhs);
            }
        };
        Collections.sort(appList, comp);
    }

    @Override
    public void loadApps() {
        // The dialog is created once and reused. It cannot be cancelled, so it stays up until the
        // scan result dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(context.getString(R.string.waiting));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        cacheCleaner.scanInstalledPackages();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBtn) {
            cacheCleaner.startClean(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main);
        descriptionView = (TextView) findViewById(R.id.tvDescription);
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.setText(getString(R.string.cache_desc, "0M", "0M"));
        TextView tv = (TextView) findViewById(R.id.tvBackup);
        tv.setText(R.string.clean_all_cache);
        Drawable icon = getResources().getDrawable(R.drawable.clean);
        tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        cacheCleaner = new CacheCleaner(context, resultHandler);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener(this);
        // This adapter over the current appList is shown until the scan result replaces it.
        adapter = new CacheAppAdapter(context, appList);
        listView.setAdapter(adapter);
        findViewById(R.id.llBtn).setOnClickListener(this);
        centerView = (TextView) findViewById(R.id.tvCenter);
        long lastTime = AppPrefs.getInstance(context).getLastClearCacheTime();
        long now = System.currentTimeMillis();
        // A new scan runs only if the last cache clear was more than 60 s ago. Otherwise the
        // result panel is shown straight away.
        if (now - lastTime > 60000) {
            loadApps();
        } else {
            showResult(getString(R.string.no_need_boost));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A scan still running leaves its dialog up, so it goes with the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cancels the cleaner so that no more scan or clean work runs for a destroyed activity.
        if (cacheCleaner != null) {
            cacheCleaner.cancel();
            cacheCleaner = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppProcessInfo item = (AppProcessInfo) parent.getItemAtPosition(position);
        PackageUtils.openAppSettings(CacheListActivity.this, item.packageName);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public class CacheAppAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<AppProcessInfo> items;

        public CacheAppAdapter(Context context, List<AppProcessInfo> items) {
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
                // A placeholder icon is shown while the real icon loads on a parallel background
                // task.
                new IconLoadTask().executeParallel(new AppProcessInfo[]{items.get(position)});
            }
            if (items.get(position).label != null) {
                holder.title.setText(items.get(position).label);
            }

            holder.subtitle.setText(context.getString(R.string.cache_desc_short, PackageUtils.formatSize(items.get(position).totalSize), PackageUtils.formatSize(items.get(position).cacheSize)));
            holder.checkBox.setVisibility(View.GONE);
            return view;
        }

    }
}

/*
 * Lets the user pick which installed apps belong to a white list of package names held in the
 * static whiteList and stored through DeviceUtils under the key "whitelist". loadWhiteList reads
 * the stored list or, on first use, builds and saves a default one. The activity loads launchable
 * user apps on a background AppLoadTask, marks those already listed, sorts checked ones first, and
 * shows them through AppListAdapter, which filters by the search text and writes checkbox changes
 * into each AppProcessInfo. Those ticks reach whiteList and storage only when saveWhiteList runs,
 * from the back key or the save button.
 */
package com.lanlera.supersaver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.supersaver.PackageUtils.AppProcessInfo;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class WhiteListActivity extends AppListActivity implements SearchView.OnCloseListener,
        SearchView.OnQueryTextListener {

    /**
     * Shared by all callers; loadWhiteList may replace the list object itself, so callers should
     * not keep an old reference.
     */
    public static ArrayList<String> whiteList = new ArrayList<>();

    private String queryText;
    private SearchView searchView;
    private MenuItem searchMenuItem;

    /**
     * Counts listed packages that still have a launch intent; example: [a, b uninstalled, c] gives
     * 2.
     */
    public static int countLaunchable(Context context) {
        int count = 0;
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < whiteList.size(); i++) {
            Intent intent = pm.getLaunchIntentForPackage(whiteList.get(i));
            if (intent != null) {
                count++;
                Logger.logDebug("WhiteList", whiteList.get(i));
            }
        }
        return count;
    }

    /**
     * Synchronized on the class so two loads cannot build the defaults at once. A stored list
     * wins; otherwise a default list is built, appended by several sources with duplicates skipped
     * only in the last loop, and saved so it is built once.
     */
    public static synchronized void loadWhiteList(Context context) {
        List<PackageInfo> apps;
        Object list = DeviceUtils.loadObject(context, "whitelist");
        if (list != null) {
            // The stored object is cast without a check, so whatever was saved under this key must
            // be an ArrayList of strings.
            whiteList = (ArrayList<String>) list;
        } else {
            whiteList.clear();
            whiteList.add("com.lanlera.backup.smscontacts");
            whiteList.add("com.lanlera.backup.smscontactspro");
            whiteList.add("com.lanlera.easyapplocker");
            whiteList.add("com.google.android.gms");
            whiteList.addAll(WhiteListDefaults.getDefaults(context));
            WhiteListDefaults.addSmsPackages(context, whiteList);
            WhiteListDefaults.addDialerPackages(context, whiteList);
            WhiteListDefaults.addLauncherPackages(context, whiteList);
            WhiteListDefaults.addKeyboardPackages(context, whiteList);
            PackageManager pm = context.getPackageManager();
            apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES);
            for (PackageInfo app : apps) {
                // Only app uids at or above FIRST_APPLICATION_UID count, so system uids are never
                // added by this loop.
                if (app.applicationInfo.uid >= android.os.Process.FIRST_APPLICATION_UID && WhiteListDefaults.isProtected(app) &&
                        !whiteList.contains(app.packageName)) {
                    whiteList.add(app.packageName);
                }
            }
            DeviceUtils.saveObject(context, whiteList, "whitelist");
        }
    }

    // Checked apps first, then by label
    private void sortApps() {
        Comparator<AppProcessInfo> comparator = new Comparator<AppProcessInfo>() {
            public int compareApps(AppProcessInfo app1, AppProcessInfo app2) {
                if (app1.checked && !app2.checked) {
                    return -1;
                } else if (!app1.checked && app2.checked) {
                    return 1;
                } else {
                    // Ties use a Collator for the default locale, so labels sort by that
                    // language's rules rather than by raw character codes.
                    Collator collator = Collator.getInstance();
                    return collator.compare(app1.label, app2.label);
                }
            }

            @Override
            public int compare(AppProcessInfo app1, AppProcessInfo app2) {
                return compareApps(app1, app2);
            }
        };
        Collections.sort(appList, comparator);
    }

    private int countChecked() {
        // Counts over the whole appList, not the filtered view, so the title includes ticks hidden
        // by a search.
        int count = 0;
        for (int i = 0; i < appList.size(); i++) {
            if (appList.get(i).checked) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only packages in appList are added or removed; listed packages not shown here, such as
     * non-launchable ones, are kept. Example: whiteList [a, b], a unticked and c ticked gives [b,
     * c]. The list is saved every time, but the toast shows only on a change.
     */
    private void saveWhiteList() {
        String packageName;
        boolean changed = false;
        for (int i = 0; i < appList.size(); i++) {
            packageName = appList.get(i).packageName;
            if (appList.get(i).checked) {
                if (!whiteList.contains(packageName)) {
                    whiteList.add(packageName);
                    changed = true;
                }
            } else if (whiteList.remove(packageName)) {
                changed = true;
            }
        }
        DeviceUtils.saveObject(context, whiteList, "whitelist");
        if (changed) {
            Toast.makeText(context, R.string.white_list_save_remind, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void reloadApps() {
        loadApps();
    }

    @Override
    public void loadApps() {
        // AppLoadTask clears appList before loading, so a reload does not duplicate entries.
        new AppLoadTask().executeParallel(new Void[0]);
    }

    @Override
    public void onBackPressed() {
        // While the search box is open, back only collapses it; otherwise the ticks are saved
        // before leaving.
        if (this.searchView == null || this.searchView.isIconified()) {
            saveWhiteList();
            super.onBackPressed();
            return;
        }
        MenuItemCompat.collapseActionView(this.searchMenuItem);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBtn:
                saveWhiteList();
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close handling.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main);
        findViewById(R.id.tvDescription).setVisibility(View.VISIBLE);
        // Makes sure whiteList is filled, building the defaults on first run, before AppLoadTask
        // reads it for the checked states.
        loadWhiteList(this.context);
        Object list = DeviceUtils.loadObject(this.context, "whitelist");
        if (list != null) {
            whiteList = (ArrayList<String>) list;
        }
        this.listView = (ListView) findViewById(R.id.listview);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnCreateContextMenuListener(this.contextMenuListener);
        // The adapter holds the same appList object, so items AppLoadTask adds become visible on
        // the next refresh.
        this.adapter = new AppListAdapter(this.context, this.appList);
		this.listView.setAdapter(this.adapter);
        TextView tvBackup = (TextView) findViewById(R.id.tvBackup);
        tvBackup.setText(R.string.save_white_list);
		tvBackup.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.save), null, null, null);
		findViewById(R.id.llBtn).setOnClickListener(this);
		loadApps();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.app_main_menu, menu);
        this.searchMenuItem = menu.findItem(R.id.menu_search);
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        if (this.searchView != null) {
            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);
            // Collapsing re-sorts so apps ticked during a search move up to the checked group.
            MenuItemCompat.setOnActionExpandListener(this.searchMenuItem,
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            sortApps();
                            WhiteListActivity.this.adapter.notifyDataSetChanged();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            return true;
                        }
                    });
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String text) {
        // The adapter's notifyDataSetChanged reapplies the filter with this text.
        this.queryText = text;
        this.adapter.notifyDataSetChanged();
		return false;
    }

    @Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public void setTitle(int selectedCount) {
		// Example: a count of 3 gives the white-list title followed by "(3)"; zero shows the bare
		// title.
		if (selectedCount > 0) {
			setTitle(getString(R.string.white_list) + "(" + selectedCount + ")");
			return;
		}
		setTitle(getString(R.string.white_list));
	}

	/**
	 * Lists launchable apps one by one on a background thread. Each AppProcessInfo is added to appList on
	 * the UI thread through onProgressUpdate.
	 */
	private class AppLoadTask extends ParallelAsyncTask<Void, AppProcessInfo, Void> {
		/**
		 * Created once per task and reused if onPreExecute runs again.
		 */
		private ProgressDialog progressDialog;

		/**
		 * An exception ends the loop, but apps already published stay in the list.
		 */
		protected Void loadInstalledApps(Void... args) {
			try {
                PackageManager pm = WhiteListActivity.this.packageManager;
				for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
					if (packageInfo.applicationInfo.uid >= android.os.Process.FIRST_APPLICATION_UID) {
						Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
						if (intent != null) {
							AppProcessInfo app = new AppProcessInfo();
                            app.label = packageInfo.applicationInfo.loadLabel(WhiteListActivity.this.packageManager).toString();
							app.packageName = packageInfo.packageName;
							app.versionName = packageInfo.versionName;
							app.versionCode = packageInfo.versionCode;
							Logger.logDebug("App", "uid=" + packageInfo.applicationInfo.uid + " " + app.label);
							app.sourceDir = packageInfo.applicationInfo.publicSourceDir;
							// FLAG_SYSTEM marks the entry as a system app, which is drawn in a
							// different colour.
							if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
								app.running = true;
							}
                            // Size is the APK file length; the date is the install time from
                            // GINGERBREAD on, otherwise the APK's last-modified time.
                            app.apkSize = new File(app.sourceDir).length();
                            app.sizeText = PackageUtils.formatSize(app.apkSize);
							long date = new File(app.sourceDir).lastModified();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
								date = packageInfo.firstInstallTime;
							}
                            app.lastModified = date;
							app.installTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(app.lastModified));
                            // The checked state reflects the white list at load time. Later edits
                            // live only in AppProcessInfo until saveWhiteList runs.
                            app.checked = WhiteListActivity.whiteList.contains(app.packageName);
                            publishProgress(new AppProcessInfo[]{app});
                        }
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Skips UI work unless the activity's running flag is set; sorting runs once, after all
		 * apps are in.
		 */
		protected void onLoadFinished(Void result) {
			super.onPostExecute(result);
			if (WhiteListActivity.this.running) {
				try {
					if (this.progressDialog != null && this.progressDialog.isShowing()) {
						this.progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				WhiteListActivity.this.sortApps();
                WhiteListActivity.this.adapter.notifyDataSetChanged();
            }
		}

		protected void onAppLoaded(AppProcessInfo... args) {
			// Items arrive in install order and stay unsorted until onLoadFinished.
			if (WhiteListActivity.this.running) {
				WhiteListActivity.this.appList.add(args[0]);
                WhiteListActivity.this.adapter.notifyDataSetChanged();
            }
		}

		@Override
		protected Void doInBackground(Void... args) {
			return loadInstalledApps(args);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing happens on the UI thread before the background loop starts publishing.
			WhiteListActivity.this.appList.clear();
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(WhiteListActivity.this);
                this.progressDialog.setMessage(WhiteListActivity.this.context.getString(R.string.waiting));
				// Not cancelable, so the user waits until the load finishes.
				this.progressDialog.setCancelable(false);
            }
            this.progressDialog.show();
        }

		@Override
		protected void onProgressUpdate(AppProcessInfo... values) {
			onAppLoaded(values);
		}
	}

	/**
	 * allApps is the activity's own appList; visibleApps is either that list or a filtered copy
	 * rebuilt on each notifyDataSetChanged.
	 */
	public class AppListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<AppProcessInfo> allApps;
        private List<AppProcessInfo> visibleApps;

        public AppListAdapter(Context context, List<AppProcessInfo> list) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.allApps = list;
            this.visibleApps = list;
        }

        /**
         * Case-insensitive substring match on the label; example: "map" matches "Maps". An empty
         * or null query returns the full list.
         */
        private List<AppProcessInfo> filterApps() {
            if (TextUtils.isEmpty(WhiteListActivity.this.queryText)) {
                return this.allApps;
            }
            List<AppProcessInfo> filteredList = new ArrayList<>();
            for (AppProcessInfo app : this.allApps) {
                if (app.label.toUpperCase().contains(WhiteListActivity.this.queryText.toUpperCase())) {
                    filteredList.add(app);
                }
            }
            return filteredList;
        }


        public int getCount() {
			return this.visibleApps.size();
		}

		public Object getItem(int position) {
			return this.visibleApps.get(position);
        }

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The tag is a position in visibleApps, so the tick lands on the AppProcessInfo actually shown,
		 * even while a filter is active.
		 */
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changing the item here also changes appList, since a filtered list holds the
				// same objects.
				int position = (Integer) buttonView.getTag();
				AppListAdapter.this.visibleApps.get(position).checked = isChecked;
				WhiteListActivity.this.setTitle(WhiteListActivity.this.countChecked());
			}
		};

		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.run_app_list_item, null);
				holder = new AppViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.title = (TextView) convertView.findViewById(R.id.app_title);
				holder.subtitle = (TextView) convertView.findViewById(R.id.app_memory);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}
			// Recycled views get new content, so every field below is rewritten for this position.
			convertView.setId(position);
			if (this.visibleApps.get(position).icon != null) {
				holder.icon.setImageDrawable(this.visibleApps.get(position).icon);
			} else {
				// A placeholder shows until IconLoadTask supplies the icon.
				holder.icon.setImageResource(R.drawable.app);
				new IconLoadTask().executeParallel(new AppProcessInfo[]{this.visibleApps.get(position)});
            }
            if (this.visibleApps.get(position).label != null) {
                holder.title.setText(this.visibleApps.get(position).label);
            }
            // running is set for system apps in AppLoadTask, so they get a different title colour.
            if (this.visibleApps.get(position).running) {
				holder.title.setTextColor(this.context.getResources().getColor(R.color.progress));
			} else {
				holder.title.setTextColor(this.context.getResources().getColor(R.color.gray_text));
			}
			if (this.visibleApps.get(position).sizeText != null) {
				holder.subtitle.setText(this.context.getString(R.string.app_size, this.visibleApps.get(position).sizeText));
			}
			// Tag and listener are set before setChecked, so the callback that setChecked may fire
			// writes this row's value back to this row's own app, not the one the recycled view
			// showed before.
			holder.checkBox.setTag(position);
			holder.checkBox.setOnCheckedChangeListener(this.checkedListener);
            holder.checkBox.setChecked(this.visibleApps.get(position).checked);
            return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Recomputing the filter before notifying makes every refresh, including new items,
			// follow the current query.
			this.visibleApps = filterApps();
			super.notifyDataSetChanged();
		}

	}
}

/*
 * Turns the installed-apps list into an action menu: a tap or long press on a row opens a context
 * menu whose choice launches, uninstalls, opens settings for, disables or enables that app.
 * appList is the shared model; the package broadcast receiver, the context-menu handlers and the
 * root-shell actions all edit it and then refresh adapter. Icons are filled in by IconLoadTask on
 * a background thread, and the running flag stops a late task from touching the adapter once the
 * activity is destroyed. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.lanlera.supersaver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AppListActivity extends NativeAdActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Application context, not the activity, so toasts and inflation here do not hold on to the
     * activity.
     */
    protected Context context;
    protected PackageManager packageManager;
    protected ListView listView;
    /**
     * Set true in onCreate and false in onDestroy; IconLoadTask checks it before refreshing the
     * list.
     */
    protected boolean running = false;
    /**
     * Rows shown by the list. The receiver and the disable/enable handlers remove entries from it,
     * and the uninstall dialog reads an icon from it by list position.
     */
    protected List<PackageUtils.AppProcessInfo> appList = new ArrayList<PackageUtils.AppProcessInfo>();

    /**
     * Builds the per-row menu, with the app's icon (or the default drawable when none is loaded
     * yet) and label as a custom header. The item ids added here are the cases switched on in
     * onContextItemSelected: 4 details, 3 uninstall, 2 launch, and 6 disable, which is offered
     * only on rooted devices because it runs through the root shell.
     */
    protected final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            View titleView = LayoutInflater.from(context).inflate(R.layout.install_menu_title, null, false);
            ImageView icon = (ImageView) titleView.findViewById(R.id.icon);
            PackageUtils.AppProcessInfo appInfo = (PackageUtils.AppProcessInfo)listView.getItemAtPosition(info.position);
            if (appInfo.icon != null) icon.setImageDrawable(appInfo.icon);
            else {
                icon.setImageResource(R.drawable.app);
            }
            TextView name = (TextView) titleView.findViewById(R.id.name);
            if (appInfo.label != null) name.setText(appInfo.label);
            contextMenu.setHeaderView(titleView);
            contextMenu.add(Menu.NONE, 4, 0, R.string.details);
            contextMenu.add(Menu.NONE, 3, 0, R.string.uninstall);
            contextMenu.add(Menu.NONE, 2, 0, R.string.launch);
            if (DeviceUtils.isRooted()) {
                contextMenu.add(Menu.NONE, 6, 0, R.string.disable);
            }
        }
    };

    /**
     * Backs listView; must be notified after each change to appList or icon. It is set to null in
     * onDestroy.
     */
    protected BaseAdapter adapter;

    private PackageChangeReceiver receiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        packageManager = context.getPackageManager();
        running = true;

        registerPackageReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps appList in step with installs and removals. Added packages and newly mounted external
     * apps trigger reloadApps; a removed package is deleted from appList by matching its name, and
     * the adapter is refreshed in every case.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                    || Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(intent.getAction())) {
                    reloadApps();
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                // The data URI has the form "package:<name>", so its scheme-specific part is the
                // bare package name, e.g. "package:com.example.app" gives "com.example.app".
                String pkgName = intent.getData().getSchemeSpecificPart();
                if (TextUtils.isEmpty(pkgName)) return;
                if (appList != null ) {
                    // Only the first entry with that package name is removed, then the loop stops.
                    for (int i = 0; i < appList.size(); i++) {
                        if (pkgName.equals(appList.get(i).packageName)) {
                            appList.remove(i);
                            break;
                        }
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Empty hook called on package added or external apps available; the reload itself has to come
     * from an override.
     */
    protected void reloadApps() {

    }

    /**
     * Uses two registrations because the first filter requires a "package" data scheme, and the
     * external-apps-available broadcast carries no package URI, so it can only match the second,
     * scheme-less filter.
     */
    private void registerPackageReceiver() {
        receiver = new PackageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        registerReceiver(receiver, filter);
    }

    /**
     * Unregisters the receiver so no broadcast reaches a dead activity, and clears running so a
     * pending IconLoadTask skips its refresh.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        running = false;
        adapter = null;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Turns a plain tap into the same context menu a long press opens, so both gestures lead
        // to onContextItemSelected.
        listView.showContextMenuForChild(view);
    }

    /**
     * Loads one app's icon off the main thread and then refreshes the list on the main thread.
     * Only params[0] is used, so each execution handles a single app.
     */
    protected class IconLoadTask extends ParallelAsyncTask<PackageUtils.AppProcessInfo, Void, Void> {

        private PackageUtils.AppProcessInfo app;

        protected Void loadIcon(PackageUtils.AppProcessInfo... params) {
            if (params != null) {
                app = params[0];
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageManager.getPackageInfo(app.packageName, 0);
                    // Writes the icon straight into the shared AppProcessInfo; the adapter sees it
                    // on its next redraw. A package that is gone by now is only logged and leaves
                    // icon null.
                    app.icon = packageInfo.applicationInfo.loadIcon(packageManager);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onIconLoaded(Void result) {
            super.onPostExecute(result);
            // Refreshes only if the activity is still alive and an icon was really loaded, so a
            // failed lookup causes no redraw.
            if (running && app!= null && app.icon != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(PackageUtils.AppProcessInfo... params) {
            return loadIcon(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onIconLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {

    }

    public void loadApps() {

    }

    /**
     * Caches a row's child views so the adapter need not look them up again on each bind.
     */
    public class AppViewHolder {

        ImageView icon;
        TextView title;
        TextView subtitle;
        CheckBox checkBox;
    }

    /**
     * This hook is called whenever an item in a context menu is selected. The
     * default implementation simply returns false to have the normal processing
     * happen (calling the item's Runnable or sending a message to its Handler
     * as appropriate). You can use this method for any items for which you
     * would like to do processing without those other facilities.
     * <p>
     * Use {@link MenuItem#getMenuInfo()} to get extra information set by the
     * View that added this menu item.
     * <p>
     * Derived classes should call through to the base class for it to perform
     * the default menu handling.
     * </p>
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     * @see #onCreateContextMenu
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches the ids added by contextMenuListener, plus 7 for enabling an app. The app is
        // taken from the list position the menu was opened on. Every id returns true, so the menu
        // is always treated as handled here.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int index = menuInfo.position;
        final PackageUtils.AppProcessInfo app= (PackageUtils.AppProcessInfo)listView.getItemAtPosition(index);

        switch (item.getItemId()) {
            case 2: //start activity
                Intent intent = packageManager.getLaunchIntentForPackage(app.packageName);
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 3:
                try {
                    final PackageInfo packageInfo = packageManager.getPackageInfo(app.packageName, 0);
                    // System apps cannot go through the normal uninstall screen, so on rooted
                    // devices they take a confirm dialog followed by the root-shell removal in
                    // PackageUtils.uninstallPackage; non-system apps, or any app on an unrooted
                    // device, use the system uninstall screen.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        if (DeviceUtils.isRooted()) {
                            final String packageName = app.packageName;
                            final String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.tips);
                            // Reads the icon from appList by the same position, which assumes list
                            // positions match appList indexes one for one.
                            if (appList.get(menuInfo.position).icon != null) {
                                builder.setIcon(appList.get(menuInfo.position).icon);
                            } else {
                                builder.setIcon(R.drawable.app);
                            }
                            String message = getString(R.string.uninstall_system_remind, label);
                            builder.setMessage(message);
                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A result of 0 means the remount and file removal commands
                                    // succeeded; only then is the success toast shown. The list
                                    // itself is updated later by the PACKAGE_REMOVED broadcast.
                                    if (PackageUtils.uninstallPackage(packageInfo.applicationInfo.sourceDir, packageName) == 0) {
                                        Toast.makeText(context, context.getString(R.string.app_uninstalled, label), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            builder.create().show();
                        } else {
                            startUninstallIntent(app.packageName);
                        }
                    } else {
                        startUninstallIntent(app.packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                PackageUtils.openAppSettings(AppListActivity.this, app.packageName);
                break;
            case 6: {//Disable app
                showDisableDialog(app);
            }
                break;
            case 7://Enable app
                // Runs synchronously in the root shell session; on exit code 0 the app leaves the
                // list, otherwise nothing changes and no message is shown.
                int res = RootShell.getInstance().runInSession("pm enable " + app.packageName);
                if (res == 0) {
                    Toast.makeText(context, getString(R.string.enable_toast, app.label), Toast.LENGTH_SHORT).show();
                    appList.remove(app);
                    adapter.notifyDataSetChanged();
                }
                break;
        }

        return true;
    }

    /**
     * Asks for confirmation before disabling through the root shell. On exit code 0 it toasts,
     * drops the app from appList and refreshes; a non-zero code leaves the list unchanged.
     */
    private void showDisableDialog(final PackageUtils.AppProcessInfo app) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_info);
        builder.setTitle(R.string.app_name);
        String message = getString(R.string.disable_remind, app.label);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int res = RootShell.getInstance().runInSession("pm disable " + app.packageName);
                if (res == 0) {
                    Toast.makeText(context, getString(R.string.disable_toast, app.label), Toast.LENGTH_SHORT).show();
                    appList.remove(app);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Opens the system uninstall screen for the package. Its outcome is not returned here; a
     * completed uninstall reaches this activity only through the PACKAGE_REMOVED broadcast.
     */
    private void startUninstallIntent(String pkgName) {
        Uri packageUri = Uri.parse("package:" + pkgName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        startActivity(uninstallIntent);
    }
}

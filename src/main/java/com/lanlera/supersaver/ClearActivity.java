/*
 * Lists personal data that can be erased and deletes whatever the user ticks. Data is shown in
 * four groups: browser history and clipboard, call log entries by direction, SMS by box, and
 * shortcuts to other apps' data screens. ClearTask builds each group on a background thread and
 * publishes it, so groups and the adapter change only on the UI thread; ClearAdapter draws the
 * rows and writes each checkbox back into its ClearItem. The erase button may first ask the system
 * to make this app the default SMS app, and onActivityResult resumes the erase. startErase deletes
 * on a worker thread, then restoreDefaultSms offers the SMS role back and the result panel
 * replaces the list.
 */
package com.lanlera.supersaver;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClearActivity extends NativeAdActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener {
    /**
     * Both createChromeItem and clearChromeHistory try the history URI first. If that call throws,
     * they fall back to the bookmarks URI filtered by bookmark=0.
     */
    public static final Uri CHROME_BOOKMARKS_URI = Uri.parse("content://com.android.chrome.browser/bookmarks");
    public static final Uri CHROME_HISTORY_URI = Uri.parse("content://com.android.chrome.browser/history");
    public static Uri BROWSER_BOOKMARKS_URI =  Uri.parse("content://browser/bookmarks");
    /**
     * Root of the SMS provider. loadSmsItems reads _id and type from it, and deleteSmsByIds
     * deletes rows from it by _id.
     */
    public static final Uri SMS_URI = Uri.parse("content://sms/");
    public static final Uri MMS_SMS_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
    /**
     * loadCallLogItems reads this provider and deleteCallLogs deletes from it.
     */
    private static Uri CALL_LOG_URI = CallLog.Calls.CONTENT_URI;
    public static final Uri BROWSER_URI = Uri.parse("content://com.android.browser");
    public static final Uri BROWSER_HISTORY_URI = Uri.withAppendedPath(BROWSER_URI, "history");
    public static final Uri BROWSER_SEARCHES_URI = Uri.withAppendedPath(BROWSER_URI, "searches");
    
    private ExpandableListView listView;
    private ClearAdapter adapter;
    /**
     * Application context, used for the content resolver, preferences and the package manager.
     * Dialogs are built with the activity instead, because they need a window.
     */
    private Context context;
    /**
     * Set in onCreate and cleared in onDestroy. ClearTask's UI callbacks check it, so they do not
     * touch the list or dialog after the screen is gone.
     */
    private boolean isActive = false;
    /**
     * Created on first use and shared by loading and erasing, so at most one wait dialog exists.
     */
    private ProgressDialog progressDialog;
    /**
     * One child list per group, in the order ClearTask publishes them. Index i must match
     * groupTitles[i], because getGroupView titles each group by position.
     */
    private List<List<ClearItem>> groups = new ArrayList<List<ClearItem>>();
    private int[] groupTitles = new int[]{R.string.history, R.string.calllog, R.string.sms_mms, R.string.more};
    /**
     * Holds the package that was default SMS app before this app took over, and whether the
     * explanatory dialog is shown before the system prompt.
     */
    private AppPrefs smsSettings;
    private Set<String> pendingKeys = new HashSet<String>();
    private Set<String> seenKeys = new HashSet<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_main);
        context = getApplicationContext();
        smsSettings = AppPrefs.getInstance(context);
        // Set before the task starts, so that addGroup and finishLoading accept its results.
        isActive = true;
        TextView textBackup = (TextView) findViewById(R.id.tvBackup);
        textBackup.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.eraser), null, null, null);
        textBackup.setText(R.string.eraser);
        findViewById(R.id.llBtn).setOnClickListener(this);
        listView = (ExpandableListView)findViewById(R.id.listview);
        // Hides the expand arrow. Every group is expanded by finishLoading once loading ends.
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(this);
        adapter = new ClearAdapter(context);
        listView.setAdapter(adapter);
        // Returns at once. The list stays empty until the first group is published.
        new ClearTask().executeParallel(new Void[0]);
    }
    
    /**
     * Runs when an unticked SMS row is being ticked. Only the positive button sets checked and
     * redraws; cancel leaves the item unticked.
     */
    private void showNoRecommendDialog(final ClearItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ClearActivity.this);  
        builder.setTitle(R.string.no_recommend);
        builder.setMessage(R.string.no_recommend_text);
        builder.setPositiveButton(R.string.no_recommend_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                item.checked = true;
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
    
    private void deleteSmsByIds(List<Long> ids) {
        Logger.logInfo("Clear", "start deleteSmsById size=" + ids.size());
        // List.toString gives "[3, 7, 9]". Stripping the brackets leaves "3, 7, 9", which becomes
        // the selection _id IN (3, 7, 9), so one delete call removes every selected message.
        String idStrings = ids.toString().replaceAll("\\[|\\]", "");
        Logger.logInfo("Clear", "idStrings= " + idStrings);
        // Runs on the erase worker thread. The row count n is only logged.
        int n = context.getContentResolver().delete(SMS_URI, "_id IN (" + idStrings +")", null);
        Logger.logInfo("Clear", "end deleteSmsByThreadId res =" + n);
        // Emptying ids means a second erase in the same session finds nothing to delete for this
        // item, and hasSelectedSmsItems no longer counts it.
        ids.clear();
    }
    
    private void setSmsComponentsEnabled(boolean enabled) {
        // The same state goes to all four components, so they are always enabled or disabled
        // together.
        int state = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();

        // Component names are built from this app's own package, for example
        // com.lanlera.supersaver.SmsReceiver. DONT_KILL_APP keeps the running process alive while
        // its own components change.
        pm.setComponentEnabledSetting(
                new ComponentName(pkg, pkg + ".SmsReceiver"),
                state,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(
                new ComponentName(pkg, pkg + ".MmsReceiver"),
                state,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(
                new ComponentName(pkg, pkg + ".ComposeSmsActivity"),
                state,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(
                new ComponentName(pkg, pkg + ".HeadlessSmsSendService"),
                state,
                PackageManager.DONT_KILL_APP);
    }
    
    /**
     * From API 19 only the default SMS app can delete from the SMS provider, so this makes the app
     * the default before an erase. The four SMS components are enabled first because the system
     * offers an app as default SMS app only when it has them. The previous default is stored so
     * restoreDefaultSms can hand it back. Returns true only when a system prompt or dialog was
     * started, so the caller must wait for onActivityResult with that request code.
     */
    private boolean requestDefaultSmsApp(int requestCode) {
        boolean res = false;
        // Below API 19 nothing is requested and false is returned, so onClick erases at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setSmsComponentsEnabled(true);
            String pkg = Telephony.Sms.getDefaultSmsPackage(context);
            // getDefaultSmsPackage can return null when no default is set. In that case the stored
            // package is null too.
            if (pkg == null || !pkg.equals(context.getPackageName())) {
                smsSettings.setDefaultSmsApp(pkg);
                // The reminder flag picks the path: when it is set, the explanatory dialog comes
                // first; otherwise the system prompt starts straight away.
                if (!smsSettings.isShowDefaultSmsRemind()) {
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
                    startActivityForResult(intent, requestCode);
                } else {
                    showSetDefaultSmsDialog(requestCode);
                }
                // True even though the user may still decline. onActivityResult checks the real
                // default package before erasing.
                res = true;
            }
        }
        return res;
    }
    
    /**
     * Asks for the same change as requestDefaultSmsApp, but behind an explanatory dialog.
     * Cancelling it starts nothing, so no result arrives and no erase runs until the button is
     * pressed again.
     */
    private void showSetDefaultSmsDialog(final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(R.string.app_name);
        View layout = LayoutInflater.from(this).inflate(R.layout.no_remind_dlg, null, false);
        TextView textview = (TextView) layout.findViewById(R.id.text);
        textview.setText(R.string.default_sms_app);
        CheckBox cb = (CheckBox)layout.findViewById(R.id.checkBox);
        cb.setText(R.string.no_prompts);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The checkbox means "don't prompt", so its value is stored inverted. Ticking it
                // makes the next request skip this dialog and go straight to the system prompt.
                smsSettings.setShowDefaultSmsRemind(!isChecked);
            }
        });
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
                startActivityForResult(intent, requestCode);
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    
    /**
     * Same bracket-stripping IN-list approach as deleteSmsByIds, applied to the call log for one
     * ticked call item. Its ids are emptied afterwards.
     */
    private void deleteCallLogs(List<Long> ids) {
        Logger.logInfo("Clear", "start deleteCallLogs size=" + ids.size());
        String idStrings = ids.toString().replaceAll("\\[|\\]", "");
        Logger.logInfo("Clear", "idStrings= " + idStrings);
        int n = context.getContentResolver().delete(CALL_LOG_URI, "_id IN (" + idStrings +")", null);
        Logger.logInfo("Clear", "end deleteCallLogs res =" + n);
        ids.clear();
    }
    
    /**
     * Offers the SMS role back to the package stored by requestDefaultSmsApp. The prompt starts
     * only when this app holds the role and the stored package is a different, non-empty one.
     * Returns true only when a system prompt was started.
     */
    private boolean restoreDefaultSms(int requestCode) {
        boolean res = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String currPkg = Telephony.Sms.getDefaultSmsPackage(context);
            String origPkg = smsSettings.getDefaultSmsApp();
            if (!TextUtils.isEmpty(origPkg) && !TextUtils.isEmpty(currPkg)) {
                // Example: stored package empty, because no default existed before. No prompt
                // starts, the components are disabled below, and the role stays with this app.
                if (currPkg.equals(context.getPackageName()) && !currPkg.equals(origPkg)) {
                    // Disabled before the prompt, so once the role is handed back this app no
                    // longer qualifies as an SMS app.
                    setSmsComponentsEnabled(false);
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, origPkg);
                    startActivityForResult(intent, requestCode);
                    res = true;
                }
            }
        }
        // When no prompt was started, the components are still turned off, so a finished erase
        // never leaves them enabled.
        if (!res) {
            setSmsComponentsEnabled(false);
        }
        return res;
    }
    
    /**
     * Builds the row for the browser package looked up by name, with type 1 and ticked by default.
     * Returns null on API 23 and later, or when the package is not installed; loadBrowserItems
     * then leaves the row out.
     */
    private ClearItem createChromeItem() {
        ClearItem item = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           return item; 
        }
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo("com.android.chrome", 0);
            item = new ClearItem();
            item.type = 1;
            item.checked = true;
            item.title = ai.loadLabel(pm).toString();
            item.icon = ai.loadIcon(pm);
            Cursor cur = null;
            try {
                // The count comes from the history URI, or from the bookmarks fallback if that
                // query throws. If both fail, cur stays null and the count stays 0.
                cur = getContentResolver().query(CHROME_HISTORY_URI, new String[] { "_id" }, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    cur = getContentResolver().query(CHROME_BOOKMARKS_URI, new String[] { "_id" }, "bookmark=0", null, null);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            if (cur != null) {
                item.count = cur.getCount();
                cur.close();
            }        
            // The subtitle shows the counted rows, for example 12 records. Zero is shown when
            // neither query returned a cursor.
            item.subtitle = getString(R.string.history_records, item.count);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }
    
    /**
     * Type 5 row. It has no checkbox and is never erased here; onChildClick opens that package's
     * settings screen instead. Returns null when the package is absent.
     */
    private ClearItem createGooglePlayItem() {
        ClearItem item = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo("com.android.vending", 0);
            item = new ClearItem();
            item.type = 5;
            item.checked = true;
            item.title = ai.loadLabel(pm).toString();
            item.icon = ai.loadIcon(pm);
            item.subtitle = getString(R.string.history_google_play);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Type 6 row, a shortcut like type 5. A click opens the package's manage-space activity. It
     * reuses the same subtitle string as the type 5 row.
     */
    private ClearItem createGmsItem() {
        ClearItem item = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo("com.google.android.gms", 0);
            item = new ClearItem();
            item.type = 6;
            item.checked = true;
            item.title = ai.loadLabel(pm).toString();
            item.icon = ai.loadIcon(pm);
            item.subtitle = getString(R.string.history_google_play);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }
    
    /**
     * Type 7 row, again only a shortcut. With no subtitle, getChildView hides the second text
     * line.
     */
    private ClearItem createDownloadsItem() {
        ClearItem item = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo("com.android.providers.downloads.ui", 0);
            item = new ClearItem();
            item.type = 7;
            item.checked = true;
            item.title = ai.loadLabel(pm).toString();
            item.icon = ai.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }
    
    /**
     * Always created, so the browser group is never empty. It has no Drawable, so getChildView
     * falls back to iconRes.
     */
    private ClearItem createClipboardItem() {
        ClearItem item = new ClearItem();
        item.type = 4;
        item.checked = true;
        item.title = getString(R.string.clipboard);
        item.iconRes = R.drawable.clipboard;
        item.subtitle = null;
        return item;
    }
    
    @Override
    public void onBackPressed() {
        // If restoring the SMS role starts a prompt, this back press is consumed. The activity
        // then finishes in onActivityResult only when the user confirms with RESULT_OK.
        if (!restoreDefaultSms(6)) {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored for the erase request; the actual default package is rechecked. If
        // the user declined, nothing is erased and the list stays as it is.
        if (requestCode == 4) {
            String selfPkg = getPackageName();
            String defaultPkg = Telephony.Sms.getDefaultSmsPackage(context);
            if (selfPkg.equals(defaultPkg)) {
                startErase();
            }
        } else if (resultCode == RESULT_OK && requestCode == 6) {
            finish();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // Types 5 to 7 open other apps' screens by explicit component. An unticked SMS row goes
        // through the confirmation dialog. Any other row toggles its tick. Returning true marks
        // the click as handled.
        ClearItem item = groups.get(groupPosition).get(childPosition);
        if (item.type == 5) {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.android.vending", "com.google.android.finsky.activities.SettingsActivity");
            intent.setComponent(cn);
            startActivity(intent);
        } else if (item.type == 6){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName cn = new ComponentName("com.google.android.gms", "com.google.android.gms.app.settings.ManageSpaceActivity");
            intent.setComponent(cn);
            startActivity(intent);
        } else if (item.type == 7) {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
            intent.setComponent(cn);
            startActivity(intent);
        } else if (item.type == 2 && !item.checked) {
            showNoRecommendDialog(item);
        } else {
            item.checked = !item.checked;
        }
        adapter.notifyDataSetChanged();
        return true;
    }
   
    /**
     * type selects both the click behaviour and the erase branch: 0 built-in browser, 1 the other
     * browser, 2 SMS, 3 call log, 4 clipboard, and 5 to 7 app shortcuts. ids is used only by types
     * 2 and 3. icon takes precedence over iconRes when drawn.
     */
    public class ClearItem {
        public int type;
        public boolean checked;
        public String title;
        public String subtitle;
        public int count;
        public int iconRes;
        public Drawable icon;
        public List<Long> ids = new ArrayList<Long>();
    }
    
    public class ClearAdapter extends BaseExpandableListAdapter {
        /**
         * Reads the row's ClearItem from the checkbox tag set in getChildView. Ticking an unticked
         * SMS item is undone at once and routed through the confirmation dialog. That undo fires
         * this listener again with false, which writes back the false the item already has.
         */
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ClearItem item = (ClearItem) buttonView.getTag();
                if (item.type == 2){
                    if (isChecked && !item.checked) {
                        buttonView.setChecked(false);
                        showNoRecommendDialog(item);
                        return;
                    }
                }
                item.checked = isChecked;
            }
        };
        private LayoutInflater inflater;
        private Context context;
        public ClearAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is the item's type code, so rows in one group can share it; the four SMS rows
            // all report 2. hasStableIds returns false.
            ClearItem item = groups.get(groupPosition).get(childPosition);
            return item.type;
        }
        
        /**
         * Caches a row's four views in the row's tag, so recycled rows skip the findViewById
         * lookups.
         */
        public class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView memoryView;
            CheckBox checkBox;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.run_app_list_item, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.app_title);
                holder.memoryView = (TextView) convertView.findViewById(R.id.app_memory);
                holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            List<ClearItem> items = groups.get(groupPosition);
            ClearItem item = items.get(childPosition);
            // The tag is set before setChecked. On a recycled row that still carries
            // checkListener, the change callback then sees this row's item and only writes back
            // the value it already holds.
            holder.checkBox.setTag(item);
            holder.titleView.setText(item.title);
            if (item.subtitle != null) {
                holder.memoryView.setVisibility(View.VISIBLE);
                holder.memoryView.setText(item.subtitle);
            } else {
                holder.memoryView.setVisibility(View.GONE);
            }
            if (item.icon == null) {
                holder.iconView.setImageResource(item.iconRes);
            } else {
                holder.iconView.setImageDrawable(item.icon);
            }
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(item.checked);
            // Shortcut rows act on click only, so their checkbox is hidden after its state is set.
            if (item.type == 5 || item.type == 6 || item.type == 7) {
                holder.checkBox.setVisibility(View.GONE);
            }
            holder.checkBox.setOnCheckedChangeListener(checkListener);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.group_list_item, null);
            }
            TextView textView = (TextView)view.findViewById(R.id.text);
            // The title comes from groupTitles by position, which relies on ClearTask publishing
            // the groups in the matching order.
            textView.setText(getString(groupTitles[groupPosition]));
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llBtn) {
            // The wait happens only when a ticked SMS row has ids and a prompt was actually
            // started. Below API 19, or when this app is already the default, the erase starts
            // directly.
            if (hasSelectedSmsItems() && requestDefaultSmsApp(4)) {
                // wait for result
            } else {
                startErase();
            }
        }
    }
    
    /**
     * True only for a ticked type 2 item with at least one id. A ticked but empty SMS row does not
     * trigger the default-app request.
     */
    private boolean hasSelectedSmsItems() {
        for (int i = 0; i < groups.size(); i++) {
            List<ClearItem> children = groups.get(i);
            for (ClearItem item : children) {
                if (item.checked && item.type == 2 && item.ids.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void startErase() {
        showProgressDialog();
        // Deletes on a worker thread, walking every group in order. Types 5 to 7 have no branch
        // here, because they are only shortcuts.
        new Thread() {
            public void run() {
                for (int i = 0; i < groups.size(); i++) {
                    List<ClearItem> children = groups.get(i);
                    for (ClearItem item : children) {
                        if (item.checked) {
                            if (item.type == 1) { // chrome
                                clearChromeHistory();
                            } else if (item.type == 0) { // builtin browser
                                clearBrowserHistory();
                                clearBrowserSearches();
                            } else if (item.type == 2) { // clear sms
                                deleteSmsByIds(item.ids);
                            } else if (item.type == 3) { // clear call logs
                                deleteCallLogs(item.ids);
                            } else if (item.type == 4) { // clipboard
                                // Clearing the clipboard is posted to the UI thread rather than
                                // run on this worker.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearClipboard();
                                    }
                                });
                            }
                        }
                    }
                }
                try {
                    // Keeps the wait dialog up for at least 1.5 seconds after the deletions
                    // finish.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Uses request 7, which onActivityResult ignores, so the result panel
                        // stays whatever the user picks.
                        restoreDefaultSms(7);
                        showResult();
                    }
                });
            };
        }.start();
    }
    
    /**
     * Replaces the list and the button with the done panel and shows the inherited native ad in
     * its container.
     */
    private void showResult() {
        listView.setVisibility(View.GONE);
        LinearLayout llResult = (LinearLayout) findViewById(R.id.llResult);
        findViewById(R.id.llBtn).setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
        TextView tvCenter = (TextView) findViewById(R.id.tvCenter);
        tvCenter.setText(R.string.erase_done);
        LinearLayout ll = (LinearLayout) findViewById(R.id.adContainer);
        showNativeAd(ll);
    }

    /**
     * Built-in browser row, type 0 and ticked by default. Returns null on API 23 and later. The
     * count follows the same history-then-bookmarks fallback as createChromeItem and is 0 if both
     * queries throw.
     */
    public ClearItem createBrowserItem() {
        ClearItem item = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return item; 
        }
        item = new ClearItem();
        item.type = 0;
        item.checked = true;
        item.title = getString(R.string.history_browser);
        item.iconRes = R.drawable.browser;
        // Columns to store in the cursor
        String[] proj = new String[] { "_id" };
        Cursor cur = null;
        Uri uri = Uri.parse("content://browser/history");
        try {
            cur = getContentResolver().query(uri, proj, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                cur = getContentResolver().query(BROWSER_BOOKMARKS_URI, proj, "bookmark=0", null, null);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (cur != null) {
            item.count = cur.getCount();
            cur.close();
        }        
        item.subtitle = getString(R.string.history_records, item.count);
        return item;
    }

    public void clearBrowserHistory() {
        ContentResolver resolver = getContentResolver();
        Cursor c = null;
        try {
            // Queries first and deletes only when at least one history row exists. The cursor is
            // closed in finally whichever path is taken.
            c = resolver.query(BROWSER_HISTORY_URI, new String[] {
                                "url" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                resolver.delete(BROWSER_HISTORY_URI, null, null);
            }
        } catch (IllegalStateException e) {
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Deletes every row from the history URI. If that throws, it deletes the rows matching
     * bookmark=0 from the bookmarks URI instead.
     */
    public void clearChromeHistory() {
        try {
            getContentResolver().delete(CHROME_HISTORY_URI, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                getContentResolver().delete(CHROME_BOOKMARKS_URI, "bookmark=0", null);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Failures are only printed, so a provider that rejects the delete does not stop the other
     * items.
     */
    public void clearBrowserSearches() {
        try {
            getContentResolver().delete(BROWSER_SEARCHES_URI, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearClipboard() {
        // Below API 11 only the text ClipboardManager exists, and it is cleared with
        // setText(null). Newer versions replace the primary clip with an empty plain-text clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cm.setText(null);
        } else {
            android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", "");
            cm.setPrimaryClip(clip);
        }
    }
    
    private void showProgressDialog (){
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(context.getString(R.string.waiting));
            // Not cancelable, so the user cannot dismiss the wait while loading or erasing is in
            // progress.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
    
    private void dismissProgressDialog (){
        // Does nothing if the dialog was never created or is already hidden. Any exception from
        // dismiss is caught and printed.
        try {
            if(null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Order here sets row order. The first two rows may be missing on API 23 and later or when a
     * package is absent; the clipboard row is always last.
     */
    private List<ClearItem> loadBrowserItems() {
        List<ClearItem> items = new ArrayList<ClearItem>(); 
        ClearItem item = createBrowserItem();
        if (item != null) {
            items.add(item);
        }
        item = createChromeItem();
        if (item != null) {
            items.add(item);
        }
        item = createClipboardItem();
        if (item != null) {
            items.add(item);
        }
        return items;
    }
    
    private List<ClearItem> loadCallLogItems() {
        List<ClearItem> items = new ArrayList<ClearItem>(); 
        // Three unticked rows, all type 3: missed, incoming and outgoing. One query fills all
        // three id lists.
        ClearItem missedItem = new ClearItem();
        missedItem.type = 3;
        missedItem.checked = false;
        missedItem.iconRes = R.drawable.ic_missed_call;
        
        ClearItem incomingItem = new ClearItem();
        incomingItem.type = 3;
        incomingItem.checked = false;
        incomingItem.iconRes = R.drawable.ic_incoming_call;
        
        ClearItem outgoingItem = new ClearItem();
        outgoingItem.type = 3;
        outgoingItem.checked = false;
        outgoingItem.iconRes = R.drawable.ic_outgoing_call;
        items.add(missedItem);
        items.add(incomingItem);
        items.add(outgoingItem);
        
        String[] projection = new String[]{"_id", "type"};
        Cursor c = context.getContentResolver().query(CALL_LOG_URI, projection, null, null, null);
        Logger.logError("Clear", "calllos = " + (c != null ? c.getCount() : 0));
        missedItem.ids = new ArrayList<Long>();
        if (c != null) {
            // Rows are sorted by call type; rows of any other type are not counted. Example: (5,
            // missed), (6, incoming), (8, missed) give missed ids [5, 8] and the subtitle count 2.
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                final int type = c.getInt(1);
                if (type == CallLog.Calls.MISSED_TYPE) {
                    missedItem.ids.add(id);
                } else if (type == CallLog.Calls.INCOMING_TYPE) {
                    incomingItem.ids.add(id);
                } else if (type == CallLog.Calls.OUTGOING_TYPE) {
                    outgoingItem.ids.add(id);
                }
            }
            c.close();
        }
        Logger.logInfo("Clear", "end initStrangerCalllog");
        missedItem.subtitle = getString(R.string.missed_call, missedItem.ids.size());
        incomingItem.subtitle = getString(R.string.incoming_call, incomingItem.ids.size());
        outgoingItem.subtitle = getString(R.string.outgoing_call, outgoingItem.ids.size());
        return items;
    }
    
    private List<ClearItem> loadSmsItems() {
        List<ClearItem> items = new ArrayList<ClearItem>(); 
        // Four unticked type 2 rows: sent, inbox, draft and failed. Each starts with an empty id
        // list.
        ClearItem sentItem = new ClearItem();
        sentItem.type = 2;
        sentItem.checked = false;
        sentItem.iconRes = R.drawable.smssend;
        sentItem.ids = new ArrayList<Long>();
        ClearItem receivedItem = new ClearItem();
        receivedItem.type = 2;
        receivedItem.checked = false;
        receivedItem.iconRes = R.drawable.smsreceived;
        receivedItem.ids = new ArrayList<Long>();
        ClearItem draftItem = new ClearItem();
        draftItem.type = 2;
        draftItem.checked = false;
        draftItem.iconRes = R.drawable.smsdraft;
        draftItem.ids = new ArrayList<Long>();
        ClearItem failedItem = new ClearItem();
        failedItem.type = 2;
        failedItem.checked = false;
        failedItem.iconRes = R.drawable.smsfail;
        failedItem.ids = new ArrayList<Long>();
        items.add(sentItem);
        items.add(receivedItem);
        items.add(draftItem);
        items.add(failedItem);
        Cursor c = context.getContentResolver().query(SMS_URI, new String[] { "_id", "type" },
                null, null, null);
        if (c != null) {
            // Each message id goes to the row matching its type column; other message types are
            // skipped. With a null cursor every subtitle shows 0.
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                final int type = c.getInt(1);
                if (type == Telephony.Sms.MESSAGE_TYPE_SENT) {
                    sentItem.ids.add(id);
                } else if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                    receivedItem.ids.add(id);
                }  else if (type == Telephony.Sms.MESSAGE_TYPE_DRAFT) {
                    draftItem.ids.add(id);
                } else if (type == Telephony.Sms.MESSAGE_TYPE_FAILED) {
                    failedItem.ids.add(id);
                }
            }
            c.close();
        }
        sentItem.subtitle = getString(R.string.sent_sms, sentItem.ids.size());
        receivedItem.subtitle = getString(R.string.received_sms, receivedItem.ids.size());
        draftItem.subtitle = getString(R.string.draft_sms, draftItem.ids.size());
        failedItem.subtitle = getString(R.string.failed_sms, failedItem.ids.size());
        Logger.logInfo("Clear", "end initStrangerSms");
        return items;
    }
    
    /**
     * The list may come back empty. The group is still published, so its title shows without
     * children.
     */
    private List<ClearItem> loadAppItems() {
        List<ClearItem> items = new ArrayList<ClearItem>(); 
        ClearItem item = createGooglePlayItem();
        if (item != null) {
            items.add(item);
        }
        item = createGmsItem();
        if (item != null) {
            items.add(item);
        }
        item = createDownloadsItem();
        if (item != null) {
            items.add(item);
        }
        return items;
    }

    /**
     * Loads the four groups off the UI thread. Each publishProgress hands one finished group to
     * the UI thread, which appends it.
     */
    private class ClearTask extends ParallelAsyncTask<Void, List<ClearItem>, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before loading, so a reload starts from no groups.
            groups.clear();
            showProgressDialog();            
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadInBackground(params);
        }

        protected Void loadInBackground(Void... params) {
            // Publishing order fixes group indexes: browser, call log, SMS, then apps, matching
            // groupTitles.
            publishProgress(loadBrowserItems());
            publishProgress(loadCallLogItems());
            publishProgress(loadSmsItems());
            publishProgress(loadAppItems());
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(List<ClearItem>... values) {
            addGroup(values);
        }

        @Override
        protected void onPostExecute(Void v) {
            finishLoading(v);
        }

        protected void finishLoading(Void v) {
            super.onPostExecute(v);
            if (isActive) {
                dismissProgressDialog();
                adapter.notifyDataSetChanged();
                // Runs only after every group is published, so each group is expanded once loading
                // is done.
                for (int i = adapter.getGroupCount() - 1; i >= 0; i--) {
                    listView.expandGroup(i);
                }
            }
        }
        
        /**
         * Each publishProgress call passes exactly one list, so only values[0] is appended.
         */
        protected void addGroup(List<ClearItem>... values) {
            if (isActive) {
                groups.add(values[0]);
                adapter.notifyDataSetChanged();
           }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, so later ClearTask callbacks skip their view updates.
        isActive = false;
    }
}

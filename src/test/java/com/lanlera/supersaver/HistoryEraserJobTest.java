package com.lanlera.supersaver;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HistoryEraserJobTest extends AppTestBase {
    private static final String MESSAGING = "com.android.messaging";
    private static final String[] SMS_COMPONENTS = {".SmsReceiver", ".MmsReceiver", ".ComposeSmsActivity", ".HeadlessSmsSendService"};

    /** A call-log or SMS provider over an in-memory table of (_id, type) rows. */
    public static class RowsProvider extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("t", projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("t", selection, args);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        List<Long> ids() {
            List<Long> ids = new ArrayList<>();
            try (Cursor c = db.query("t", new String[]{"_id"}, null, null, null, null, "_id")) {
                while (c.moveToNext()) {
                    ids.add(c.getLong(0));
                }
            }
            return ids;
        }
    }

    /** Registers a provider holding the given (id, type) pairs. */
    private static RowsProvider provider(String authority, int... idTypePairs) {
        RowsProvider provider = Robolectric.setupContentProvider(RowsProvider.class, authority);
        for (int i = 0; i < idTypePairs.length; i += 2) {
            ContentValues values = new ContentValues();
            values.put("_id", idTypePairs[i]);
            values.put("type", idTypePairs[i + 1]);
            provider.db.insert("t", null, values);
        }
        return provider;
    }

    private ClearActivity open() throws Exception {
        ClearActivity activity = Robolectric.buildActivity(ClearActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 4 && list.isGroupExpanded(0));
        return activity;
    }

    private static View childView(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.listview);
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** The rows of a group as shown: tick, title and subtitle. */
    private static List<String> rows(Activity activity, int group) {
        List<String> rows = new ArrayList<>();
        ExpandableListView list = activity.findViewById(R.id.listview);
        for (int child = 0; child < list.getExpandableListAdapter().getChildrenCount(group); child++) {
            View view = childView(activity, group, child);
            TextView subtitle = view.findViewById(R.id.app_memory);
            CheckBox tick = view.findViewById(R.id.checkBox);
            rows.add((tick.getVisibility() != View.VISIBLE ? "" : tick.isChecked() ? "[x] " : "[ ] ")
                    + ((TextView) view.findViewById(R.id.app_title)).getText()
                    + (subtitle.getVisibility() == View.VISIBLE ? "|" + subtitle.getText() : ""));
        }
        return rows;
    }

    private static void tap(Activity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.listview);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextForResult(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, started.intent.getAction());
        return started.intent;
    }

    private void setSmsComponents(int state) {
        for (String name : SMS_COMPONENTS) {
            app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, app.getPackageName() + name), state, 0);
        }
    }

    private void assertSmsComponentsDisabled() {
        for (String name : SMS_COMPONENTS) {
            assertEquals(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, app.getPackageName() + name)));
        }
    }

    /** Per-type counts, ticked call and SMS rows erased after taking the SMS role, clipboard cleared, role handed back. */
    @Test
    public void erasesTickedHistoryWithTheSmsRole() throws Exception {
        RowsProvider calls = provider("call_log", 1, 3, 2, 1, 3, 2, 4, 4);
        RowsProvider sms = provider("sms", 10, 2, 11, 1, 12, 1, 13, 3, 14, 5, 15, 4);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "secret"));
        ShadowSms.setDefaultSmsPackage(MESSAGING);
        ClearActivity activity = open();

        assertEquals(List.of("[x] Clipboard"), rows(activity, 0));
        assertEquals(List.of("[ ] |1 missed calls", "[ ] |1 incoming calls", "[ ] |1 outgoing calls"), rows(activity, 1));
        assertEquals(List.of("[ ] |1 sent messages", "[ ] |2 received messages", "[ ] |1 draft messages",
                "[ ] |1 failed messages"), rows(activity, 2));
        assertEquals(List.of(), rows(activity, 3));
        tap(activity, 1, 0);
        tap(activity, 2, 1);
        assertEquals(activity.getString(R.string.no_recommend_text),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[x] |2 received messages", rows(activity, 2).get(1));

        activity.findViewById(R.id.llBtn).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent request = nextForResult(activity, 4);
        assertEquals(app.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        TextView center = activity.findViewById(R.id.tvCenter);
        waitFor(() -> center.getText().length() > 0);

        assertEquals(activity.getString(R.string.erase_done), center.getText().toString());
        assertEquals(List.of(2L, 3L, 4L), calls.ids());
        assertEquals(List.of(10L, 13L, 14L, 15L), sms.ids());
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(MESSAGING, nextForResult(activity, 7).getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
    }

    /** Play Store, Play services and Downloads rows appear when installed and open their screens. */
    @Test
    public void appRowsOpenTheirScreens() throws Exception {
        installApp("com.android.vending", "Play Store", 10001, false, false);
        installApp("com.google.android.gms", "Play services", 10002, false, false);
        installApp("com.android.providers.downloads.ui", "Downloads", 10003, false, false);
        ClearActivity activity = open();

        assertEquals(List.of("Play Store|Search history", "Play services|Search history", "Downloads"), rows(activity, 3));
        String[] screens = {"com.android.vending/com.google.android.finsky.activities.SettingsActivity",
                "com.google.android.gms/.app.settings.ManageSpaceActivity",
                "com.android.providers.downloads.ui/.DownloadList"};
        for (int child = 0; child < screens.length; child++) {
            tap(activity, 3, child);
            assertEquals(screens[child], shadowOf(activity).getNextStartedActivity().getComponent().flattenToShortString());
        }
    }

    /** Cancel leaves an SMS row unticked; a declined role erases nothing; with every row ticked only the counted types go. */
    @Test
    public void eraseKeepsUncountedTypesAndNeedsTheRole() throws Exception {
        RowsProvider calls = provider("call_log", 1, 3, 2, 1, 3, 2, 4, 4, 5, 6);
        RowsProvider sms = provider("sms", 10, 2, 11, 1, 12, 3, 13, 5, 14, 4, 15, 6);
        ShadowSms.setDefaultSmsPackage(MESSAGING);
        AppPrefs.getInstance(app).setShowDefaultSmsRemind(false);
        ClearActivity activity = open();

        ((CheckBox) childView(activity, 2, 0).findViewById(R.id.checkBox)).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rows(activity, 2).get(0).startsWith("[ ]"));
        for (int child = 0; child < 3; child++) {
            tap(activity, 1, child);
        }
        for (int child = 0; child < 4; child++) {
            tap(activity, 2, child);
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        activity.findViewById(R.id.llBtn).performClick();
        shadowOf(activity).receiveResult(nextForResult(activity, 4), Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.llBtn).performClick();
        Intent request = nextForResult(activity, 4);
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        TextView center = activity.findViewById(R.id.tvCenter);
        waitFor(() -> center.getText().length() > 0);
        assertEquals(List.of(4L, 5L), calls.ids());
        assertEquals(List.of(14L, 15L), sms.ids());
    }

    /** Back hands the SMS role back only when the app holds it and the original is known; the SMS components end disabled either way. */
    @Test
    public void backRestoresTheSmsRoleOnlyWhenNeeded() throws Exception {
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppPrefs.getInstance(app).setDefaultSmsApp(MESSAGING);
        setSmsComponents(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        ClearActivity activity = open();
        activity.onBackPressed();
        Intent request = nextForResult(activity, 6);
        assertEquals(MESSAGING, request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        assertSmsComponentsDisabled();
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());

        String[][] noRequest = {{app.getPackageName(), ""}, {MESSAGING, MESSAGING}};
        for (String[] state : noRequest) {
            ShadowSms.setDefaultSmsPackage(state[0]);
            AppPrefs.getInstance(app).setDefaultSmsApp(state[1]);
            setSmsComponents(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            activity = open();
            activity.onBackPressed();
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            assertSmsComponentsDisabled();
            assertTrue(activity.isFinishing());
        }
    }

    /** ComposeSmsActivity disables the four SMS components and finishes. */
    @Test
    public void composeSmsActivityDisablesSmsComponentsAndFinishes() {
        setSmsComponents(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class).setup().get();
        assertSmsComponentsDisabled();
        assertTrue(activity.isFinishing());
    }
}

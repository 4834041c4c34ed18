package com.lanlera.supersaver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DisabledAppsJobTest extends AppTestBase {

    /** The scan runs behind a wait dialog that closes when it ends; each disabled package is listed once however often rows are drawn; its menu header shows the label. */
    @Test
    public void listsEachDisabledPackageOnce() throws Exception {
        PackageInfo old = installApp("com.example.old", "Old", 10001, true, true);
        old.applicationInfo.enabled = false;
        packages.installPackage(old);
        installApp("com.example.notes", "Notes", 10002, true, false);
        DisableAppActivity activity = Robolectric.buildActivity(DisableAppActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() == 1);
        for (int i = 0; i < 3; i++) {
            ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            settle(100);
        }
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Old", ((TextView) list.getChildAt(0).findViewById(R.id.app_title)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Old", ((TextView) menu.findViewById(R.id.name)).getText().toString());
        assertEquals(2, menu.getListView().getAdapter().getCount());
    }
}

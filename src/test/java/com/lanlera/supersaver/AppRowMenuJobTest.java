/*
 * Drives WhiteListActivity's row menu under Robolectric. Two launchable apps are installed, and
 * the test waits for the first dialog to close. It then uses choose to tap a row, check the menu's
 * title, tap one menu item by its text and take the intent that followed.
 */
package com.lanlera.supersaver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AppRowMenuJobTest extends AppTestBase {

    /** A row's menu shows the app's label and starts the details, uninstall and launch intents. */
    @Test
    public void rowMenuStartsDetailsUninstallAndLaunch() throws Exception {
        // Maps is a system app and Notes is not. The test expects Maps at row 1 and Notes at row
        // 2, which the label check in choose confirms.
        installApp("com.example.maps", "Maps", 10001, true, true);
        installApp("com.example.notes", "Notes", 10002, true, false);
        WhiteListActivity activity = Robolectric.buildActivity(WhiteListActivity.class).setup().get();
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());

        Intent details = choose(activity, 2, "Notes", R.string.details);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());
        Intent uninstall = choose(activity, 2, "Notes", R.string.uninstall);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
        assertEquals("com.example.notes.Main", choose(activity, 2, "Notes", R.string.launch).getComponent().getClassName());
        assertEquals("package:com.example.maps", choose(activity, 1, "Maps", R.string.uninstall).getDataString());
    }

    private Intent choose(WhiteListActivity activity, int position, String label, int item) {
        ListView list = activity.findViewById(R.id.listview);
        // getChildAt counts laid-out children, so these positions hold only while rows up to 2 are
        // laid out.
        list.performItemClick(list.getChildAt(position), position, position);
        // Idling the main looper lets the click's posted work run, so the menu dialog exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, ((TextView) menu.findViewById(R.id.name)).getText().toString());
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by displayed text against the string resource, so the test does
            // not rely on item order.
            if (items.getAdapter().getItem(i).toString().equals(activity.getString(item))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the intent the chosen item started, or null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }
}

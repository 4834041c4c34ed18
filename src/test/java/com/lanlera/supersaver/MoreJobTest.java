/*
 * Drives MoreActivity's rows by clicking them and reads the outcome from the activities, toasts
 * and dialogs that Robolectric records. The feedback row is clicked twice: first with nothing
 * resolving the mail intent, then after a mail activity is registered. The order of registration
 * and clicks therefore decides which branch runs.
 */
package com.lanlera.supersaver;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MoreJobTest extends AppTestBase {

    /** Settings opens, feedback toasts without a mail app and mails with one, about shows the version, the spinner hides on no fill. */
    @Test
    public void moreScreenRowsAndAdSpinner() throws Exception {
        // Makes an unresolvable intent fail as it would on a device, so the no-mail-client branch
        // is reached the real way.
        shadowOf(app).checkActivities(true);
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class).setup().get();
        View spinner = activity.findViewById(R.id.progressBar);
        // The spinner hides once the ad request ends with no fill. Waiting here keeps the row
        // clicks from racing the ad load.
        waitFor(() -> spinner.getVisibility() == View.GONE);

        activity.findViewById(R.id.llSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.llFeedback).performClick();
        // No mail client: nothing is started, and the toast carries the no_mail_client string.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_mail_client), ShadowToast.getTextOfLatestToast());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // The registration is keyed on the same SENDTO action and mailto URI the row sends, so the
        // second click resolves.
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")), mail);
        activity.findViewById(R.id.llFeedback).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.llAbout).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Super Saver version 1.1.18", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }
}

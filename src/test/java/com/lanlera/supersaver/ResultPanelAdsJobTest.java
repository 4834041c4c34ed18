/*
 * Opens each screen that ends on a result panel, plus More, and checks that with no ad fill the
 * panel text shows while the ad container stays empty. An installed app and the current boost and
 * cache-clear times are set before the screens open. RunningAppActivity and CacheListActivity
 * reach their panels on start, while ClearActivity first needs its scan to end and its button to
 * be tapped.
 */
package com.lanlera.supersaver;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class ResultPanelAdsJobTest extends AppTestBase {

    /** The result panels and More show without an ad when both ad networks report no fill. */
    @Test
    public void panelsAndMoreShowWithoutAds() throws Exception {
        installApp("com.facebook.katana", "Facebook", 10060, true, false);
        AppPrefs prefs = AppPrefs.getInstance(app);
        prefs.setLastBoostTime(System.currentTimeMillis());
        prefs.setLastClearCacheTime(System.currentTimeMillis());

        // The result extra makes the screen show its panel with exactly that text.
        Activity running = Robolectric.buildActivity(RunningAppActivity.class,
                new Intent(app, RunningAppActivity.class).putExtra("result", "2 apps killed")).setup().get();
        assertPanel(running, "2 apps killed");
        assertPanel(Robolectric.buildActivity(CacheListActivity.class).setup().get(), app.getString(R.string.no_need_boost));

        Activity clear = Robolectric.buildActivity(ClearActivity.class).setup().get();
        // The loading dialog closing marks the end of the scan, so the tap acts on the finished
        // state.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        clear.findViewById(R.id.llBtn).performClick();
        waitFor(() -> clear.findViewById(R.id.llResult).getVisibility() == View.VISIBLE);
        assertPanel(clear, app.getString(R.string.erase_done));

        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        waitFor(() -> more.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(0, ((ViewGroup) more.findViewById(R.id.adContainer)).getChildCount());
    }

    private void assertPanel(Activity activity, String text) throws Exception {
        // Lets queued main-thread work run first, so any ad view would already have been added.
        settle(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llResult).getVisibility());
        assertEquals(text, ((TextView) activity.findViewById(R.id.tvCenter)).getText().toString());
        // An empty container means no ad view was inserted after the no-fill answer.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.adContainer)).getChildCount());
    }
}

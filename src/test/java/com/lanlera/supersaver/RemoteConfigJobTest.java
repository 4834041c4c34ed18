/*
 * Checks how remote config and the interstitial gate change behaviour across launches. The first
 * test seeds a properties file and starts MainActivity once, which stores the values in AppPrefs
 * and the default preferences. A second start then acts on them: an interstitial is loaded and an
 * update service command is sent. The second test calls showAd directly with three stored
 * last-show times around the one-day mark and watches whether the interstitial field gets filled.
 */
package com.lanlera.supersaver;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.lanlera.supersaver.ads.InterstitialAdManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteConfigJobTest extends AppTestBase {

    /** Fetched values land in AppPrefs and act on the next start (interstitial, update download); back shows the exit dialog. */
    @Test
    public void fetchedConfigLoadsInterstitialAndStartsUpdateDownload() throws Exception {
        // Seeds the values the assertions expect back: full ads on, vcode 200, the update URL and
        // size 4321, and interval 7.
        Files.write(new File(app.getFilesDir(), "remote_config.properties").toPath(), ("show_full_ads=true\nvcode=200\n"
                + "update_url=https://updates.example/supersaver.apk\nupdate_size=4321\ninterval=7\n").getBytes());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        InterstitialAdManager ads = InterstitialAdManager.getInstance(app);
        AppPrefs prefs = AppPrefs.getInstance(app);

        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // On the first start the fetched values are not yet in effect, so no interstitial exists.
        assertNull(ads.admobInterstitial);
        waitFor(() -> prefs.getLatestVersionCode() == 200);
        assertEquals("https://updates.example/supersaver.apk", prefs.getUpdateUrl());
        assertEquals(4321, prefs.getUpdateApkSize());
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getLong("interval", 0));
        // Drops the services started by the first launch, so the check below sees only those of
        // the second launch.
        shadowOf(app).clearStartedServices();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(ads.admobInterstitial);
        // A started service carrying command 4 marks the update download requested by the second
        // start.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(s -> s.getIntExtra("command", 0) == 4));

        // Lets pending main-thread work finish, so back is handled by a fully started screen.
        settle(0);
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.exit), ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(0);
        assertTrue(main.isFinishing());
    }

    /** The interstitial loads at most once a day after the last show; a stored future show time is reset to now. */
    @Test
    public void interstitialWaitsOneDayAfterTheLastShow() {
        InterstitialAdManager ads = InterstitialAdManager.getInstance(app);
        AppPrefs prefs = AppPrefs.getInstance(app);
        long now = System.currentTimeMillis();

        // The last show was 23 h 59 min ago, which is under a day, so nothing loads.
        prefs.setLastInterstitialAdShowTime(now - DateUtils.DAY_IN_MILLIS + DateUtils.MINUTE_IN_MILLIS);
        ads.showAd(null);
        assertNull(ads.admobInterstitial);

        // A show time 30 days ahead blocks loading now and is rewritten to a time no later than
        // the current one.
        prefs.setLastInterstitialAdShowTime(now + 30 * DateUtils.DAY_IN_MILLIS);
        ads.showAd(null);
        assertNull(ads.admobInterstitial);
        assertTrue(prefs.getLastInterstitialAdShowTime() <= System.currentTimeMillis());

        // The last show was a day and a minute ago, so the gate opens and the interstitial is
        // created.
        prefs.setLastInterstitialAdShowTime(now - DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS);
        ads.showAd(null);
        assertNotNull(ads.admobInterstitial);
    }
}

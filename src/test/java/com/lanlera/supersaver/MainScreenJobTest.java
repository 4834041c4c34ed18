package com.lanlera.supersaver;

import android.content.Intent;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenJobTest extends AppTestBase {

    /** The main screen shows memory used (an odd percent, not one over), the counts, the scanned cache and a worded boost button. */
    @Test
    public void mainScreenShowsMemoryCountsAndCacheSize() throws Exception {
        setMemory(8192, 2703);
        installApp("com.example.mail", "Mail", 10010, true, false);
        PackageStats stats = new PackageStats("com.example.game");
        stats.cacheSize = 3 * 1024 * 1024;
        stats.externalCacheSize = 1536 * 1024;
        packages.addPackage(installApp("com.example.game", "Game", 10011, true, false), stats);
        installApp("com.example.sync", "Sync", 10012, false, false);
        runService("com.example.mail", 10010, 2001);
        runService("com.example.game", 10011, 2002);
        runService("com.example.sync", 10012, 2003);
        DeviceUtils.saveObject(app, new ArrayList<>(Arrays.asList("com.example.mail", "com.example.gone")), "whitelist");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        TextView whiteList = activity.findViewById(R.id.tvWhiteList);
        TextView runApps = activity.findViewById(R.id.tvRunApps);
        TextView cache = activity.findViewById(R.id.tvCacheSize);
        waitFor(() -> whiteList.getText().toString().equals("White list(1)")
                && runApps.getText().toString().equals("Running apps(2)")
                && cache.getText().toString().equals("4.5MB of cache"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("5.4 GB / 8.0 GB", ((TextView) activity.findViewById(R.id.tvMemoryUsed)).getText().toString());
        assertEquals("67", ((TextView) activity.findViewById(R.id.tvPercent)).getText().toString());
        ArrayList<View> boostWord = new ArrayList<>();
        ((View) activity.findViewById(R.id.btnBoost).getParent()).findViewsWithText(boostWord,
                app.getString(R.string.boost), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, boostWord.size());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MService.class.getName(), service.getComponent().getClassName());
    }
}

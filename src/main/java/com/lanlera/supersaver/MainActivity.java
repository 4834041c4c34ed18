/*
 * Drives the main screen of the memory booster. It shows memory use as an animated ring, the cache
 * size found by CacheCleaner, counts of running and white-listed apps, and a boost button.
 * onCreate wires up the views, starts MService and launches a thread that installs busybox and
 * loads the white list. onResume calls refreshUi, which skips costly scans right after a clean or
 * a boost. Worker results come back through the single handler: message 3 carries the cache scan
 * and message 100 the running-app count. A boost goes through BoostLauncher, which calls onFinish
 * to open RunningAppActivity with the kill count.
 */
package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlera.supersaver.cache.CacheCleaner;
import com.lanlera.supersaver.views.NumberCircleProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener, KillWaitOverlay.OnFinishListener {
    final private String fontPath = "fonts/Roboto-Thin.ttf";
    private ImageView boostButton;
    private TextView percentText, cacheSizeText, runningAppsText, whiteListText, memoryUsedText;
    private Runnable progressRunnable;
    private View rootedView;
    private Context context;
    private AppPrefs settings;
    private BoostLauncher boostLauncher;
    private CacheCleaner cacheCleaner;
    /**
     * Set by scanCache and cleared when message 3 arrives; while it is set, boostMemory skips the
     * cache clean.
     */
    private boolean scanningCache = false;
    private ArrayList<PackageUtils.AppProcessInfo> runningApps;
    /**
     * True from onCreate until exit or destroy; when false, worker results are dropped instead of
     * being written to views.
     */
    private boolean screenActive = false;
    private int progressValue = 0;
    private boolean firstRun = true;

    /**
     * Built on the main thread, so handleMessage always runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    scanningCache = false;
                    // The obj is a long[2] holding the external and internal cache sizes, which
                    // are added together; for example {10 MB, 5 MB} shows 15 MB.
                    long externalSize = ((long[]) msg.obj)[0];
                    long cacheSize = ((long[]) msg.obj)[1];
                    if (screenActive) {
                        cacheSizeText.setVisibility(View.VISIBLE);
                        cacheSizeText.setText(getString(R.string.cache_size, PackageUtils.formatSize(externalSize + cacheSize)));

                    }
                    break;
                case 100:
                    // arg1 holds the count; 0 shows the plain label with no number.
                    int appCount = msg.arg1;
                    Logger.logWarn("ss", "getRunningAppCounts=" + appCount);
                    if (appCount > 0) {
                        runningAppsText.setText(getString(R.string.running_apps) + "(" + appCount + ")");
                    } else {
                        runningAppsText.setText(getString(R.string.running_apps));
                    }
                    break;
            }
        }
    };

    private void handleButtonClick(int id) {
        if (id == R.id.btnWhiteApps) {
            startActivity(new Intent(this, WhiteListActivity.class));

        } else if (id == R.id.btnRunApps) {
            startActivity(new Intent(this, RunningAppActivity.class));

        } else if (id == R.id.btnRooted) {
            showRootDialog();

        } else if (id == R.id.btnCache) {
            startActivity(new Intent(this, CacheListActivity.class));

        } else if (id == R.id.btnHistory) {
            startActivity(new Intent(this, ClearActivity.class));

        } else if (id == R.id.btnBoost) {
            boostMemory();
        }
    }

    private void installBusybox() {
        // The busybox asset is copied only once and then made executable through RootShell; this
        // runs on the onCreate worker thread.
        File busyboxFile = new File(getFilesDir() + "/busybox");
        if (!busyboxFile.exists()) {
            DeviceUtils.copyAssetToFiles(this, "busybox");
            RootShell.runCommand(false, "chmod 755 " + busyboxFile.getAbsolutePath());
        }
    }

    private void refreshUi() {
        // Rescans the cache only if the last clean was more than 60 s ago; otherwise the size is
        // hidden as just cleared.
        if (System.currentTimeMillis() - settings.getLastClearCacheTime() > 60 * 1000) {
            scanCache();
        } else {
            cacheSizeText.setVisibility(View.GONE);
        }
        updateWhiteListCount();

        // Counts running apps only if the last boost was more than 30 s ago. The count is taken
        // off the UI thread and delivered as message 100.
        if (System.currentTimeMillis() - settings.getLastBoostTime() > 30 * 1000) {
            new Thread() {
                @Override
                public void run() {
                    int appCount = RunningAppActivity.countRunningApps(getApplicationContext());
                    if (screenActive) {
                        handler.sendMessage(handler.obtainMessage(100, appCount, 0));
                    }

                }
            }.start();

        } else {
            runningAppsText.setText(getString(R.string.running_apps));
        }
        updateProgress();

    }

    private void scanCache() {
        // Only one scan at a time; the result comes back through the handler passed to
        // CacheCleaner.
        if (!scanningCache) {
            scanningCache = true;
            cacheSizeText.setVisibility(View.GONE);
            cacheCleaner.scanInstalledPackages();
        }

    }

    private void updateWhiteListCount() {
        int count = WhiteListActivity.countLaunchable(this);
        if (count > 0) {
            whiteListText.setText(getString(R.string.white_list) + "(" + count + ")");
        } else {
            whiteListText.setText(getString(R.string.white_list));
        }
    }

    private void boostMemory() {
        // Within 30 s of the last boost, or with nothing running, the "no need to boost" toast is
        // shown instead.
        if (System.currentTimeMillis() - settings.getLastBoostTime() > 30 * 1000) {
            loadRunningApps();
            if (runningApps.size() > 0) {
                if (!scanningCache) {
                    // The cache clean runs alongside the app kill unless a scan is in progress.
                    cacheCleaner.startClean(null);
                }
                boostLauncher.startBoost(runningApps, false);
                return;
            }
        }
        Toast.makeText(context, R.string.no_need_boost, Toast.LENGTH_SHORT).show();
    }

    private void loadRunningApps() {
        runningApps = RunningAppActivity.getRunningApps(context, false, true);
    }

    private int updateMemoryInfo() {
        // update memory info
        long memoryTotal;
        // The total comes from MemoryInfo on API 16 and later, and from DeviceUtils.totalMemory
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            memoryTotal = mi.totalMem;
        } else {
            memoryTotal = DeviceUtils.totalMemory;
        }
        long available = DeviceUtils.availableMemory(this);
        long used = memoryTotal - available;
        // For example, 3072 MiB total and 1024 MiB available gives 2048 MiB used, 66%, and "2.0 GB
        // / 3.0 GB" because the total is over 1000 MB.
        int usedPercent = (int) (used * 100 / memoryTotal);
        int totalMb = (int) (memoryTotal / (1024 * 1024));
        int usedMb = (int) (used / (1024 * 1024));
        if (totalMb > 1000) {
            String usedText = new DecimalFormat("#0.0").format(usedMb / 1024.0) + " GB";
            String totalText = new DecimalFormat("#0.0").format(totalMb / 1024.0) + " GB";
            memoryUsedText.setText(usedText + " / " + totalText);

        } else {
            memoryUsedText.setText(usedMb + " MB / " + totalMb + " MB");
        }
        return usedPercent;
    }

    private void showRootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setIcon(R.drawable.ic_info);
        builder.setMessage(R.string.rooted_remind);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing OK turns the root tip off for good and hides it now.
                settings.setShowRootInfo(false);
                rootedView.setVisibility(View.GONE);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showExitDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.exit);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared before finish so pending worker results do not touch the closing views.
                screenActive = false;
                finish();
            }
        });
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onFinish() {
        // runningApps holds the list used by the last boost; it is cleared after its size goes
        // into the message so a later finish cannot report it again.
        if (screenActive && runningApps != null) {
            startActivity(new Intent(this, RunningAppActivity.class)
                    .putExtra("result", getString(R.string.app_killed_remind, runningApps.size())));
            runningApps.clear();
            refreshUi();
        }
    }

    public void updateProgress() {
        final NumberCircleProgressBar progressBar = (NumberCircleProgressBar) findViewById(R.id.numbercircleprogress_bar);

        final int usedPercent = updateMemoryInfo();

        // Usage of 80% or more draws the ring in red.
        if (usedPercent >= 80) {
            progressBar.setReachedBarColor(getResources().getColor(R.color.red));
        } else {
            progressBar.setReachedBarColor(getResources().getColor(R.color.progress));
        }
        // The ring restarts from 0 and any earlier animation is cancelled, so two animations never
        // step the same bar.
        progressBar.setProgress(0);
        percentText.setText("" + progressBar.getProgress());
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }

        // animate the bar up to the used percentage in steps of 2, the last one stopping on it
        progressRunnable = new Runnable() {
            public void run() {
                // Each step adds at most 2 and never goes past the target. For usedPercent 5 the
                // steps are 2, 4, 5; at 50 ms per step, 66% takes 33 steps, about 1.65 s. A target
                // of 0 stops after one zero step.
                progressBar.incrementProgressBy(Math.min(2, usedPercent - progressBar.getProgress()));
                percentText.setText("" + progressBar.getProgress());
                if (!progressBar.isFinished() && progressBar.getProgress() < usedPercent) {
                    handler.postDelayed(this, 50);
                }
            }
        };
        handler.postDelayed(progressRunnable, 50);

    }

    @Override
    public void onBackPressed() {
        // Removes any pending message 101 before adManager.showIfLoaded and the exit dialog.
        handler.removeMessages(101);
        adManager.showIfLoaded();
        showExitDialog();
    }

    @Override
    public void onClick(View v) {
        handleButtonClick(v.getId());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        settings = AppPrefs.getInstance(context);
        boostLauncher = new BoostLauncher(this, this);
        screenActive = true;
        // CacheCleaner reports through this handler, so it must be created after it.
        cacheCleaner = new CacheCleaner(context, handler);

        new Thread() {
            @Override
            public void run() {
                installBusybox();
                WhiteListActivity.loadWhiteList(context);
                // Posted to the main thread, so it runs only after onCreate has returned and
                // whiteListText has been assigned.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateWhiteListCount();
                    }
                });
            }
        }.start();
        startService(new Intent(this, MService.class));

        findViewById(R.id.btnWhiteApps).setOnClickListener(this);
        findViewById(R.id.btnRunApps).setOnClickListener(this);
        findViewById(R.id.btnCache).setOnClickListener(this);
        findViewById(R.id.btnHistory).setOnClickListener(this);
        boostButton = (ImageView) findViewById(R.id.btnBoost);
        boostButton.setOnClickListener(this);
        percentText = (TextView) findViewById(R.id.tvPercent);
        cacheSizeText = (TextView) findViewById(R.id.tvCacheSize);
        runningAppsText = (TextView) findViewById(R.id.tvRunApps);
        whiteListText = (TextView) findViewById(R.id.tvWhiteList);
        memoryUsedText = (TextView) findViewById(R.id.tvMemoryUsed);
        try {
            // If the font fails to load, the default typeface stays.
            percentText.setTypeface(Typeface.createFromAsset(getAssets(), fontPath));
        } catch (Exception ignored) {
        }
        // Opening from the notification with fromNotify starts a boost at once.
        if (getIntent().getBooleanExtra("fromNotify", false)) {
            boostMemory();
        }
        fetchRemoteConfig();
        checkAndInstallUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The disabled-apps item is shown only on rooted devices.
        if (!DeviceUtils.isRooted()) {
            menu.removeItem(R.id.disabed_apps);
        }
        // A stored time in the future, such as after the clock was set back, is reset to now.
        // Otherwise, more than 72 h (259,200,000 ms) since the last click turns the menu icon red.
        if (System.currentTimeMillis() < settings.getLastMoreMenuClickTime()) {
            settings.setLastMoreMenuClickTime(System.currentTimeMillis());
        } else if (System.currentTimeMillis() - settings.getLastMoreMenuClickTime() > 72 * 60 * 60 * 1000) {
            menu.findItem(R.id.action_settings).setIcon(R.drawable.ic_menu_more_red);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        screenActive = false;
        // Stops any cache scan or clean so it does not report to a destroyed screen.
        cacheCleaner.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Clicking restores the normal icon and restarts the 72 h count.
            item.setIcon(R.drawable.ic_menu_more);
            settings.setLastMoreMenuClickTime(System.currentTimeMillis());
            startActivity(new Intent(this, MoreActivity.class));
            result = true;
        } else if (id == R.id.disabed_apps) {
            startActivity(new Intent(this, DisableAppActivity.class));
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root tip appears only while its preference is on and a root shell is available.
        if (settings.isShowRootInfo()) {
            if (RootShell.getInstance().isRootAvailable()) {
                rootedView = findViewById(R.id.btnRooted);
                rootedView.setOnClickListener(this);
                rootedView.setVisibility(View.VISIBLE);
            }
        }
        refreshUi();
        // The boost button animation restarts on every resume.
        if (boostButton != null) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.diamond_anim);
            boostButton.startAnimation(anim);
        }

    }
}

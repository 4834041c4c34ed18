/*
 * Base of the app's activities: records the activity context and an active flag, logs each
 * lifecycle step, and holds the shared interstitial ad manager. fetchRemoteConfig may show an
 * interstitial from the already active config values, then fetches new values and stores version,
 * update URL, expected APK size and interval in AppPrefs. checkAndInstallUpdate later reads those
 * stored values. It installs a downloaded APK only if its size and signing match; otherwise it
 * asks MService for a command.
 */
package com.lanlera.supersaver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lanlera.supersaver.ads.InterstitialAdManager;

import java.io.File;
import java.util.Arrays;

public class BaseActivity extends AppCompatActivity {

    protected boolean active = false;
    protected Context appContext;
    /**
     * Static, so it holds the class name of whichever activity was created most recently, across
     * all instances.
     */
    public static String activityName = null;
    protected InterstitialAdManager adManager;

    /**
     * Acts only when the stored latest version code is above this build's and an update URL is
     * stored. The file at files/update/update.apk must then exist, have exactly the size from
     * remote config and be signed like this app; if any check fails, MService is started with
     * command code 4 instead. Debuggable builds install through a shell command, other builds
     * through the system installer. Any exception is only logged.
     */
    protected void checkAndInstallUpdate() {
        try {
            if (MainApplication.versionCode < AppPrefs.getInstance(appContext).getLatestVersionCode()
                    && !TextUtils.isEmpty(AppPrefs.getInstance(appContext).getUpdateUrl()) ) {
                File targetFile = new File(getFilesDir().getAbsolutePath()+"/update/update.apk");
                Logger.logTagged("targetFile len=" + targetFile.length());
                if (targetFile.exists() && targetFile.length() == AppPrefs.getInstance(appContext).getUpdateApkSize()
                        && hasSameSigner(targetFile)) {
                    if (MainApplication.debuggable) {
                        MService.runShellCommand("pm install -r " + targetFile.getAbsolutePath());
                    } else {
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            Uri apkUri = FileProvider.getUriForFile(appContext, getPackageName() + ".FileProvider", targetFile);
                            intent.setData(apkUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else  {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
                        }
                        // NEW_TASK lets the installer start with the application context it is
                        // given here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    startService(MService.createCommandIntent(appContext, 4));
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when the archive parses, carries at least one signature, has this app's
     * package name, and its signature array equals the installed app's element by element and in
     * order.
     */
    private boolean hasSameSigner(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * adManager must already be set, which onCreate does. Defaults are set before show_full_ads is
     * read, so that flag comes from the defaults or from values activated on an earlier run;
     * values fetched now apply only from the next read. fetch(10) allows cached values up to 10
     * seconds old. The listener is bound to this activity, so it is dropped if the activity stops
     * before the fetch completes.
     */
    protected void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        if (remoteConfig.getBoolean("show_full_ads")) {
            Logger.logTagged("start loadInterstitialAd" );
            adManager.showAd(null);
        }
        remoteConfig.fetch(10)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.logTagged("Fetch remote config Succeeded" );
                            // Activation must come before the reads below; otherwise they would
                            // return the old values.
                            remoteConfig.activateFetched();

                            long vcode = remoteConfig.getLong("vcode");
                            Logger.logTagged("vcode = " + vcode);
                            AppPrefs.getInstance(appContext).setLatestVersionCode(vcode);

                            String updateUrl = remoteConfig.getString("update_url");
                            Logger.logTagged("update_url = " + updateUrl);
                            AppPrefs.getInstance(appContext).setUpdateUrl(updateUrl);

                            long updateApkSize = remoteConfig.getLong("update_size");
                            AppPrefs.getInstance(appContext).setUpdateApkSize(updateApkSize);

                            long boostInterval = remoteConfig.getLong("interval");
                            Logger.logTagged("interval = " + boostInterval);
                            AppPrefs.getInstance(appContext).setBoostInterval(boostInterval);
                        } else {
                            Logger.logTagged("Fetch remote config failed");
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses use appContext and adManager after calling super.onCreate, so both are set
        // here first.
        appContext = this.getApplicationContext();
        active = true;
        Logger.logError("Activity", this.getClass().getName() + "onCreate ");
        activityName = this.getClass().getName();
        adManager = InterstitialAdManager.getInstance(appContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logError("Activity", this.getClass().getName() + "onResume ");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.logError("Activity", this.getClass().getName() + "onPause ");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logError("Activity", this.getClass().getName() + "onDestroy ");
        active = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logError("Activity", this.getClass().getName() + "onStart ");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logError("Activity", this.getClass().getName() + "onStop ");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}

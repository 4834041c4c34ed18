/*
 * Application object that, at start-up, forces the AsyncTask class to load and records the
 * installed versionCode. It also sets the static debuggable flag from the package's system flags,
 * and holds the one AppInfoCallback slot that other components read.
 */
package com.lanlera.supersaver;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanlera.supersaver.PackageUtils.AppProcessInfo;

public class MainApplication extends Application {

	/**
	 * Single listener slot: setCallback replaces any earlier one, and MyAccessibilityService reads
	 * it when it finishes with an app.
	 */
	private AppInfoCallback callback;
	public static boolean debuggable = false;
	/**
	 * Stays 1000 if the package lookup in onCreate throws.
	 */
	public static int versionCode = 1000;

	public AppInfoCallback getCallback() {
		return callback;
	}

	public void setCallback(AppInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// load the AsyncTask class early
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {

		}

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
			// set for system apps and updated system apps
	        if (((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
	                || ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
	            debuggable = true;
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	public interface AppInfoCallback {
		void onAppInfoReady(AppProcessInfo appInfo);
	}
}

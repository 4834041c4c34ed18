/*
 * Stores the app's settings and timestamps as key/value pairs in the default SharedPreferences of
 * the context passed on first use, behind one shared instance. Each setter writes through a single
 * editor kept for the instance's lifetime and calls commit, which writes synchronously, so the
 * value is stored before the call returns. Each getter reads straight from the preferences and
 * falls back to a fixed default. Several flags have a getter but no setter here, so any code that
 * changes them must write the same key strings to the default preference file.
 */
package com.lanlera.supersaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {

    /**
     * These strings are the persisted names. Renaming one leaves earlier stored values
     * unreachable, and the getter then returns its default.
     */
    private final static String PREF_KEY_ACCESSIBILITY_ID = "AccessibilityId";
    private final static String PREF_KEY_LAST_MORE_MENU_CLICK_TIME = "LastMoreMenuClickTime";
    private final static String PREF_KEY_LAST_BOOST_TIME = "LastBoostTime";
    private final static String PREF_KEY_LAST_CLEAR_CACHE_TIME = "LastClearCacheTime";
    private final static String PREF_KEY_LAST_INTERSTITIAL_AD_SHOW_TIME = "LastInterstitialAdShowTime";
    private final static String PREF_KEY_LATEST_VERSION_CODE = "LatestVersionCode";
    private final static String PREF_KEY_UPDATE_URL = "UpdateUrl";
    private final static String PREF_KEY_UPDATE_APK_SIZE = "UpdateApkSize";
    private final static String PREF_KEY_DEFAULT_SMS_APP_PACKAGENAME = "default_sms_app_packagename";
    /**
     * The boost interval has a setter in this class but no getter.
     */
    private final static String PREF_KEY_BOOST_INTERVAL = "interval";
    private final static String PREF_KEY_ENABLE_SUPER_BOOST = "enable_super_boost";
    private final static String PREF_KEY_BOOST_WHEN_UNLOCK = "boost_when_unlock";
    private final static String PREF_KEY_SHOW_ROOT_INFO = "show_root_info";
    private final static String PREF_KEY_SHOW_NOTIFICATION = "show_notification";
    private final static String PREF_KEY_SHOW_KILL_TOAST = "show_kill_toast";
    private final static String PREF_KEY_SHOW_DEFAULT_SMS_REMIND = "show_default_sms_remind";

    /**
     * Holds whichever context reached the first getInstance call.
     */
    private Context appContext;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private static AppPrefs INSTANCE = null;

    /**
     * Synchronized, so two threads calling this for the first time cannot build two instances with
     * separate editors. The context from the first call is kept for the life of the process, and
     * later arguments are ignored.
     */
    public synchronized static AppPrefs getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AppPrefs(context);
        }
        return INSTANCE;
    }

    private AppPrefs(Context context) {
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // One editor is reused by every setter. Each setter commits right after its put, so no
        // change waits on another setter's commit.
        editor = prefs.edit();
    }

    public void setLatestVersionCode(long versionCode) {
        editor.putLong(PREF_KEY_LATEST_VERSION_CODE, versionCode).commit();
    }

    public long getLatestVersionCode() {
        // Returns 0 when no version code has been stored.
        return prefs.getLong(PREF_KEY_LATEST_VERSION_CODE, 0);
    }

    public long getLastMoreMenuClickTime() {
        return prefs.getLong(PREF_KEY_LAST_MORE_MENU_CLICK_TIME, 0);
    }

    public void setLastMoreMenuClickTime(long time) {
        editor.putLong(PREF_KEY_LAST_MORE_MENU_CLICK_TIME, time).commit();
    }

    public long getLastInterstitialAdShowTime() {
        return prefs.getLong(PREF_KEY_LAST_INTERSTITIAL_AD_SHOW_TIME, 0);
    }

    public void setLastInterstitialAdShowTime(long time) {
        editor.putLong(PREF_KEY_LAST_INTERSTITIAL_AD_SHOW_TIME, time).commit();
    }

    public void setLastBoostTime(long time) {
        // BoostLauncher.finishBoost passes System.currentTimeMillis(), so this is milliseconds
        // since the epoch. The getter's 0 means no boost has been recorded.
        editor.putLong(PREF_KEY_LAST_BOOST_TIME, time).commit();

    }

    public long getLastBoostTime() {
        return prefs.getLong(PREF_KEY_LAST_BOOST_TIME, 0);
    }

    public void setLastClearCacheTime(long time) {
        editor.putLong(PREF_KEY_LAST_CLEAR_CACHE_TIME, time).commit();
    }

    public long getLastClearCacheTime() {
        return prefs.getLong(PREF_KEY_LAST_CLEAR_CACHE_TIME, 0);
    }

    public void setUpdateUrl(String updateUrl) {
        editor.putString(PREF_KEY_UPDATE_URL, updateUrl).commit();
    }

    public String getUpdateUrl() {
        // Returns an empty string, not null, when no URL is stored.
        return prefs.getString(PREF_KEY_UPDATE_URL, "");
    }

    public void setUpdateApkSize(long size) {
        editor.putLong(PREF_KEY_UPDATE_APK_SIZE, size).commit();
    }

    public long getUpdateApkSize() {
        return prefs.getLong(PREF_KEY_UPDATE_APK_SIZE, 0);
    }

    public String getDefaultSmsApp() {
        return prefs.getString(PREF_KEY_DEFAULT_SMS_APP_PACKAGENAME, "");
    }

    public void setDefaultSmsApp(String packageName) {
        editor.putString(PREF_KEY_DEFAULT_SMS_APP_PACKAGENAME, packageName)
                .commit();
    }

    public void setBoostInterval(long time) {
        editor.putLong(PREF_KEY_BOOST_INTERVAL, time).commit();
    }

    public boolean isSuperBoostEnabled() {
        // Defaults to true. BoostLauncher also requires Android 4.1 or later and an unrooted
        // device before it uses super boost.
        return prefs.getBoolean(PREF_KEY_ENABLE_SUPER_BOOST, true);
    }

    public boolean isBoostWhenUnlock() {
        return prefs.getBoolean(PREF_KEY_BOOST_WHEN_UNLOCK, true);
    }

    public boolean isShowNotification() {
        return prefs.getBoolean(PREF_KEY_SHOW_NOTIFICATION, true);
    }

    public boolean isShowDefaultSmsRemind() {
        return prefs.getBoolean(PREF_KEY_SHOW_DEFAULT_SMS_REMIND, true);
    }

    public void setShowDefaultSmsRemind(boolean isShow) {
        editor.putBoolean(PREF_KEY_SHOW_DEFAULT_SMS_REMIND, isShow).commit();
    }

    public boolean isShowKillToast() {
        return prefs.getBoolean(PREF_KEY_SHOW_KILL_TOAST, true);
    }

    public boolean isShowRootInfo() {
        return prefs.getBoolean(PREF_KEY_SHOW_ROOT_INFO, true);
    }

    public void setShowRootInfo(boolean isShow) {
        editor.putBoolean(PREF_KEY_SHOW_ROOT_INFO, isShow).commit();
    }

    public String getAccessibilityId() {
        // Unlike the other string getters, this one returns null when nothing is stored.
        return prefs.getString(PREF_KEY_ACCESSIBILITY_ID, null);
    }

    public void setAccessibilityId(String id) {
        editor.putString(PREF_KEY_ACCESSIBILITY_ID, id).commit();
    }


}

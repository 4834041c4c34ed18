package com.lanlera.supersaver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Opening this activity disables the SMS and MMS receivers, this activity and the headless send
 * service, then finishes without showing anything.
 */
public class ComposeSmsActivity extends Activity {
	private Context context;


    private void setComponentsEnabled(boolean enabled) {
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        pm.setComponentEnabledSetting(new ComponentName(pkgName, pkgName + ".SmsReceiver"),
                state, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(pkgName, pkgName + ".MmsReceiver"),
                state, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(pkgName,
                        pkgName + ".ComposeSmsActivity"), state, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new ComponentName(pkgName,
                        pkgName + ".HeadlessSmsSendService"), state,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this.getApplicationContext();
        setComponentsEnabled(false);
        finish();
    }
}

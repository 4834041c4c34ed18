/*
 * Ignores delivered SMS. onReceive is empty, so each SMS_DELIVER broadcast ends here with no
 * storage or other effect.
 */
package com.lanlera.supersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * SMS_DELIVER receiver: only there so the system offers the app as default SMS app during an erase.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Turns the unlock broadcast into MService command 3. Any other action, or a null intent, is
 * ignored and starts nothing.
 */
package com.lanlera.supersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MService for ACTION_USER_PRESENT. On unlock it sends MService command 3, which
 * boosts in the background when "boost when unlocked" is on.
 */
public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            context.startService(MService.createCommandIntent(context, 3));
        }
    }
}

/*
 * Returns no binder from onBind, so nothing can bind to it, and the class does no work of its own.
 */
package com.lanlera.supersaver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * RESPOND_VIA_MESSAGE service: only there so the system offers the app as default SMS app during an erase.
 */
public class HeadlessSmsSendService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

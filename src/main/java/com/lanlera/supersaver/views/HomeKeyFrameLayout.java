/*
 * Adds Home key reporting to a frame layout's key listener. setOnKeyListener keeps a copy of the
 * listener. onAttachedToWindow registers homeReceiver with the application context, and
 * onDetachedFromWindow unregisters it. The listener therefore hears Home only while the view is
 * attached.
 */
package com.lanlera.supersaver.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose OnKeyListener also hears KEYCODE_HOME. Apps learn of Home only through the
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcast with reason "homekey", so while attached this view listens
 * for it and passes it to the listener as a Home key up event. Other keys reach the listener as
 * on any View.
 */
public class HomeKeyFrameLayout extends FrameLayout {

    /**
     * View offers no getter for its key listener, so this copy lets homeReceiver call it. While it
     * is null, Home is dropped.
     */
    private OnKeyListener keyListener;
    /**
     * Prevents registering twice on repeated attaches, and unregistering a receiver that was never
     * registered.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                    && "homekey".equals(intent.getStringExtra("reason"))
                    && keyListener != null) {
                // Only an ACTION_UP event is made; no matching ACTION_DOWN is ever sent.
                keyListener.onKey(HomeKeyFrameLayout.this, KeyEvent.KEYCODE_HOME,
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
            }
        }
    };

    public HomeKeyFrameLayout(Context context) {
        super(context);
    }

    public HomeKeyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnKeyListener(OnKeyListener l) {
        keyListener = l;
        super.setOnKeyListener(l);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // The receiver is registered on the application context, which outlives the view, so
            // the detach step must undo it or it stays registered.
            Context app = getContext().getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(homeReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(homeReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (receiverRegistered) {
            try {
                getContext().getApplicationContext().unregisterReceiver(homeReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }
}

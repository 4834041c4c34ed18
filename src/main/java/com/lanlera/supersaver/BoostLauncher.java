/*
 * Kills the processes of a chosen list of apps. Killing is done either directly through
 * DeviceUtils, or, when super boost applies, also by stepping through each app's settings page
 * with the accessibility service while a full-screen KillWaitOverlay shows progress. startBoost
 * picks the path. With super boost on and the accessibility service off, it either offers a dialog
 * to enable the service or falls back to a plain kill. Otherwise it shows the overlay or a
 * progress dialog and kills on a background thread. The kill paths end in finishBoost on the UI
 * thread, which hides whatever was shown, notifies the listener and records the boost time.
 */
package com.lanlera.supersaver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.lanlera.supersaver.KillWaitOverlay.OnFinishListener;
import com.lanlera.supersaver.PackageUtils.AppProcessInfo;
import com.lanlera.supersaver.views.HomeKeyFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the overlay's finish listener, so closing the overlay reaches finishBoost, which then
 * forwards the finish to this launcher's own listener.
 */
public class BoostLauncher implements OnFinishListener {
    private Activity activity;
    protected Context context;
    private OnFinishListener listener;
    protected WindowManager windowManager;
    private ViewGroup guideView;
    private ProgressDialog waitDialog;
    protected KillWaitOverlay killWindow;
    protected ArrayList<AppProcessInfo> selectedApps;

    public BoostLauncher(Activity act, OnFinishListener listener) {
        this.activity = act;
        this.listener = listener;
        this.context = activity.getApplicationContext();
        // killWindow and windowManager exist only on Android 4.1 or later without root. Every use
        // of killWindow sits behind isSuperBoostEnabled, which checks these same two conditions
        // first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && !DeviceUtils.isRooted()) {
            this.killWindow = new KillWaitOverlay(activity, this);
            windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);

        }
    }

    /**
     * Adds the stored preference to the constructor's two conditions. The preference is read again
     * on every call.
     */
    private boolean isSuperBoostEnabled() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && !DeviceUtils.isRooted()
                && AppPrefs.getInstance(context).isSuperBoostEnabled(); // Android4.1以上才能执行超级加速
    }

    /**
     * Plain kill path. It shows a non-cancelable progress dialog, kills on a worker thread, waits
     * one second, then finishes on the UI thread. The dialog is built again only after finishBoost
     * has dropped it.
     */
    private void showWaitAndKill() {
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(activity);
            waitDialog.setMessage(context.getString(R.string.waiting));
            waitDialog.setCancelable(false);
        }

        waitDialog.show();

        new Thread() {
            public void run() {
                killSelectedApps();
                try {
                    // Keeps the dialog up for one more second after the kill returns.
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // finishBoost touches dialogs and views, so it is posted back to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishBoost();
                    }
                });
            }
        }.start();
    }

    /**
     * Builds one package name per selected app plus every process id MService returns for it, then
     * passes both lists in one call. For example, two apps with 1 and 2 processes give 2 names and
     * 3 ids. selectedApps must already be set by startBoost.
     */
    private void killSelectedApps() {
        List<String> packageNames = new ArrayList<String>();
        List<String> pids = new ArrayList<String>();
        for (int i = 0; i < selectedApps.size(); i++) {
            packageNames.add(selectedApps.get(i).packageName);
            pids.addAll(MService.getProcessIds(selectedApps.get(i).packageName));
        }
        DeviceUtils.killProcesses(context, packageNames, pids);
    }

    /**
     * Puts the guide layout in a window anchored to the top, above the settings screen that was
     * just opened. It uses the system-alert type before KitKat and the toast type from KitKat on.
     */
    private void showAccessibilityGuide() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        guideView = new HomeKeyFrameLayout(context);
        activity.getLayoutInflater().inflate(R.layout.access_guide, guideView);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        // FLAG_NOT_TOUCH_MODAL passes touches outside the guide to the windows below.
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them to the guide, so the touch listener below
        // removes it on a touch anywhere.
        params.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.gravity = Gravity.TOP;
        params.format = PixelFormat.TRANSPARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;


        windowManager.addView(guideView, params);
        guideView.setFocusableInTouchMode(true);
        guideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                removeAccessibilityGuide();
                // Consumes the touch after removing the guide.
                return true;
            }
        });

        guideView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                removeAccessibilityGuide();
                // Returns false so the key still gets its normal handling after the guide is
                // removed.
                return false;
            }
        });

    }

    /**
     * Nulling guideView makes a second call do nothing. If removeView throws, the exception is
     * printed and guideView stays set.
     */
    private void removeAccessibilityGuide() {
        try {
            if (windowManager != null && guideView != null) {
                windowManager.removeView(guideView);
                guideView = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Stores the list for killSelectedApps before choosing a path. With super boost on and the
     * service off, it shows the enable dialog (showDialog true) or does a plain kill (false), then
     * returns before the thread below starts.
     */
    protected void startBoost(ArrayList<AppProcessInfo> apps, boolean showDialog) {
        selectedApps = apps;
        if (isSuperBoostEnabled()) {
            if (!MyAccessibilityService.isServiceEnabled(context)) {
                if (showDialog) {
                    showEnableDialog();
                } else {
                    showWaitAndKill();
                }
                return;
            } else {
                // The overlay is shown before it has any apps. The worker thread hands them over
                // through setApps once killSelectedApps returns.
                killWindow.show();
            }
        } else {
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(activity);
                waitDialog.setMessage(context.getString(R.string.waiting));
                waitDialog.setCancelable(false);
            }
            waitDialog.show();
        }

        // killSelectedApps runs in both paths before the overlay is given the list.
        new Thread() {
            public void run() {
                killSelectedApps();
                // isSuperBoostEnabled is evaluated again here, on the worker thread. In the
                // super-boost branch the thread ends after setApps, and the overlay later triggers
                // finishBoost through onFinish.
                if (isSuperBoostEnabled()) {
                    killWindow.setApps(selectedApps);
                } else {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finishBoost();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Called by the overlay when it is closed or the last app has been handled.
     */
    @Override
    public void onFinish() {
        finishBoost();
    }

    /**
     * Hides the overlay only under super boost, since killWindow exists only then. Cancelling and
     * nulling the dialog makes the next boost build a new one. The listener is notified before the
     * finish time is stored.
     */
    protected void finishBoost() {
        if (isSuperBoostEnabled()) {
            killWindow.hide();
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.cancel();
            waitDialog = null;
        }

        if (listener != null) {
            listener.onFinish();
        }
        AppPrefs.getInstance(context).setLastBoostTime(System.currentTimeMillis());
    }

    /**
     * Builds a full-width dialog at the bottom of the screen. Enable closes it and opens
     * accessibility settings; cancel closes it and runs the plain kill. Touching outside closes it
     * without starting either path.
     */
    public Dialog showEnableDialog() {
        View contentView = activity.getLayoutInflater().inflate(
                R.layout.dialog_view, null);
        Button btnEnable = (Button) contentView.findViewById(R.id.btnEnable);
        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        final Dialog dialog = new Dialog(activity, R.style.CustomBtnDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btnEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                openAccessibilitySettings();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                showWaitAndKill();
            }
        });
        final Window window = dialog.getWindow();
        // Clearing the decor padding lets the content span the full width set just below.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animstyle);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the settings screen off the back stack once the user leaves
     * it. The guide is added right after startActivity so it sits over settings. If starting the
     * activity throws, the exception is printed and no guide is shown.
     */
    public void openAccessibilitySettings() {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(intent);
            showAccessibilityGuide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

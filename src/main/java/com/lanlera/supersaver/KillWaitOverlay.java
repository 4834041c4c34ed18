/*
 * Covers the screen with a window while apps are handled one at a time. For each app it shows the
 * name, icon and a counter, stores the app in MyAccessibilityService.detailApp, and opens that
 * app's settings page. MainApplication's callback drives the next step: onAppInfoReady plays a
 * move animation, and when it ends the code either posts the next app or, once the queue is empty,
 * brings the activity back and requests a close. Steps run through a Handler where message 1
 * handles the next app and message 0 notifies the listener. BoostLauncher's finishBoost then calls
 * hide. show registers the callback, so it must come before setApps.
 */
package com.lanlera.supersaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.supersaver.PackageUtils.AppProcessInfo;
import com.lanlera.supersaver.views.HomeKeyFrameLayout;
import com.lanlera.supersaver.views.RoundProgressBar;

import java.util.ArrayList;

public class KillWaitOverlay implements View.OnClickListener,
        MainApplication.AppInfoCallback {
    public static Object LOCK = new Object();

    private Activity activity;
    private View appContainer;
    private WindowManager windowManager;
    private HomeKeyFrameLayout overlayView;
    private boolean isShowing = false;
    private WindowManager.LayoutParams layoutParams;
    private OnFinishListener listener;
    private TextView countText;
    private TextView appNameText;
    private ImageView appIconView;
    private MainApplication app;
    private AnimationSet moveAnimation;
    private TranslateAnimation slideAnimation;
    private RoundProgressBar progressBar;
    /**
     * Queue of apps still to handle. Each step removes the app at its head.
     */
    private ArrayList<AppProcessInfo> pendingApps = new ArrayList<AppProcessInfo>();
    /**
     * Fixed when setApps runs, so progress can be computed as totalCount minus the apps left.
     */
    private int totalCount;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the overlay.
     * Both kinds of step run there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                notifyFinished();
            } else if (msg.what == 1) {
                killNextApp();
            }
        }
    };

    public interface OnFinishListener {
        public void onFinish();
    }

    public KillWaitOverlay(Activity act, OnFinishListener listener) {
        this.listener = listener;
        this.activity = act;
        windowManager = (WindowManager) this.activity.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        moveAnimation = (AnimationSet) AnimationUtils.loadAnimation(activity,
                R.anim.move_anim);
        // The slide distance is computed in pixels. Example: a 1920 px display at density 3 gives
        // 320 dp = 960 px and 90 dp = 270 px. Then (1920 - 960) * 0.4 = 384, plus 270, is 654, so
        // the container slides up 654 px.
        int offY = (int) ((windowManager.getDefaultDisplay().getHeight()
                - DeviceUtils.dpToPx(activity, 320.0F)) * 0.4)
                + DeviceUtils.dpToPx(activity, 90.0F);
        slideAnimation = new TranslateAnimation(0, 0, 0, -offY);
        slideAnimation.setDuration(500);
        // Added to the loaded animation set, so the 500 ms slide plays together with it.
        moveAnimation.addAnimation(slideAnimation);
        moveAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the animation is the only point where the overlay moves to the next
                // step.
                advanceOrFinish();
            }
        });
        app = (MainApplication) activity.getApplicationContext();
        initViews();
    }

    /**
     * Removes the head of the queue and shows progress as totalCount minus the apps left. For
     * example, with 3 apps the first call leaves 2 and shows 1/3. On an empty queue it does
     * nothing.
     */
    private void killNextApp() {
        if (!pendingApps.isEmpty()) {
            AppProcessInfo info = pendingApps.remove(0);
            if (pendingApps.isEmpty()) {
                Logger.logError("KillWaitView", "mApps.isEmpty="
                        + pendingApps.isEmpty());
                // Only the last app taken from the queue gets ignored set to true.
                info.ignored = true;
            }
            // This is a static field on the accessibility service, and it is set before that app's
            // settings page opens.
            MyAccessibilityService.detailApp = info;
            appNameText.setText(info.label);
            if (info.icon != null) {
                appIconView.setImageDrawable(info.icon);
            }

            progressBar.setProgress(totalCount - pendingApps.size());
            countText.setText(activity.getString(R.string.killing, (totalCount
                    - pendingApps.size() + "/" + totalCount)));
            PackageUtils.openAppSettings(activity,
                    MyAccessibilityService.detailApp.packageName);
        }
    }

    private void initViews() {
        layoutParams = new WindowManager.LayoutParams();
        overlayView = new HomeKeyFrameLayout(activity);
        activity.getLayoutInflater().inflate(R.layout.kill_wait_view,
                overlayView);
        overlayView.findViewById(R.id.btnClose).setOnClickListener(this);
        countText = (TextView) overlayView.findViewById(R.id.tvBoostCount);
        appNameText = (TextView) overlayView.findViewById(R.id.tvAppName);
        appIconView = (ImageView) overlayView.findViewById(R.id.tvAppIcon);
        appContainer = overlayView.findViewById(R.id.appContainer);
        progressBar = (RoundProgressBar) overlayView
                .findViewById(R.id.roundProgressBar);

        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // The window is sized to the full display in pixels, so it covers the settings pages
        // opened beneath it.
        layoutParams.width = windowManager.getDefaultDisplay().getWidth();
        layoutParams.height = windowManager.getDefaultDisplay().getHeight();
        overlayView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The Home key closes the overlay the same way the close button does. Returning
                // false leaves the key unconsumed.
                if (keyCode == KeyEvent.KEYCODE_HOME) {
                    requestClose();
                }
                return false;
            }
        });
    }

    /**
     * Posts message 0 instead of calling the listener directly, so the close runs on the handler's
     * thread after any steps already queued.
     */
    private void requestClose() {
        handler.sendEmptyMessage(0);
    }

    /**
     * When the queue is empty, the activity is brought back from the application context, which
     * needs FLAG_ACTIVITY_NEW_TASK, and then a close is requested. Otherwise the next app is
     * posted as message 1.
     */
    private void advanceOrFinish() {
        if (pendingApps == null || pendingApps.isEmpty()) {
            Intent intent = new Intent(app, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            app.startActivity(intent);
            requestClose();
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * isShowing prevents adding the window twice. It becomes true even when addView throws, but
     * the callback is registered only when addView succeeds. The broadcast with isBoosting true is
     * sent on every call.
     */
    public void show() {
        if (!isShowing) {
            try {
                windowManager.addView(overlayView, layoutParams);
                app.setCallback(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isShowing = true;
        }
        activity.sendBroadcast(new Intent("com.lanlera.supersaver.boosting")
                .putExtra("isBoosting", true));
    }

    @Override
    public void onAppInfoReady(AppProcessInfo info) {
        // Clearing first restarts the animation from its beginning. The info argument is not used.
        appContainer.clearAnimation();
        appContainer.startAnimation(moveAnimation);
    }

    /**
     * Copies the list into the queue, so later changes to the caller's list do not affect it.
     * Resets the progress maximum, then posts the first step. With an empty list, that step does
     * nothing.
     */
    public void setApps(ArrayList<AppProcessInfo> apps) {
        pendingApps.clear();
        for (int i = 0; i < apps.size(); i++) {
            pendingApps.add(apps.get(i));
        }
        totalCount = pendingApps.size();
        progressBar.setMax(totalCount);
        handler.sendEmptyMessage(1);
    }

    /**
     * Mirrors show: it removes the window and clears the callback. isShowing becomes false even if
     * removal throws. The broadcast with isBoosting false is sent on every call.
     */
    public void hide() {
        if (isShowing) {
            try {
                windowManager.removeView(overlayView);
                app.setCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            isShowing = false;
        }
        activity.sendBroadcast(new Intent(
                "com.lanlera.supersaver.boosting").putExtra(
                "isBoosting", false));
    }

    /**
     * Only notifies the listener. Removing the window is left to whoever receives the finish.
     */
    public void notifyFinished() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnClose:
                requestClose();
                break;
            default:
                break;
        }
    }
}

package com.lanlera.supersaver;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen widget that shows the percentage of memory in use. Its boost button sends a
 * broadcast back to this same class.
 */
public class BoostWidget extends AppWidgetProvider {

    private Context context;
    /**
     * These fields are static so they carry over between receiver instances in the same process.
     * While updating is true, further clicks and onUpdate redraws are ignored.
     */
    private static boolean updating = false;
    static ComponentName widgetComponent = new ComponentName("com.lanlera.supersaver",
            "com.lanlera.supersaver.BoostWidget");
    private static long lastBoostTime = 0;


    // Runs on the main thread once the boost thread has finished
    Handler handler = new Handler() {

        // Ends a boost: redraws the static layout, clears the busy flag and starts the 5 s
        // cooldown. arg1 holds whole megabytes freed, and a toast appears only when it is above
        // zero.
        @Override
        public void handleMessage(Message msg) {
            updateWidget(context, false);
            updating = false;
            lastBoostTime = System.currentTimeMillis();
            if (msg.arg1 > 0) {
                Toast.makeText(context,
                        context.getString(R.string.memory_released, msg.arg1 + ""), Toast.LENGTH_SHORT).show();

            }
        }

    };

    /**
     * Builds the broadcast fired by the widget's boost button.
     */
    private PendingIntent createBoostIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, getClass());
        intent.setAction("click_btn_optimization");
        // FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so each redraw attaches a fresh
        // one for the button.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

    }


    private void updateWidget(Context context, boolean showAnim) {
        Logger.logError("BoostWidget", "updateWidget");
        RemoteViews views = buildWidgetViews(context, showAnim);
        if (views == null) return;
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        if (widgetManager != null) {
            widgetManager.updateAppWidget(widgetComponent, views);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        this.context = context;
        Logger.logError("BoostWidget", "onReceive");
        // Other actions are ignored, and so are clicks that arrive while a boost thread is still
        // running.
        if (!"click_btn_optimization".equals(intent.getAction()) || updating) return;
        // At most one boost every 5 seconds. abs() also blocks boosting when the clock has moved
        // backwards. A click 3000 ms after the last boost only gets the toast.
        if (Math.abs(System.currentTimeMillis() - lastBoostTime) > 5000) {
            startBoost(context);
        } else {
            Toast.makeText(context, R.string.no_need_boost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Percentage of total memory in use. For example, total 2048 MB and available 512 MB gives
     * 1536 * 100 / 2048 = 75. Multiplying before dividing keeps the integer result from truncating
     * to 0.
     */
    private int getUsedMemoryPercent(Context ctx) {
        long total;
        // ActivityManager.MemoryInfo.totalMem exists only from API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            total = mi.totalMem;
        } else {
            total = DeviceUtils.totalMemory;
        }
        long available = DeviceUtils.availableMemory(ctx);
        long used = total - available;
        return (int) (used * 100 / total);
    }

    private RemoteViews buildWidgetViews(Context context, boolean animMode) {
        RemoteViews views;
        if (animMode) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_anim_layout);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        }
        views.setOnClickPendingIntent(R.id.btn_optimization, createBoostIntent(context));
        int percent = getUsedMemoryPercent(context);
        views.setTextViewText(R.id.free_memory, percent + "%");
        // Usage of 80% or higher is drawn in red.
        if (percent >= 80) {
            views.setTextColor(R.id.free_memory, context.getResources().getColor(R.color.red2));
        } else {
            views.setTextColor(R.id.free_memory, context.getResources().getColor(R.color.white));
        }
        return views;
    }


    private void startBoost(Context context) {
        final long memoryBefore = DeviceUtils.availableMemory(context);
        // A fresh process has not loaded the saved white list yet
        WhiteListActivity.loadWhiteList(context);
        final ArrayList<PackageUtils.AppProcessInfo> apps = RunningAppActivity.getRunningApps(context, false, true);
        if (apps.size() > 0) {
            // The animated layout is shown before the thread starts. Setting updating keeps
            // onUpdate and further clicks from replacing it until the handler runs.
            updateWidget(context, true);
            updating = true;
            new Thread() {

                @Override
                public void run() {
                    List<String> names = new ArrayList<String>();
                    List<String> pids = new ArrayList<String>();
                    for (int i = 0; i < apps.size(); i++) {
                        names.add(apps.get(i).packageName);
                        pids.addAll(MService.getProcessIds(apps.get(i).packageName));
                    }

                    DeviceUtils.killProcesses(BoostWidget.this.context, names, pids);
                    final long memoryAfter = DeviceUtils.availableMemory(BoostWidget.this.context);
                    int released = 0;
                    // Only gains above 1 MiB are reported, rounded down to whole MiB. A gain of
                    // 3.5 MiB reports 3.
                    if (memoryAfter - memoryBefore > 1024 * 1024) {
                        released = (int) ((memoryAfter - memoryBefore) / (1024 * 1024));

                    }
                    handler.sendMessage(handler.obtainMessage(0, released, 0));

                }
            }.start();
        } else {
            Toast.makeText(context, R.string.no_need_boost, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Clears the busy flag when the last widget is removed.
        updating = false;
    }

    @Override
    public void onEnabled(Context context) {
        this.context = context;
        updating = false;
        Intent intent = new Intent(context, MService.class);
        context.startService(intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Logger.logError("BoostWidget", "onUpdate");
        this.context = context;
        if (!updating) {
            updateWidget(this.context, false);
        }
    }

}

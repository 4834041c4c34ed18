/*
 * Accessibility service that drives the system app-details screen to force-stop the one app held
 * in the static detailApp. Window-state changes are handled only while detailApp is set: a small
 * state machine finds the app's label and taps the Settings app's force-stop button, then taps OK
 * in the confirm dialog, then sends a global back. Every dead end, and the back step, calls
 * resetDetailApp, which reports the app to the application's callback, clears detailApp and
 * returns to state 0. On connect the service stores its own id in AppPrefs, so isServiceEnabled
 * can later check whether it is switched on.
 */
package com.lanlera.supersaver;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanlera.supersaver.PackageUtils.AppProcessInfo;

import java.util.List;

public class MyAccessibilityService  extends AccessibilityService {

	// 0: look for the force stop button, 1: confirm with OK, 2: go back
	private int state = 0;
	private static final String TAG = MyAccessibilityService.class.getSimpleName();
	/**
	 * Only ever set to null in this class, by resetDetailApp; while it is null,
	 * onAccessibilityEvent returns at once.
	 */
	public static AppProcessInfo detailApp;
    private MainApplication application;

    /**
     * Runs on success and on every failure path alike, so the callback receives the app without
     * learning whether the stop worked; state goes back to 0 for the next app.
     */
    private void resetDetailApp() {
        state = 0;
        if (detailApp != null) {
            MainApplication.AppInfoCallback callback = application.getCallback();
            if (callback != null) {
                callback.onAppInfoReady(detailApp);
            }
        }
        detailApp = null;
        Logger.logInfo(TAG, "ACC::onAccessibilityEvent reset detailApp = null");
    }

    /**
     * Returns false while no id is stored, as before onServiceConnected has saved one; otherwise
     * it matches the stored id against the ids of all enabled services.
     */
    public static boolean isServiceEnabled(Context context) {
        String accessibilityId =  AppPrefs.getInstance(context).getAccessibilityId();
        if (!TextUtils.isEmpty(accessibilityId)) {
            AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService (Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> accessibilityServices =
                accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            for (AccessibilityServiceInfo info : accessibilityServices) {
                if (accessibilityId.equals(info.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void performBack() {
        // Global actions need Jelly Bean or later; on older versions no back is sent, but
        // detailApp is still reset.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            boolean b = performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            Logger.logError(TAG, "GLOBAL_ACTION_BACK b= " + b);
        } 

        resetDetailApp();

    }

    // label of the force stop button in the system settings app
    private String getForceStopLabel() {
        String label = "";
        Resources settingsResources = null;
        try {
            settingsResources = getPackageManager().getResourcesForApplication("com.android.settings");
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();
        }
        if (settingsResources != null) {

            // Names are tried in order and the first that resolves in the Settings package wins;
            // if none resolves, or Settings cannot be loaded, the label stays empty.
            String[] ids = new String[] {"force_stop", "common_force_stop", "finish_application"};
            for (String id : ids) {
                int forceStopID = settingsResources.getIdentifier(id, "string", "com.android.settings");
                if (forceStopID != 0)  {
                    label = settingsResources.getString(forceStopID);
                    break;
                }
            }

        }      

        return label;  
    }

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		Logger.logInfo(TAG, "ACC::onAccessibilityEvent: " +  event.getEventType()
		+"state=" + state+ " "+ event.getPackageName());
        if (detailApp == null) {
            return;
        }
		if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED == event.getEventType()) {

			AccessibilityNodeInfo nodeInfo = event.getSource();
			Logger.logInfo(TAG, "ACC::onAccessibilityEvent: nodeInfo=" + nodeInfo);
            // A window event without a source node cannot be searched, so the run is abandoned.
            if (nodeInfo == null) {
                resetDetailApp();
                return;
            }

			if (state == 0) {
				String appName = detailApp.label;
				Logger.logInfo(TAG, " appName= " + appName);

                try {
                    // Blocks the event thread for 400 ms before searching the window.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                List<AccessibilityNodeInfo> appNameList = 
                        nodeInfo.findAccessibilityNodeInfosByText(appName);

                // If the app's label is not on screen, the window is taken not to be this app's
                // page and nothing is clicked.
                if (appNameList == null || appNameList.size() == 0) {
    			    nodeInfo.recycle();
                    Logger.logInfo(TAG, " appName not found ");
                    resetDetailApp();
                    return;
                }

				List<AccessibilityNodeInfo>nodeInfoList =
                        nodeInfo.findAccessibilityNodeInfosByText(getForceStopLabel());
				// Each enabled match is clicked and moves the state to 1; if no match is enabled,
				// state stays 0 and the check below goes back and resets.
				for (AccessibilityNodeInfo n : nodeInfoList) {
					if (n.isEnabled()) {
						n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
						n.recycle();
						Logger.logInfo(TAG, "click Force stop ");
						state = 1;
					}
				}

				if (state == 0) {
                    performBack();
				}

			} else if (state == 1) {
				List<AccessibilityNodeInfo>nodeInfoList = 
                        nodeInfo.findAccessibilityNodeInfosByText(getString(android.R.string.ok));
                // With no OK button in this window, the run ends without a back step.
                if (nodeInfoList == null || nodeInfoList.size() == 0) {
                    nodeInfo.recycle();
                    Logger.logInfo(TAG, " appName not found ");
                    resetDetailApp();
                    return;
                }

				for (AccessibilityNodeInfo node : nodeInfoList) {
					Logger.logError(TAG, "ACC::onAccessibilityEvent: button OK " + node);
					if (node.isEnabled()) {
					    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
					    node.recycle();
					    Logger.logInfo(TAG, "click  button ok ");
					    state = 2;
					}
				}

			} else if (state == 2) {
				// State 2 waits for the next window change after OK, then goes back and resets.
				performBack();
			} 

			nodeInfo.recycle();

		} 

	}

	@Override
	public void onInterrupt() {

	}

	@Override
	public void onServiceConnected() {

        String accessibilityId;
        // Before Jelly Bean a fixed component string stands in for getServiceInfo().getId().
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { 
            accessibilityId = getServiceInfo().getId();
        } else {
            accessibilityId = "com.lanlera.supersaver/.MyAccessibilityService";
        }

        AppPrefs.getInstance(getApplicationContext()).setAccessibilityId(accessibilityId);

	}

    @Override
    public void onCreate() {
        super.onCreate();
        application =(MainApplication)getApplication();
        // Each time the service is created it also starts MService.
        Intent i = new Intent(getApplicationContext(), MService.class);
        startService(i);
    }

}

/*
 * Tests the super boost path: MainActivity's boost adds an overlay window, the app opens each
 * ticked app's details screen in turn, and MyAccessibilityService clicks the force-stop controls
 * it finds. The service is fed fake windows from window(), and clicks on their nodes are recorded
 * in clicks. A shadow makes text search over those nodes behave like a device. enableService and
 * installSettings have to run before the boost, so the service counts as enabled and the settings
 * app's force-stop label can be resolved. Outcomes are read from started intents, the service's
 * global actions and the window manager's view list.
 */
package com.lanlera.supersaver;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Applies NodeTextSearchShadow to every test in this class, so the service's text lookups run over
 * the fake node trees.
 */
@Config(shadows = SuperBoostJobTest.NodeTextSearchShadow.class)
public class SuperBoostJobTest extends AppTestBase {

    /** A device finds nodes by text as View.findViewsWithText does: case-insensitive "contains", nothing for "". */
    @Implements(AccessibilityNodeInfo.class)
    public static class NodeTextSearchShadow extends ShadowAccessibilityNodeInfo {
        /**
         * The real node this shadow wraps. The search starts from it.
         */
        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // Null or empty text returns an empty list rather than every node.
            if (!TextUtils.isEmpty(text)) {
                collect(node, text.toLowerCase(), found);
            }
            return found;
        }

        private static void collect(AccessibilityNodeInfo node, String text, List<AccessibilityNodeInfo> found) {
            // Contains, not equals, on lower-cased text: a search for "Force stop" also matches
            // "Force stop?".
            if (node.getText() != null && node.getText().toString().toLowerCase().contains(text)) {
                found.add(node);
            }
            // Depth-first, so a parent is listed before its children, and children in index order.
            for (int i = 0; i < node.getChildCount(); i++) {
                collect(node.getChild(i), text, found);
            }
        }
    }

    /**
     * Texts of the nodes the service acted on, in order. Each test instance gets a fresh list.
     */
    private final List<String> clicks = new ArrayList<>();

    private void enableService() {
        // Stores the flattened component name of MyAccessibilityService in AppPrefs as the id to
        // look for.
        AppPrefs.getInstance(app).setAccessibilityId("com.lanlera.supersaver/.MyAccessibilityService");
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, MyAccessibilityService.class));
        // Makes the accessibility manager report this service as the only one enabled.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** The settings app as on a device: its "force_stop" string is "Force stop". */
    private void installSettings() {
        installApp("com.android.settings", "Settings", 1000, false, true);
        Resources own = app.getResources();
        // Resources for the settings package. Only the name force_stop resolves, to id 1, and
        // every other name gives 0. Any id returns "Force stop".
        ShadowPackageManager.resources.put("com.android.settings",
                new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        return name.equals("force_stop") ? 1 : 0;
                    }

                    @Override
                    public String getString(int id) {
                        return "Force stop";
                    }
                });
    }

    /** A settings window holding nodes with these texts; clicks on them are recorded. */
    private AccessibilityEvent window(String... texts) {
        // A root with one enabled child per text. The event below carries the root as its source.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (String text : texts) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setText(text);
            child.setEnabled(true);
            ((ShadowAccessibilityNodeInfo) Shadow.extract(child)).setOnPerformActionListener((action, args) -> clicks.add(text));
            ((ShadowAccessibilityNodeInfo) Shadow.extract(root)).addChild(child);
        }
        // A window state change is the event a newly shown window raises.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        return event;
    }

    private Intent nextStarted(MainActivity activity) throws Exception {
        Intent[] started = new Intent[1];
        // Polls until a start appears and consumes it, so successive calls return successive
        // starts.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private List<View> windows() {
        // Every view added through the window manager, in the order added. Used to find the
        // overlay and the hint.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void runApps() {
        installApp("com.example.mail", "Mail", 10010, true, false);
        installApp("com.example.game", "Game", 10011, true, false);
        installApp("com.example.keep", "Keep", 10012, true, false);
        runService("com.example.mail", 10010, 2001);
        runService("com.example.game", 10011, 2002);
        // The saved white list holds Keep, so the boost walks Mail and Game only.
        DeviceUtils.saveObject(app, new ArrayList<>(Arrays.asList("com.example.keep")), "whitelist");
    }

    /** Taps boost on the main screen with super boost and the service on; returns the screen. */
    private MainActivity boostWithService() throws Exception {
        runApps();
        enableService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // "White list(1)" shows the saved list is loaded before the boost is tapped.
        waitFor(() -> ((TextView) activity.findViewById(R.id.tvWhiteList)).getText().toString().equals("White list(1)"));
        activity.findViewById(R.id.btnBoost).performClick();
        return activity;
    }

    /** The overlay walks the apps through their details screens and the service force-stops each, then reports back. */
    @Test
    public void overlayWalksAppsAndServiceForceStopsEach() throws Exception {
        installSettings();
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        MainActivity activity = boostWithService();
        // The overlay is the last window the boost added.
        View overlay = windows().get(windows().size() - 1);
        String[][] apps = {{"com.example.mail", "Mail", "1/2"}, {"com.example.game", "Game", "2/2"}};
        for (String[] walked : apps) {
            // Each step opens "package:<name>" details, and the overlay counter reads i/2.
            Intent details = nextStarted(activity);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
            assertEquals("package:" + walked[0], details.getDataString());
            assertEquals("Stopping apps: " + walked[2], ((TextView) overlay.findViewById(R.id.tvBoostCount)).getText().toString());
            // Details window: the service clicks Force stop.
            service.onAccessibilityEvent(window("App info", walked[1], "Force stop"));
            // Confirm window: the service clicks OK.
            service.onAccessibilityEvent(window("Force stop?", "Cancel", "OK"));
            // Details again after the confirm. No click follows, and the single back per app
            // checked below comes from this point of the step.
            service.onAccessibilityEvent(window("App info", walked[1], "Force stop"));
            // Two seconds of main-looper time let the walk move on to the next app.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }

        // Force stop then OK for each app, in walk order.
        assertEquals(Arrays.asList("Force stop", "OK", "Force stop", "OK"), clicks);
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
        // After the last app a result screen starts with "2 apps killed", followed by
        // MainActivity.
        assertEquals("2 apps killed", nextStarted(activity).getStringExtra("result"));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertFalse(windows().contains(overlay));
    }

    /** The close button ends the walk early: the overlay goes and the result opens. */
    @Test
    public void closingTheOverlayEndsTheWalk() throws Exception {
        MainActivity activity = boostWithService();
        View overlay = windows().get(windows().size() - 1);
        // The walk has begun with Mail before the close button is tapped.
        assertEquals("package:com.example.mail", nextStarted(activity).getDataString());

        overlay.findViewById(R.id.btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windows().contains(overlay));
        // Ending early still opens RunningAppActivity with the result.
        assertEquals(RunningAppActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** The service acts only on the details window showing the app's label, and goes back when it finds no force-stop button. */
    @Test
    public void serviceActsOnlyOnTheAppsDetailsWindow() throws Exception {
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        List<String> reported = new ArrayList<>();
        ((MainApplication) app).setCallback(info -> reported.add(info.label));
        PackageUtils.AppProcessInfo mail = new PackageUtils.AppProcessInfo();
        mail.label = "Mail";

        // Sets the app whose details window is expected, and sets it again before the second event
        // so both events start alike.
        MyAccessibilityService.detailApp = mail;
        // This window shows Game, not the label Mail, so nothing is clicked.
        service.onAccessibilityEvent(window("App info", "Game", "Force stop"));
        MyAccessibilityService.detailApp = mail;
        // The label matches, but without installSettings force_stop resolves to no button, so the
        // service performs one back.
        service.onAccessibilityEvent(window("App info", "Mail", "Force stop"));

        assertEquals(Collections.emptyList(), clicks);
        // The callback reports Mail after both events, the non-matching one included.
        assertEquals(Arrays.asList("Mail", "Mail"), reported);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    /** Without the service, "kill" asks to enable it; Enable opens accessibility settings under a hint that a touch removes. */
    @Test
    public void enableOpensAccessibilitySettingsWithHint() throws Exception {
        installApp("com.example.mail", "Mail", 10010, true, false);
        runService("com.example.mail", 10010, 2001);
        RunningAppActivity activity = Robolectric.buildActivity(RunningAppActivity.class).setup().get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The window count before the tap lets the hint be found by index.
        int windowsBefore = windows().size();

        activity.findViewById(R.id.llBtn).performClick();
        // Enable in the dialog opens accessibility settings and adds a hint window.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEnable).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
        assertEquals(windowsBefore + 1, windows().size());

        View hint = windows().get(windowsBefore);
        // One touch on the hint removes it, restoring the earlier count.
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(windowsBefore, windows().size());
        // No background package is recorded, since asking to enable the service kills nothing.
        assertNull(activities.getBackgroundPackage());
    }
}

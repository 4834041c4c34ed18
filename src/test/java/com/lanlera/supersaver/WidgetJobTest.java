/*
 * Robolectric tests of BoostWidget. A widget is created through the AppWidgetManager shadow, and
 * its free_memory text is read for the used-memory percent and its colour. Clicks arrive as
 * broadcasts with the action click_btn_optimization. KillFreesMemoryShadow and
 * WidgetProviderShadow are installed for every test; the latter lets updates sent to the whole
 * provider reach the created widget. After each broadcast, settle(0) runs the queued work before
 * the widget or the toasts are checked.
 */
package com.lanlera.supersaver;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = {KillFreesMemoryShadow.class, WidgetProviderShadow.class})
public class WidgetJobTest extends AppTestBase {
    private ShadowAppWidgetManager widgets;

    @Before
    public void widgetHost() {
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The widget shows the used percent; its button kills running apps but the saved white list, toasts the MB freed, then waits 5 s. */
    @Test
    public void widgetShowsPercentAndBoostsOncePerFiveSeconds() throws Exception {
        installApp("com.example.game", "Game", 10050, true, false);
        runService("com.example.game", 10050, 4242);
        installApp("com.example.home", "Home", 10051, true, false);
        runService("com.example.home", 10051, 4243);
        // Only Home is saved as white-listed, which leaves Game as the app for the boost to kill.
        DeviceUtils.saveObject(app, new ArrayList<>(List.of("com.example.home")), "whitelist");
        int widget = widgets.createWidget(BoostWidget.class, R.layout.widget_layout);
        assertEquals("62%", percent(widget).getText().toString());

        click();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // getBackgroundPackage returns the last package passed to killBackgroundProcesses, so Game
        // was killed.
        assertEquals("com.example.game", activities.getBackgroundPackage());
        assertEquals(app.getString(R.string.memory_released, "" + KillFreesMemoryShadow.FREED_MB), ShadowToast.getTextOfLatestToast());
        assertEquals("60%", percent(widget).getText().toString());

        // Clearing the toasts means the next assertion can only see a toast from the second click.
        ShadowToast.reset();
        // This click comes at once, inside the 5 s wait, so it only toasts no_need_boost.
        click();
        assertEquals(app.getString(R.string.no_need_boost), ShadowToast.getTextOfLatestToast());
    }

    /** The percent is red from 80% used and white again below, and a click with no running app only toasts "no need". */
    @Test
    public void redFromEightyPercentAndNoBoostWithoutRunningApps() throws Exception {
        setMemory(4096, 819);
        int widget = widgets.createWidget(BoostWidget.class, R.layout.widget_layout);
        assertEquals("80%", percent(widget).getText().toString());
        assertEquals(app.getColor(R.color.red2), percent(widget).getCurrentTextColor());
        // With 819 the percent shows 80%, and with 820 it shows 79%. One more free unit moves the
        // used share from 3277/4096 (80.004%) to 3276/4096 (79.98%), so the percent is cut rather
        // than rounded, and red begins at exactly 80.
        setMemory(4096, 820);
        // An update broadcast naming this widget id redraws it with the new memory figures.
        app.sendBroadcast(new Intent(app, BoostWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widget}));
        settle(0);
        assertEquals("79%", percent(widget).getText().toString());
        assertEquals(app.getColor(R.color.white), percent(widget).getCurrentTextColor());

        click();
        assertEquals(app.getString(R.string.no_need_boost), ShadowToast.getTextOfLatestToast());
        // No package was passed to killBackgroundProcesses.
        assertNull(activities.getBackgroundPackage());
    }

    // Returns the free_memory TextView from the views last applied to the widget.
    private TextView percent(int widget) {
        return widgets.getViewFor(widget).findViewById(R.id.free_memory);
    }

    // Sends the boost action to BoostWidget and runs the queued work before returning.
    private void click() throws Exception {
        app.sendBroadcast(new Intent(app, BoostWidget.class).setAction("click_btn_optimization"));
        settle(0);
    }
}

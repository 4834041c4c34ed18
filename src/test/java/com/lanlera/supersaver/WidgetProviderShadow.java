/*
 * Sends an update addressed to a provider's ComponentName on to the id-based overload, for every
 * widget id of that provider, so BoostWidget's provider-wide updates reach the widgets that the
 * tests create.
 */
package com.lanlera.supersaver;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager drops updates addressed to a provider; a device applies them to
 * each of the provider's widgets, as done here.
 */
@Implements(AppWidgetManager.class)
public class WidgetProviderShadow extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}

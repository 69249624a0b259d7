/*
 * Stand-in for the home screen and the system around the widget. Robolectric's AppWidgetManager drops
 * updateAppWidget(ComponentName, RemoteViews), the form WidgetProvider uses: this shadow replaces each placed
 * widget's views with it, as a real host does, and applies partiallyUpdateAppWidget onto them. settle() plays the system: it delivers the broadcasts and runs the services
 * that the app started, as Android would, until nothing is left.
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;

import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        setAlwaysRecreateViewsDuringUpdate(true);
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int id : appWidgetIds) {
            views.reapply(getViewFor(id).getContext(), getViewFor(id));
        }
    }

    public static void settle(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Drives the widget's background weather refresh through AlarmManager. schedulePeriodicRefresh
 * requests data at once through WeatherClientService and arms an inexact alarm. That alarm later
 * fires a PERIODIC_ALARM_ACTION broadcast back to this receiver, which makes the same request if
 * refresh is still enabled. cancelPeriodicRefresh rebuilds the same intent to remove that alarm.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.WidgetConfig;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Schedules a repeating alarm to refresh weather data.
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final int ONE_SECOND_MS = 1000;
    public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
    /**
     * Derived sizes: 60 × 1000 gives 60,000 ms per minute, and 60 × 60,000 gives 3,600,000 ms per
     * hour.
     */
    public static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    public static final long LONG_INTERVAL_MS = 1000000L;
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.WeatherClockWidgetDaisy.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both the global switch and the refresh setting are checked before the intent, so a
        // disabled widget ignores even malformed broadcasts.
        if(!WidgetConfig.isEnabled() || !AppUtils.isRefreshEnabled(context)) {
            return;
        }

        if (intent == null || intent.getAction()==null) {
            return;
        }

        switch (intent.getAction()) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startWithAction(context, "com.weather.widget.WeatherClockWidgetDaisyservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    public static void schedulePeriodicRefresh(Context context) {

        if(!WidgetConfig.isEnabled()) {
            return;
        }

        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        WeatherClientService.startWithAction(context, "com.weather.widget.WeatherClockWidgetDaisyservice.REQUEST_WEATHER_DAT");

        // Schedule a repeating alarm every half hour.
        final Intent refreshIntent = new Intent(context, PeriodicRefreshReceiver.class)
                .setAction(PERIODIC_ALARM_ACTION);
        final PendingIntent pendingRefreshIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first makes each call restart the countdown: a call at elapsed time 1,000,000
        // ms puts the first alarm at 1,000,000 + 1,800,000 = 2,800,000 ms, whatever was armed
        // before.
        alarmMgr.cancel(pendingRefreshIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so a due alarm waits
        // until the device is awake; inexact repeating lets the system batch it near each
        // half-hour mark.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
                AlarmManager.INTERVAL_HALF_HOUR, pendingRefreshIntent);
    }

    public static void cancelPeriodicRefresh(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent refreshIntent = new Intent(context, PeriodicRefreshReceiver.class)
                .setAction(PERIODIC_ALARM_ACTION);
        // The intent has the same component and action as the scheduling one, which is how the
        // armed alarm is matched; unlike scheduling, this path is not gated by WidgetConfig.
        alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }
}

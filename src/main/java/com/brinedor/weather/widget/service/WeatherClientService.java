/*
 * Started service that turns widget actions into work. It fetches weather from the main app and
 * broadcasts it, hands refresh and skin taps to WidgetProvider, and opens the main app or its
 * store page. Each start is handled at once in onStartCommand on the main thread. Returning
 * START_NOT_STICKY means the system does not recreate the service with a null intent after killing
 * it.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

/**
 * Every widget button and the weather request go through here.
 */
public class WeatherClientService extends Service {

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action does nothing, and an action that matches no case falls
        // through the switch to the same return.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.WeatherClockWidgetDaisyservice.REQUEST_WEATHER_DAT": {
                WeatherSetModel model = WeatherDataManager.getInstance(this).getWeatherSetModel();
                // Null means the provider gave no data or could not be reached, so nothing is
                // broadcast.
                if (model != null) {
                    sendBroadcast(new Intent("com.weather.widget.WeatherClockWidgetDaisy.ACTION_UPDATE_WEATHER")
                            .putExtra("INTENT_KEY_DATA", model));
                }
                break;
            }
            case "com.weather.widget.WeatherClockWidgetDaisy.CLICK_REFRESH": {
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            }
            case "com.weather.widget.WeatherClockWidgetDaisy.CLICK_SKIN": {
                WeatherConfig config = WeatherDataManager.getInstance(this).getWeatherConfig();
                // The background is written before the broadcast below, so it is already in
                // preferences when WidgetProvider handles the tap; a null config leaves the stored
                // value as it was.
                if (config != null) {
                    PrefsUtils.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", config.getWidgetBackground());
                }
                WidgetProvider.sendBroadcastAction(this, action);
                break;
            }
            case "com.weather.widget.WeatherClockWidgetDaisy.CLICK_SETTING": {
                new WidgetProvider().openMainApp(this);
                break;
            }
            case "com.weather.widget.WeatherClockWidgetDaisy.CLICK_WIDGET": {
                // Without the main app, the tap opens its store listing. FLAG_ACTIVITY_NEW_TASK is
                // required because a Service has no task of its own to start an activity in.
                if (AppUtils.isMainAppInstalled(this)) {
                    new WidgetProvider().openMainApp(this);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brinedor.temperature.weather"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            }
        }
        return START_NOT_STICKY;
    }
}

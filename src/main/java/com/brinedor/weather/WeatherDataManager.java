/*
 * Fetches the weather set and the widget config from the main weather app by calling its content
 * provider with a method name. getInstance builds a new manager on each call and keeps only the
 * application context, so no Activity or Service is held. Both getters go through call(), which
 * gives null when the provider returns no Bundle or anything throws, so callers must check for
 * null.
 */
package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Asks the main weather app for its data; each answer is the Parcelable under the method's name.
 */
public class WeatherDataManager {

    private static final Uri PROVIDER_URI = Uri.parse("content://com.brinedor.temperature.weather.provider");

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static WeatherDataManager getInstance(Context context) {
        return new WeatherDataManager(context.getApplicationContext());
    }

    public WeatherSetModel getWeatherSetModel() {
        return call("getWeatherSetModel");
    }

    public WeatherConfig getWeatherConfig() {
        return call("getWeatherConfig");
    }

    private <T> T call(String method) {
        try {
            Bundle bundle = context.getContentResolver().call(PROVIDER_URI, method, null, null);
            if (bundle == null) {
                return null;
            }
            // The Bundle comes from another process, and without this class loader it could not
            // rebuild WeatherSetModel or WeatherConfig.
            bundle.setClassLoader(WeatherDataManager.class.getClassLoader());
            return bundle.getParcelable(method);
        } catch (Exception e) {
            // the main app is not installed
            return null;
        }
    }
}

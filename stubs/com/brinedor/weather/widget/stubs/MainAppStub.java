/*
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another program that this project does
 * not hold: a ContentProvider for its authority that answers WeatherDataManager's calls with the WeatherSetModel
 * and WeatherConfig that its caller gave to install(), and calls that install it in Robolectric (package, launcher
 * activity, provider) and remove it.
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * install keeps the model and config in static fields, so every instance answers with the values
 * from the last install; call ignores arg and extras and returns, keyed by the method name, the
 * config for getWeatherConfig and the model for any other method, while remove leaves both fields
 * set.
 */
public class MainAppStub extends ContentProvider {

    public static final String PACKAGE = "com.brinedor.temperature.weather";

    private static WeatherSetModel weatherSetModel;
    private static WeatherConfig weatherConfig;

    public static void install(Context context, WeatherSetModel model, WeatherConfig config) {
        weatherSetModel = model;
        weatherConfig = config;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        pm.addProviderIfNotPresent(new ComponentName(PACKAGE, MainAppStub.class.getName())).authority = PACKAGE + ".provider";
    }

    public static void remove(Context context) {
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
        ShadowContentResolver.reset();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(method, "getWeatherConfig".equals(method) ? weatherConfig : weatherSetModel);
        return bundle;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

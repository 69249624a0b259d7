/*
 * Renders the home-screen weather widget and handles its broadcasts. onReceive dispatches custom
 * actions: a data update redraws from a parcelled WeatherSetModel, while the other actions give
 * refresh feedback, reload the background, or rebind the settings icon and the whole-widget click.
 * updateWidget pushes a full RemoteViews to every instance of this provider, then layers partial
 * updates on top. Lifecycle callbacks tie the PeriodicRefreshReceiver alarm to whether any widget
 * instance exists, and every click target is a PendingIntent to WeatherClientService.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.DateUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.util.ThemeUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Sends an implicit broadcast that carries only the action string, which onReceive below
     * switches on. Any exception from sending is printed and swallowed, so callers in other
     * receivers keep running.
     */
    public static void sendBroadcastAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        }catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Set to true by updateWidget once it has a weather model; while it is true on this instance,
     * onUpdate does not redraw from cached data. Nothing in this class sets it back to false.
     */
    private boolean updatingWeather = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        final String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.WeatherClockWidgetDaisy.ACTION_UPDATE_WEATHER":

                // The extra may be absent; updateWidget returns early on a null model. It does not
                // read the -1 id, because every instance is redrawn.
                WeatherSetModel model = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, model);
                break;
            case "com.weather.widget.WeatherClockWidgetDaisy.CLICK_REFRESH": {
                EventLogger.logEvent("点击刷新按钮");
                refreshWidget(context);
                break;
            }
            case "com.weather.widget.WeatherClockWidgetDaisy.CLICK_SKIN": {
                applyBackgroundSkin(context);
                break;
            }
            case "com.weather.widget.WeatherClockWidgetDaisy.INSTALLED_MAINAPP": {

                // The main app is now present, so the settings icon and the whole-widget click are
                // rebound to the installed-app targets without a full redraw.
                bindSettingsButton(context);
                bindWidgetClick(context);

                break;
            }
            case "com.weather.widget.WeatherClockWidgetDaisy.REMOVE_MAINAPP": {
                EventLogger.logEvent("移除主天气app");
                // Switches to the logo icon and the fallback click; both send the same service
                // intent.
                showLogoWithClick(context);
                bindWidgetClickFallback(context);
                break;
            }
            default: {

            }
        }
    }

    /**
     * Holds the last value read from preferences by applyBackgroundSkin and is overwritten on each
     * call.
     */
    private String background;

    private void applyBackgroundSkin(Context context) {
        background = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // A null or empty stored string leaves the current background unchanged. Otherwise the
        // string is decoded to a bitmap, passed through processBitmap with 2, and pushed as a
        // partial update to every widget id of this provider.
        if (background != null && !background.equals("")) {
            RemoteViews view = new RemoteViews(context.getPackageName(),
                    R.layout.weather_widget);
            view.setImageViewBitmap(R.id.widget_background, BitmapUtils.processBitmap(BitmapUtils.decodeBitmap(background), 2));
            ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(weatherWidget), view);
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Scheduling also sends an immediate weather-data request to WeatherClientService before
        // the alarm is armed.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // Last thing to do. Update all the App Widgets routed to this provider.
        if (!updatingWeather) {
            // Redraws from the data manager's cached model without waiting for the requested
            // fetch; a null cache skips the redraw.
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }

        }
    }


    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        // Runs when the first instance is added, starting the immediate request and the half-hour
        // alarm.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        // Runs after the last instance is removed: the service is stopped and the alarm cancelled
        // before the base class handles the broadcast.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * Gives click feedback. The refresh icon is hidden and a progress view shown, and the refresh
     * is rescheduled, which requests data now. A Timer restores the icon after 5000 ms whether or
     * not data arrived.
     */
    private void refreshWidget(final Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        view.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        view.setViewVisibility(R.id.progress, View.VISIBLE);
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                RemoteViews view = new RemoteViews(context.getPackageName(),
                        R.layout.weather_widget);
                ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
                view.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                view.setViewVisibility(R.id.progress, View.GONE);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(weatherWidget), view);
                // Cancelling the Timer after its single task ends the Timer's background thread.
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 5000);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // This partial update shows the progress state at once; the restore runs on the Timer
        // thread 5 s later.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(weatherWidget), view);
    }

    /**
     * The appWidgetId argument is not read; the view goes to every instance through the provider
     * ComponentName. Nothing is drawn if the set model, its weather model or the app's
     * WeatherConfig is null.
     */
    public void updateWidget(final Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        if (weatherSetModel == null)
            return;

        final WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null)
            return;

        updatingWeather = true;

        final WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
        if (weatherConfig == null)
            return;

        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);

        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        view.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        view.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        view.setViewVisibility(R.id.loading_error, View.GONE);
        view.setTextViewText(R.id.city, weatherModel.getCity());
        view.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);
        view.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));
        // Unit 0 selects the plain temperature getters, and any other value selects the Fah ones.
        // The int cast truncates toward zero, so 21.7 shows as 21° and -3.6 as -3°.
        if (weatherConfig.getTemperatureUnit() == 0) {
            view.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), ThemeUtils.getTypeface(), textSize, Color.WHITE));
        } else {
            view.setImageViewBitmap(R.id.temp, BitmapUtils.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), ThemeUtils.getTypeface(), textSize, Color.WHITE));
        }

        // This first call puts the skin and refresh click intents into the view sent by
        // updateAppWidget. Its own partial updates for the settings icon and widget click run
        // before that full update replaces them.
        bindControlButtons(context, view);

        //加载每日预报
        WeatherDailyModel dailyModel = weatherSetModel.getDailyModel();
        if (dailyModel != null && dailyModel.getWeathers() != null) {
            // Only the first five daily entries are used. For example, eight entries become
            // indices 0–4: index 0 fills the max/min header, and indices 1–4 become up to four
            // forecast rows.
            List<WeatherDailyModel.WeatherDailyInfo> models = dailyModel.getWeathers().size() > 5 ? dailyModel.getWeathers().subList(0, 5) : dailyModel.getWeathers();
            view.removeAllViews(R.id.linearLayout);//移除所有日期天气
            for (int i = 0; i < models.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = models.get(i);
                if (i == 0) {
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        view.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        view.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                } else {
                    RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        item.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                    item.setTextViewText(R.id.item_week, DateUtils.formatWeekDay(info.getDt()));
                    item.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));
                    view.addView(R.id.linearLayout, item);
                }
            }
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // updateAppWidget replaces the whole layout for every instance, which drops anything set
        // only by earlier partial updates.
        manager.updateAppWidget(weatherWidget, view);
        // partial updates, after the full one that they add to
        applyBackgroundSkin(context);
        // The second call reissues the settings-icon and widget-click partial updates after the
        // full update. The skin and refresh intents it sets on view are not pushed again, because
        // the full update already carries them.
        bindControlButtons(context, view);
    }


    /**
     * Maps a weather icon id to a drawable. Ids outside 1–19, including 0 and negatives, keep the
     * default clear icon, and several ids share one icon; for example, 11, 12, 13, 14 and 19 all
     * give rain.
     */
    public int getWeatherIconRes(int id) {
        int res = R.mipmap.clear;
        switch (id) {
            case 1:
                res = R.mipmap.nt_clear;
                break;
            case 2:
                res = R.mipmap.fewclouds;
                break;
            case 3:
                res = R.mipmap.nt_fewclouds;
                break;
            case 4:
                res = R.mipmap.scatteredclouds;
                break;
            case 5:
                res = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                res = R.mipmap.brokenclouds;
                break;
            case 7:
                res = R.mipmap.brokenclouds;
                break;
            case 8:
                res = R.mipmap.fog;
                break;
            case 9:
                res = R.mipmap.fog;
                break;
            case 10:
                res = R.mipmap.hazy;
                break;
            case 11:
                res = R.mipmap.rain;
                break;
            case 12:
                res = R.mipmap.rain;
                break;
            case 13:
                res = R.mipmap.rain;
                break;
            case 14:
                res = R.mipmap.rain;
                break;
            case 15:
                res = R.mipmap.snow;
                break;
            case 16:
                res = R.mipmap.tstorms;
                break;
            case 17:
                res = R.mipmap.snow;
                break;
            case 18:
                res = R.mipmap.snow;
                break;
            case 19:
                res = R.mipmap.rain;
                break;
        }
        return res;
    }

    /**
     * Starts the main app's launcher activity in a new task with the activities above it cleared.
     * A null launch intent when the package is missing throws inside the try and is printed and
     * ignored.
     */
    public void openMainApp(final Context context) {
        try {
            PackageManager pManager = context.getPackageManager();
            Intent mIntent = pManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the logo in the settings slot and makes it send CLICK_WIDGET to WeatherClientService.
     * That is the same intent as the whole-widget click, so both targets share one PendingIntent.
     */
    public void showLogoWithClick(final Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        view.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);

        Intent clickIntent = new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.WeatherClockWidgetDaisy.CLICK_WIDGET");

        try {
            // All click PendingIntents here use request code 0 with FLAG_UPDATE_CURRENT, so they
            // differ only by action; reusing an action reuses and updates the existing
            // PendingIntent.
            PendingIntent pendingClickIntent = PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            view.setOnClickPendingIntent(R.id.iv_setting, pendingClickIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(weatherWidget), view);
    }

    /**
     * Installed-app variant of the settings slot: the settings icon, sending CLICK_SETTING to the
     * service.
     */
    public void bindSettingsButton(final Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);
        view.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);

        Intent clickIntent = new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.WeatherClockWidgetDaisy.CLICK_SETTING");

        PendingIntent pendingClickIntent = PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        view.setOnClickPendingIntent(R.id.iv_setting, pendingClickIntent);

        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(weatherWidget), view);
    }

    /**
     * Binds the whole relativeLayout to CLICK_WIDGET for when the main app is absent.
     * PendingIntent creation is wrapped, so a failure still pushes the view, just without a click
     * target.
     */
    public void bindWidgetClickFallback(final Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);

        Intent clickIntent = new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.WeatherClockWidgetDaisy.CLICK_WIDGET");
        try {
            PendingIntent pendingClickIntent = PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            view.setOnClickPendingIntent(R.id.relativeLayout, pendingClickIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(weatherWidget), view);
    }

    /**
     * Same binding as the fallback but without the try; used when the main app is installed.
     */
    public void bindWidgetClick(final Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.weather_widget);

        Intent clickIntent = new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.WeatherClockWidgetDaisy.CLICK_WIDGET");

        PendingIntent pendingClickIntent = PendingIntent.getService(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        view.setOnClickPendingIntent(R.id.relativeLayout, pendingClickIntent);

        ComponentName weatherWidget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(weatherWidget), view);
    }

    /**
     * Chooses the settings-slot look and the whole-widget click by whether the main app is
     * installed, and pushes each as its own partial update. It then sets the skin and refresh
     * click intents only on the given view, which the caller must push.
     */
    private void bindControlButtons(final Context context, RemoteViews view) {
        if (!AppUtils.isMainAppInstalled(context)) {
            // 未安装主app
            showLogoWithClick(context);
        } else {
            bindSettingsButton(context);

        }

        if (!AppUtils.isMainAppInstalled(context)) {
            // 未安装主app
            bindWidgetClickFallback(context);
        } else {
            bindWidgetClick(context);
        }

        Intent clickIntent_skin = new Intent(context, WeatherClientService.class);
        clickIntent_skin.setAction("com.weather.widget.WeatherClockWidgetDaisy.CLICK_SKIN");
        PendingIntent pendingClickIntent_skin = PendingIntent.getService(context, 0, clickIntent_skin, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.iv_skin, pendingClickIntent_skin);

        Intent clickIntent_refresh = new Intent(context, WeatherClientService.class);
        clickIntent_refresh.setAction("com.weather.widget.WeatherClockWidgetDaisy.CLICK_REFRESH");
        PendingIntent pendingClickIntent_refresh = PendingIntent.getService(context, 0, clickIntent_refresh, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.iv_refresh, pendingClickIntent_refresh);
    }
}

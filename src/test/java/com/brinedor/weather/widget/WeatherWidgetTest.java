/*
 * Robolectric tests that drive the widget end to end. MainAppStub plays the main app's provider,
 * the HomeScreen shadow hosts the widget's views, and HomeScreen.settle delivers broadcasts and
 * runs started services after each action. click and send clear recorded broadcasts first, so
 * weatherArrived sees only an ACTION_UPDATE_WEATHER caused by that action. A test must set
 * background before installMainApp, and view() reads the widget placed last.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.stubs.HomeScreen;
import com.brinedor.weather.widget.stubs.MainAppStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class WeatherWidgetTest {

    /**
     * Must equal the market link that WeatherClientService opens when the main app is missing;
     * MainAppStub.PACKAGE is that same package name.
     */
    private static final String STORE = "market://details?id=" + MainAppStub.PACKAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Base64 background for the stub's WeatherConfig; it stays null unless a test sets it first.
     */
    private String background;
    private int widgetId;

    /** Seven days from a Monday: day i has max 25 - 5i, min 10 - 5i °C. */
    private void installMainApp(int temperatureUnit) {
        List<WeatherDailyInfo> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Days are 86400 s apart and day i has icon id i; for example i = 1 gives 20/5 and i =
            // 6 gives -5/-20.
            days.add(new WeatherDailyInfo(1767614400L + i * 86400L, 25 - 5 * i, 10 - 5 * i, i));
        }
        MainAppStub.install(app, new WeatherSetModel(new WeatherModel("Lisbon", "Few clouds", 2, 18.6),
                new WeatherDailyModel(days)), new WeatherConfig(temperatureUnit, background));
    }

    private void placeWidget() {
        // Services started while the widget is created are only recorded until HomeScreen.settle
        // runs them, and the first test reads them in that state.
        widgetId = home.createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    private void showWeather(int temperatureUnit) {
        installMainApp(temperatureUnit);
        placeWidget();
        HomeScreen.settle(app);
    }

    private View view(int id) {
        return home.getViewFor(widgetId).findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private View firstForecastDay() {
        // The tests expect this first row to show the second day of the data, not the first.
        return ((ViewGroup) view(R.id.linearLayout)).getChildAt(0);
    }

    private void send(Intent intent) {
        // Clearing first means weatherArrived reports only this broadcast and the work it set off.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(intent);
        HomeScreen.settle(app);
    }

    /** Robolectric registers manifest receivers without their data scheme: the system's delivery is named here. */
    private void sendPackageBroadcast(String action) {
        // The package: URI carries the main app's name as data, the form that package-added and
        // package-removed broadcasts take.
        send(new Intent(action, Uri.parse("package:" + MainAppStub.PACKAGE)).setClass(app, InstallationReceiver.class));
    }

    private void click(int id) {
        shadowOf(app).clearBroadcastIntents();
        // performClick sends whatever pending intent the widget bound to the view, and settle then
        // delivers it and runs any service it starts.
        view(id).performClick();
        HomeScreen.settle(app);
    }

    private boolean weatherArrived() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.weather.widget.WeatherClockWidgetDaisy.ACTION_UPDATE_WEATHER".equals(i.getAction()));
    }

    private String startedActivity() {
        // An activity must have been started, since a null intent here would throw. A store link
        // is recognised by its data URI, and a launch of the main app by its component's package.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getData() != null ? intent.getData().toString() : intent.getComponent().getPackageName();
    }

    private int settingImage() {
        // Resource id that Robolectric's drawable shadow recorded for the setting icon's image.
        return shadowOf(((ImageView) view(R.id.iv_setting)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetPlacedShowsCurrentWeatherAndSchedulesRefresh() {
        installMainApp(0);
        placeWidget();

        assertEquals("Lisbon", text(view(R.id.relativeLayout), R.id.city));
        assertEquals("com.weather.widget.WeatherClockWidgetDaisyservice.REQUEST_WEATHER_DAT",
                shadowOf(app).getNextStartedService().getAction());
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarms.getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void weatherArrivesAsForecastOfFiveDaysAtMost() {
        showWeather(0);

        assertEquals(View.GONE, view(R.id.loading_error).getVisibility());
        assertEquals("Few clouds", text(view(R.id.relativeLayout), R.id.weather_des));
        // The header's max/min is checked against day 0 of the data, 25/10 °C.
        assertEquals("25°/10°", text(view(R.id.relativeLayout), R.id.max_min));
        // Seven days of data give four forecast rows, and the first row is the second day, Tue, at
        // 20°/5°.
        assertEquals(4, ((ViewGroup) view(R.id.linearLayout)).getChildCount());
        assertEquals("Tue", text(firstForecastDay(), R.id.item_week));
        assertEquals("20°/5°", text(firstForecastDay(), R.id.item_temp));
    }

    @Test
    public void fahrenheitShownWhenConfigSaysSo() {
        showWeather(1);

        // Uses 9/5 + 32: 25 °C gives 77, 10 °C gives 50, and the second day's 20 °C and 5 °C give
        // 68 and 41.
        assertEquals("77°/50°", text(view(R.id.relativeLayout), R.id.max_min));
        assertEquals("68°/41°", text(firstForecastDay(), R.id.item_temp));
    }

    @Test
    public void tapRefreshShowsProgressRequestsWeatherThenIconAgain() throws InterruptedException {
        showWeather(0);
        // With the main app gone, this refresh gets no data, so only the progress and icon states
        // are checked.
        MainAppStub.remove(app);

        click(R.id.iv_refresh);
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        // Polls up to 70 times at 100 ms, about 7 s, until the refresh icon is visible again,
        // because it comes back some time after the tap.
        for (int i = 0; i < 70 && view(R.id.iv_refresh).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
        }
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        // The earlier weather stays on screen after a refresh that got nothing.
        assertEquals("Lisbon", text(view(R.id.relativeLayout), R.id.city));
        installMainApp(0);
        click(R.id.iv_refresh);
        assertTrue(weatherArrived());
    }

    @Test
    public void tapSkinStoresAndAppliesMainAppBackground() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        background = Base64.encodeToString(Files.readAllBytes(Paths.get("src/main/res/mipmap/clear.png")), Base64.DEFAULT);
        showWeather(0);
        // Placing the widget does not apply the config's background; only the skin tap does.
        assertNull(((ImageView) view(R.id.widget_background)).getDrawable());

        click(R.id.iv_skin);
        assertEquals(background, app.getSharedPreferences("weather_widget", 0).getString("KEY_LASTEST_WIDGET_BACKGROUND", null));
        assertNotNull(((ImageView) view(R.id.widget_background)).getDrawable());
        assertEquals("Lisbon", text(view(R.id.relativeLayout), R.id.city));
        // A widget placed afterwards shows the stored background too.
        placeWidget();
        HomeScreen.settle(app);
        assertNotNull(((ImageView) view(R.id.widget_background)).getDrawable());
    }

    @Test
    public void tapSettingsOpensMainApp() {
        showWeather(0);

        click(R.id.iv_setting);
        assertEquals(MainAppStub.PACKAGE, startedActivity());
    }

    @Test
    public void tapWidgetOpensMainAppOrItsStorePage() {
        showWeather(0);

        click(R.id.relativeLayout);
        assertEquals(MainAppStub.PACKAGE, startedActivity());
        MainAppStub.remove(app);
        click(R.id.relativeLayout);
        assertEquals(STORE, startedActivity());
    }

    @Test
    public void mainAppInstalledFirstTimeOnlyBindsSettingsLaunchesItAndRefreshes() {
        // The widget exists before the main app does, so the package-added broadcast is the first
        // install it sees.
        placeWidget();
        installMainApp(0);

        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(MainAppStub.PACKAGE, startedActivity());
        assertEquals(R.mipmap.icon_settings, settingImage());
        assertTrue(weatherArrived());

        // A second package-added broadcast starts nothing and fetches no weather.
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(weatherArrived());
    }

    @Test
    public void mainAppRemovedShowsLogoThatOpensStorePage() {
        showWeather(0);
        MainAppStub.remove(app);

        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(R.mipmap.weather_logo, settingImage());
        click(R.id.iv_setting);
        assertEquals(STORE, startedActivity());
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        showWeather(0);
        // Ten minutes after the refresh done at placement, screen-on fetches again; nine more
        // minutes after that is too soon.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));

        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(weatherArrived());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(9));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(weatherArrived());
    }

    @Test
    public void periodicAlarmRequestsWeatherOnlyWhileWidgetPlacedAndScreenOn() throws Exception {
        // Before any widget is placed, the alarm action starts no service.
        send(new Intent(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION));
        assertNull(shadowOf(app).getNextStartedService());

        showWeather(0);
        PendingIntent alarm = alarms.getNextScheduledAlarm().operation;
        shadowOf(app).clearBroadcastIntents();
        alarm.send();
        HomeScreen.settle(app);
        assertTrue(weatherArrived());

        // With the screen marked off, the same alarm brings no weather.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        shadowOf(app).clearBroadcastIntents();
        alarm.send();
        HomeScreen.settle(app);
        assertFalse(weatherArrived());
    }

    @Test
    public void lastWidgetRemovedStopsServiceAndCancelsAlarm() {
        showWeather(0);

        // Calls the provider directly with the disabled action, as the system does when the last
        // widget is removed.
        home.getAppWidgetProviderFor(widgetId).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals("com.brinedor.weather.widget.service.WeatherClientService",
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.getNextScheduledAlarm());
    }
}

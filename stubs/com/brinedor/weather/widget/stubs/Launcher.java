/*
 * The start: places the widget on the home-screen stand-in with the main-app stand-in holding a sample weather,
 * lets the system run, and prints what the widget shows. Run: mvn -q test -Dtest=Launcher
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Sample day i lies i×86400 s after now, with 21−i and 12−i, so the sixth day gets 16 and 7; the
 * output is read from the view HomeScreen rebuilt for the widget id, one line per child of the
 * forecast row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.class)
public class Launcher {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        List<WeatherDailyInfo> days = new ArrayList<>();
        long today = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 6; i++) {
            days.add(new WeatherDailyInfo(today + i * 86400L, 21 - i, 12 - i, i * 3));
        }
        MainAppStub.install(app, new WeatherSetModel(new WeatherModel("Lisbon", "Few clouds", 2, 18.6),
                new WeatherDailyModel(days)), new WeatherConfig(0, null));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.weather_widget);
        HomeScreen.settle(app);

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        System.out.println(text(widget, R.id.city) + ": " + text(widget, R.id.weather_des) + ", " + text(widget, R.id.max_min));
        ViewGroup forecast = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < forecast.getChildCount(); i++) {
            View day = forecast.getChildAt(i);
            System.out.println("  " + text(day, R.id.item_week) + " " + text(day, R.id.item_temp));
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

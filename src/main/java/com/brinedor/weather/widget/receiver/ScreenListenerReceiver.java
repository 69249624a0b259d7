/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, using a timestamp
 * stored under the "screen_on" key; screen-off is accepted but does nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";
    private static final long MIN_REFRESH_INTERVAL_MS = 10 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON: {
                refreshOnScreenOn(context);
                break;
            }
            case Intent.ACTION_SCREEN_OFF: {

                break;
            }
        }
    }

    /**
     * 屏幕亮起时刷新天气
     */
    private void refreshOnScreenOn(Context context) {

        // 距离上次刷新间隔不能小于 10分钟
        long lastRefreshTime = PrefsUtils.getLong(context, "screen_on", 0L);
        // Wall-clock time is compared with the stored value. The default 0 makes the first
        // screen-on always pass; a last refresh at 1,000,000 ms with now at 1,500,000 ms gives
        // 500,000 < 600,000 and is skipped.
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastRefreshTime >= MIN_REFRESH_INTERVAL_MS) {
            PrefsUtils.putLong(context, "screen_on", currentTime);

            // With the main app installed, the alarm path reschedules and requests data; otherwise
            // the provider's own refresh action runs.
            if (AppUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherClockWidgetDaisy.CLICK_REFRESH");
            }
        }
    }
}

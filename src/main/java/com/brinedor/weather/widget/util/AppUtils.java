package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

public class AppUtils {

    public static boolean isMainAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Refresh only while the screen is on; ScreenListenerReceiver catches up when it turns on.
     */
    public static boolean isRefreshEnabled(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}

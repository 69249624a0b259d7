/*
 * Reacts to package install and removal broadcasts for the main weather app package. The first
 * time that package is added, a stored flag records it, the widget provider is told by broadcast
 * to rebind its buttons, the main app is launched and the periodic refresh is scheduled. Each
 * removal of that package broadcasts the removal action so the provider switches its buttons back
 * to the fallback state.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtils;

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getData() != null) {
            final String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED: {
                    // For package broadcasts the data URI has the form package:<name>, so the
                    // scheme-specific part is the package name.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        // The flag is set here and never cleared in this file, so a reinstall
                        // after a removal returns early and does not relaunch the app or
                        // rebroadcast.
                        if (!PrefsUtils.getBoolean(context, "first_installed", false)) {
                            PrefsUtils.putBoolean(context, "first_installed", true);
                            EventLogger.logEvent("激活天气主app");
                            WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherClockWidgetDaisy.INSTALLED_MAINAPP");
                        } else {
                            return;
                        }

                        if (AppUtils.isMainAppInstalled(context)) {
                            PackageManager pm = context.getPackageManager();
                            // A null launch intent or a failed start is swallowed by the empty
                            // catch, and scheduling below still runs.
                            try {
                                Intent launchIntent = pm.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {

                            }

                            PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                        }
                    }
                    break;
                }
                case Intent.ACTION_PACKAGE_REMOVED: {
                    String packageName = intent.getData().getSchemeSpecificPart();
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        EventLogger.logEvent("移除主天气app");
                        WidgetProvider.sendBroadcastAction(context, "com.weather.widget.WeatherClockWidgetDaisy.REMOVE_MAINAPP");
                    }
                    break;
                }
            }
        }
    }
}

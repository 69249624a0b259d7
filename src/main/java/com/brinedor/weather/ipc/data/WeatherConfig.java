/*
 * Carries the main app's widget settings across processes as a Parcelable: a temperature unit and
 * an optional Base64 background image. writeToParcel and CREATOR must keep the same field order,
 * int then string, or the reader would take the wrong values. Nothing checks the unit, so any int
 * passes through unchanged.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

public class WeatherConfig implements Parcelable {

    private final int temperatureUnit;
    private final String widgetBackground;

    /**
     * @param temperatureUnit  0 = °C, 1 = °F
     * @param widgetBackground Base64 text of the widget's background image, or null
     */
    public WeatherConfig(int temperatureUnit, String widgetBackground) {
        this.temperatureUnit = temperatureUnit;
        this.widgetBackground = widgetBackground;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getWidgetBackground() {
        return widgetBackground;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(temperatureUnit);
        // writeString accepts null, so a missing background is read back as null.
        dest.writeString(widgetBackground);
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readInt(), in.readString());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}

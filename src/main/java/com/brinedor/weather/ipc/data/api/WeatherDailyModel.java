/*
 * Holds the main app's list of per-day forecasts, each with a timestamp in seconds, a maximum and
 * minimum in °C and an icon id. Fahrenheit values are computed on each call and not stored.
 * WeatherModel shares the package-private toFah. Every class here is Serializable because
 * WeatherSetModel writes them into a Parcel that way.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

public class WeatherDailyModel implements Serializable {

    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    static double toFah(double celsius) {
        // For example 25 °C gives 25 * 9 / 5 + 32 = 77 °F, and 10 °C gives 50 °F; the arithmetic
        // is in double and nothing is rounded here.
        return celsius * 9 / 5 + 32;
    }

    public static class WeatherDailyInfo implements Serializable {

        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        /**
         * @param dt seconds since the epoch; tempMax, tempMin °C
         */
        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return toFah(tempMax);
        }

        public double getTempMinFah() {
            return toFah(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}

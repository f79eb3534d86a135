/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * Label format used for hour steps of a datetime axis.
 */
public class HIHour {
    private String main;

    public void setMain(String main) {
        this.main = main;
    }

    public String getMain() {
        return main;
    }
}

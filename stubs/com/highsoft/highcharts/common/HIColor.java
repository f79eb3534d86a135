/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common;

/**
 * A colour given as hex digits (without a leading "#"), kept as given.
 */
public class HIColor {
    private final String hexValue;

    private HIColor(String hexValue) {
        this.hexValue = hexValue;
    }

    // Colour from hex digits such as "FF0000", "FFF" or "34b3a31c"
    public static HIColor initWithHexValue(String hexValue) {
        return new HIColor(hexValue);
    }

    public String getHexValue() {
        return hexValue;
    }
}

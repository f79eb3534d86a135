/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * Text style of a chart element.
 */
public class HICSSObject {
    private String fontSize;
    private String color;
    private String pointerEvents;

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setPointerEvents(String pointerEvents) {
        this.pointerEvents = pointerEvents;
    }

    public String getPointerEvents() {
        return pointerEvents;
    }
}

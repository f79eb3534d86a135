/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

/**
 * The credits label of a chart (the app uses it for a centred notice).
 */
public class HICredits {
    private Boolean enabled;
    private HIAlignObject position;
    private String text;
    private HICSSObject style;

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setPosition(HIAlignObject position) {
        this.position = position;
    }

    public HIAlignObject getPosition() {
        return position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setStyle(HICSSObject style) {
        this.style = style;
    }

    public HICSSObject getStyle() {
        return style;
    }
}

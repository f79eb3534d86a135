/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.common.hichartsclasses;

import com.highsoft.highcharts.core.HIFunction;

/**
 * Tooltip settings of a chart or a series.
 */
public class HITooltip {
    private Boolean useHTML;
    private Boolean shared;
    private String valueSuffix;
    private Number valueDecimals;
    private String headerFormat;
    private String pointFormat;
    private HIFunction pointFormatter;
    private HICSSObject style;

    public void setUseHTML(Boolean useHTML) {
        this.useHTML = useHTML;
    }

    public Boolean getUseHTML() {
        return useHTML;
    }

    public void setShared(Boolean shared) {
        this.shared = shared;
    }

    public Boolean getShared() {
        return shared;
    }

    public void setValueSuffix(String valueSuffix) {
        this.valueSuffix = valueSuffix;
    }

    public String getValueSuffix() {
        return valueSuffix;
    }

    public void setValueDecimals(Number valueDecimals) {
        this.valueDecimals = valueDecimals;
    }

    public Number getValueDecimals() {
        return valueDecimals;
    }

    public void setHeaderFormat(String headerFormat) {
        this.headerFormat = headerFormat;
    }

    public String getHeaderFormat() {
        return headerFormat;
    }

    public void setPointFormat(String pointFormat) {
        this.pointFormat = pointFormat;
    }

    public String getPointFormat() {
        return pointFormat;
    }

    public void setPointFormatter(HIFunction pointFormatter) {
        this.pointFormatter = pointFormatter;
    }

    public HIFunction getPointFormatter() {
        return pointFormatter;
    }

    public void setStyle(HICSSObject style) {
        this.style = style;
    }

    public HICSSObject getStyle() {
        return style;
    }
}

/*
 * Stand-in for Highcharts for Android (com.highsoft.highcharts), which no package registry here
 * serves. Written from the app's own calls: it holds what the app sets and gives it back. It
 * draws no chart, runs no JavaScript and uses no network.
 */
package com.highsoft.highcharts.core;

import java.util.Map;

/**
 * A chart callback as the app gives it: a JavaScript source text (kept, never run), a Java
 * callback without arguments, or a Java callback that receives the named properties of the
 * chart element it is called for. call(...) runs the Java callback, as a chart would.
 */
public class HIFunction {
    /**
     * Java callback that receives the asked-for properties and returns text (e.g. a tooltip).
     */
    public interface Formatter {
        String format(Values values);
    }

    /**
     * Java callback that receives the asked-for properties and returns nothing (e.g. an event).
     * It is a Formatter that gives back null, so a lambda that fits both is taken as a Handler.
     */
    public interface Handler extends Formatter {
        void handle(Values values);

        @Override
        default String format(Values values) {
            handle(values);
            return null;
        }
    }

    /**
     * The properties handed to a callback, by the names the app asked for (e.g. "x",
     * "series.name", "visible").
     */
    public static class Values {
        private final Map<String, Object> properties;

        public Values(Map<String, Object> properties) {
            this.properties = properties;
        }

        public Object getProperty(String name) {
            return properties.get(name);
        }
    }

    private String function;
    private Runnable action;
    private Formatter formatter;
    private String[] properties;

    // JavaScript function source; kept as text only
    public HIFunction(String function) {
        this.function = function;
    }

    // Java callback without arguments
    public HIFunction(Runnable action) {
        this.action = action;
    }

    // Java callback returning text, with the names of the properties it reads
    public HIFunction(Formatter formatter, String[] properties) {
        this.formatter = formatter;
        this.properties = properties;
    }

    // Java callback returning nothing, with the names of the properties it reads
    public HIFunction(Handler handler, String[] properties) {
        this.formatter = handler;
        this.properties = properties;
    }

    public String getFunction() {
        return function;
    }

    public String[] getProperties() {
        return properties;
    }

    /**
     * Runs the Java callback with the given property values and returns what it returns (null for
     * a callback that returns nothing, and for a JavaScript-only function, which is not run).
     */
    public String call(Map<String, Object> values) {
        if (action != null) {
            action.run();
            return null;
        }
        if (formatter != null) {
            return formatter.format(new Values(values));
        }
        return null;
    }
}

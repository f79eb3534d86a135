/*
 * Checks the static helpers of ChartUtilities against worked numbers. Each test builds a Parameter
 * with linear(), which adds the readings and one empty alarm config, then calls limits() to fill
 * that config. linear() must therefore run first, and each later limits() call overwrites the same
 * config. bands() turns plot bands into short strings so that a whole list can be compared in one
 * assertion.
 */
package alsalio.alsalio2.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.highsoft.highcharts.common.hichartsclasses.HIPlotBands;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

import alsalio.alsalio2.parameter.ConfigParameterAlarm;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.sensor.DisabledPeriodDetails;
import alsalio.alsalio2.values.Value;

/**
 * The chart's rules: the y axis reaches past the readings to the alarm limits, the limits are
 * drawn as bands, a disabled period covers its days' columns, and UTC dates are shown in the
 * user's time zone.
 */
public class ChartUtilitiesTest {

    @Test
    public void theAxisReachesFivePercentPastTheAlarmLimitsUnlessReadingsOrPredictionGoFurther() {
        Parameter parameter = linear(4f, 6f);
        limits(parameter, "0", "2", "8", "10");
        // The expected list is [top, bottom]. With readings 4 and 6 inside the critical limits 0
        // and 10, the top is 10 × 1.05 = 10.5 and the bottom stays 0.
        assertEquals(Arrays.asList(10.5f, 0f), ChartUtilities.defineYAxisLimit(parameter, null));

        // A positive minimum limit: the axis goes below it, not above.
        limits(parameter, null, "2", "8", null);
        // With only warning limits set, 8 × 1.05 = 8.4 and 2 × 0.95 = 1.9.
        assertEquals(Arrays.asList(8.4f, 1.9f), ChartUtilities.defineYAxisLimit(parameter, null));

        ArrayList<Number[]> prediction = new ArrayList<>();
        // A prediction point is [x, y]. Its y of 12 exceeds 10 × 1.05 = 10.5, so it sets the top,
        // while the bottom is -30 × 1.05 = -31.5.
        prediction.add(new Number[]{0L, 12f});
        limits(parameter, "-30", "-25", "8", "10");
        assertEquals(Arrays.asList(12f, -31.5f), ChartUtilities.defineYAxisLimit(parameter, prediction));
    }

    @Test
    public void warningBandsLieBetweenTheCriticalBandsOrReachAsFarAsTheAxis() {
        Parameter parameter = linear();
        limits(parameter, "0", "2", "8", "10");
        // The critical bands run out to ±999999999. The warning bands fill the gap between each
        // critical limit and its warning limit.
        assertEquals(Arrays.asList("-999999999..0.0 EEB3B1", "10.0..999999999 EEB3B1", "0.0..2.0 fcecd6", "8.0..10.0 fcecd6"),
                bands(ChartUtilities.setAlarmLimits(parameter)));

        limits(parameter, null, "2", "8", null);
        assertEquals(Arrays.asList("-999999999..2.0 fcecd6", "8.0..999999999 fcecd6"), bands(ChartUtilities.setAlarmLimits(parameter)));
    }

    @Test
    public void aDisabledPeriodOverDailyColumnsSpansTheColumnsOfItsDays() {
        DisabledPeriodDetails period = new DisabledPeriodDetails();
        period.setDeactivationDate("2024-07-02 10:00:00");
        period.setActivationDate("2024-07-03 08:00:00");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Columns are indexed 0 to 3, so the period from 07-02 (index 1) to 07-03 (index 2) spans
        // from 1 − 0.5 to 2 + 0.5.
        HIPlotBands band = ChartUtilities.definePlotBands(period, null, day,
                new ArrayList<>(Arrays.asList("2024-07-01", "2024-07-02", "2024-07-03", "2024-07-04")));
        assertEquals(0.5, band.getFrom().doubleValue(), 0);
        assertEquals(2.5, band.getTo().doubleValue(), 0);
    }

    @Test
    public void utcDatesAreShownInTheUsersTimeZone() {
        // Lisbon is UTC+1 in July, so 12:00 becomes 13:00. New York is UTC−5 in January, so 02:30
        // falls back to 21:30 on the previous day.
        assertEquals("2024-07-01 13:00:00", ChartUtilities.convertDateIntoUserTimeZone("Europe/Lisbon", "2024-07-01 12:00:00", false));
        assertEquals("2023-12-31 21:30:00", ChartUtilities.convertDateIntoUserTimeZone("America/New_York", "2024-01-01 02:30:00", false));
        // A value that is not a date yields null.
        assertNull(ChartUtilities.convertDateIntoUserTimeZone("Europe/Lisbon", "NA", false));
    }

    private static Parameter linear(float... values) {
        Parameter parameter = new Parameter();
        for (float reading : values) {
            Value value = new Value();
            value.setValue(reading);
            parameter.getValues().getValues().add(value);
        }
        parameter.getConfigsParameterAlarm().getConfigs().add(new ConfigParameterAlarm());
        return parameter;
    }

    /** Sets the first alarm config as getSensorById does; a null limit is not enabled. */
    private static void limits(Parameter parameter, String criticalMin, String warningMin, String warningMax, String criticalMax) {
        ConfigParameterAlarm config = parameter.getConfigsParameterAlarm().getConfigs().get(0);
        config.setCriticalMinEnable(criticalMin != null);
        config.setMinCritical(criticalMin);
        config.setWarningMinEnable(warningMin != null);
        config.setMinWarning(warningMin);
        config.setWarningMaxEnable(warningMax != null);
        config.setMaxWarning(warningMax);
        config.setCriticalMaxEnable(criticalMax != null);
        config.setMaxCritical(criticalMax);
    }

    /**
     * Keeps the order of the bands and shows each one as "from..to hex".
     */
    private static List<String> bands(List<HIPlotBands> bands) {
        List<String> shown = new ArrayList<>();
        for (HIPlotBands band : bands)
            shown.add(band.getFrom() + ".." + band.getTo() + " " + band.getColor().getHexValue());
        return shown;
    }
}

package alsalio.alsalio2.utils;

import com.highsoft.highcharts.common.HIColor;
import com.highsoft.highcharts.common.hichartsclasses.HICSSObject;
import com.highsoft.highcharts.common.hichartsclasses.HIColumn;
import com.highsoft.highcharts.common.hichartsclasses.HILabels;
import com.highsoft.highcharts.common.hichartsclasses.HILine;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotBands;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotOptions;
import com.highsoft.highcharts.common.hichartsclasses.HITitle;
import com.highsoft.highcharts.common.hichartsclasses.HITooltip;
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis;
import com.highsoft.highcharts.core.HIFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.parameter.ErrorEventDetails;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.parameter.Parameters;
import alsalio.alsalio2.sensor.DisabledPeriodDetails;

/**
 * Utility class for all actions related to Charts
 */
public class ChartUtilities {
    // Contains the info to know if the y axis is shown in linear style
    public static boolean showingInLinear = false;

    // Return HILine for linear series
    public static HILine addLineSeries(Parameter parameter){
        // Get color of parameter to be applied in series
        String parameterColor = parameter.getChartColor();

        // Series to be returned
        HILine line = new HILine();

        // Configure series params
        line.setName(parameter.getName());
        // substring(1) drops the first character of the chart colour, so getChartColor must return
        // a leading marker such as "#" followed by the hex digits, e.g. "#FF0000" becomes
        // "FF0000".
        line.setColor(HIColor.initWithHexValue(parameterColor.substring(1)));

        return line;
    }

    // Used when yaxis is of linear series
    public static HIYAxis defineYAxis(Parameter parameter, int numOfYAxis, int timeSelected, boolean isShowingInLinear){
        // Configure params of the yAxis
        HIYAxis yAxis = new HIYAxis();
        // Labels and their style object are created before being set, because the getters below
        // are chained straight onto them.
        yAxis.setLabels(new HILabels());
        yAxis.getLabels().setStyle(new HICSSObject());
        yAxis.getLabels().getStyle().setFontSize("10px");

        // Configure title of axis
        yAxis.setTitle(new HITitle());
        String parameterColor = parameter.getChartColor();
        // The axis line takes the same colour as the series, with the first character stripped in
        // the same way as in addLineSeries.
        yAxis.setLineColor(HIColor.initWithHexValue(parameterColor.substring(1)));

        // Set text color of the title
        yAxis.getTitle().setStyle(new HICSSObject());
        // The value of R.color.colorText as CSS text; there is no context here to resolve it.
        String colorText = "#212121";
        yAxis.getTitle().getStyle().setColor(colorText);

        // The following code is only needed on parameters that aren't binary
        // Validate parameter type
        if(!parameter.getParameterType().equals(ParameterType.binary)){

            // Start with an empty title
            yAxis.getTitle().setText("");

            // Configure labels to show the value
            yAxis.getLabels().setFormat("{value}");

            // Number of y axis is greater than 1
            if(numOfYAxis > 1){

                // Only the parameter with id 5 gets a titled axis here
                if(parameter.getId() == 5)
                {
                    // Opposite means that y axis will be displayed on the right of the chart
                    yAxis.setOpposite(true);

                    //Set Title of Y Axis (Parameter name + unit)
                    yAxis.getTitle().setText(parameter.getName() + parameter.getUnit());
                }
            }
            // Only one linear axis
            else{
                // Set Title of Y Axis (Parameter name + unit)
                yAxis.getTitle().setText(parameter.getName() + parameter.getUnit());
            }
        }
        // Parameter is binary
        else
        {
            // Y axis label with Percentage option active
            if(timeSelected == ChartActivity.SEVEN_DAYS && !isShowingInLinear){
                // Percent mode applies only when timeSelected is SEVEN_DAYS and isShowingInLinear is
                // false. The same test appears in the tooltip and plot option builders, so all
                // three must change together.
                yAxis.getTitle().setText(parameter.getName()+" %");
            }
            else{
                // Set title
                yAxis.getTitle().setText(parameter.getName());
            }

            // Configure params y axis binary params
            yAxis.setMin(0);
            // This check always holds inside the binary branch. Max 100 matches percent stacking,
            // while max 1 with a tick interval of 1 shows only the 0 and 1 ticks.
            if(parameter.getParameterType().equals(ParameterType.binary) ){
                if (timeSelected == ChartActivity.SEVEN_DAYS && !isShowingInLinear) {
                    yAxis.setMax(100);
                }
                else{
                    yAxis.setMax(1);
                    yAxis.setTickInterval(1);
                }
            }
        }

        // Enables empty y axis
        yAxis.setShowEmpty(true);

        // Return y axis
        return yAxis;
    }

    // Definition of a column series
    public static HIColumn defineColumnSeriesChart(Parameter parameter, Integer seriesColor){
        // Every branch below assigns this colour, and it is read once at the end with its first
        // character stripped.
        String parameterColor;

        // items on series
        HIColumn column = new HIColumn();

        // Verify parameter type
        if(parameter.getParameterType().equals(ParameterType.counter)){
            // Parameters type is counter
            parameterColor = parameter.getChartColor();

            // Set name
            column.setName(parameter.getName());
        }
        else{
            // Parameters isn't of the counter category
            if(seriesColor == 0){
                // Any seriesColor other than 0 (including null, which throws on unboxing) falls to
                // the status one branch. The first alarm config must exist, or get(0) throws.
                parameterColor = parameter.getConfigsParameterAlarm().getConfigs().get(0).getColorStatusZero();

                // Set name
                column.setName(parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusZero());
            }
            else{
                parameterColor = parameter.getConfigsParameterAlarm().getConfigs().get(0).getColorStatusOne();

                // Set name
                column.setName(parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusOne());
            }
        }

        // Configure params of binary series
        column.setColor(HIColor.initWithHexValue(parameterColor.substring(1)));

        // Return created column
        return column;
    }

    // Function to define binary parameter's tooltip
    public static HITooltip defineBinaryParameterTooltip(Parameter parameter, int timeSelected, boolean isShowingInLinear) {
        // Get parameter status
        String statusZero = parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusZero();
        // Both status names are read even in percent mode, so a parameter with no alarm configs
        // fails here in either branch.
        String statusOne = parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusOne();

        // Create new tooltip
        HITooltip tooltip = new HITooltip();

        // Verify if is percentual mode activate
        if(timeSelected == ChartActivity.SEVEN_DAYS && !isShowingInLinear){
            // Show value as percentage
            tooltip.setPointFormat(parameter.getName() + ": {point.y} %");
        }else{
            // Show the status name matching the value
            String parameterName = escapeJavaScriptString(parameter.getName());
            // Every dynamic piece is escaped before being placed inside single-quoted script
            // literals. Any y that is not exactly 0 shows statusOne. The percent branch passes the
            // name unescaped to a plain format string.
            tooltip.setPointFormatter(new HIFunction("function(){if(this.y == 0.0) { return '" + parameterName +": <b>"+ escapeJavaScriptString(statusZero) +"</b>';} else { return '" + parameterName +": <b>"+ escapeJavaScriptString(statusOne) +"</b>';}}"));
        }

        // Return configured tooltip
        return tooltip;
    }

    // Define plot options according to selected (stacked or percentual)
    public static HIPlotOptions defineOptionsBinaryChart(int timeSelected, boolean isShowingInLinear) {
        // Create param that will be returned
        HIPlotOptions plotOptions = new HIPlotOptions();

        // In percent mode, columns are stacked to 100 percent. Otherwise, lines are drawn as left
        // steps, so each binary state holds until the next point.
        if(timeSelected == ChartActivity.SEVEN_DAYS && !isShowingInLinear){
            plotOptions.setColumn(new HIColumn());
            plotOptions.getColumn().setStacking("percent");
        }else{
            plotOptions.setLine(new HILine());
            plotOptions.getLine().setStep("left");
        }

        return  plotOptions;
    }

    // Configure Y axis labels for binary parameters
    public static HIFunction defineYAxisLabelsForBinaryParameters(Parameter parameter){
        // Extract binary parameters status
        String statusZero = parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusZero();
        String statusOne = parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusOne();
        // Labels are produced only for values 0 and 1. Any other tick value returns undefined from
        // the script function.
        String[] binaryPossibleStatuses = new String[]{statusZero, statusOne};

        // Return type HIFunction with status to search as param
        return new HIFunction("function() { if(this.value == 0) return '" + escapeJavaScriptString(binaryPossibleStatuses[0]) + "'; else" + " if(this.value == 1) return '" + escapeJavaScriptString(binaryPossibleStatuses[1]) + "'}");
    }

    // Encode text so it can be placed inside a quoted JavaScript string literal
    private static String escapeJavaScriptString(String value) {
        // String.valueOf turns null into the text "null", so a missing status shows as that word
        // instead of throwing.
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c < 0x20 || c == '<' || c == '>' || c == '&'
                    || c == 0x2028 || c == 0x2029) {
                // Locale.ROOT keeps the hex digits ASCII whatever the default locale is.
                escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // Function to verify if a parameters group has only binary series
    public static boolean parametersGroupBinary(Parameters parameters) {
        // An empty group returns true.
        for (Parameter parameter: parameters.getParameters()) {
            if(!parameter.getParameterType().equals(ParameterType.binary)){
                return false;
            }
        }
        return true;
    }

    // Function that verifies that all series are binary
    public static boolean isAllBinary(Parameters parameters) {
        // This has the same logic as parametersGroupBinary: it returns true only when every
        // parameter is binary, and an empty group also returns true.
        for (Parameter parameter: parameters.getParameters()) {
            if(!parameter.getParameterType().equals(ParameterType.binary)){
                return false;
            }
        }
        return true;
    }

    // Function that returns the index of the non-counter parameter with the given id, or null if none
    public static Integer alarmBelongsToParametersActive(Parameters parameters, int parameterId) {
        for (int i = 0; i < parameters.getParameters().size(); i++) {
            // getId is compared with equals against the boxed int, so the id must be an Integer,
            // not a Long, for a match. Counter parameters are never returned.
            if(parameters.getParameters().get(i).getId().equals(parameterId) && !parameters.getParameters().get(i).getParameterType().equals(ParameterType.counter)){
                return i;
            }
        }
        return null;
    }

    // Convert date into user timezone
    public static String convertDateIntoUserTimeZone(String timezone, String dateInString, boolean isToPlotBand){
        // This stays null when parsing fails, so callers receive null for input that is not in
        // "yyyy-MM-dd HH:mm:ss" form.
        String formattedDate = null;
        try {
            // Create object of SimpleDateFormat and pass the date format.
            SimpleDateFormat sdfCurrent =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // Use UTC time zone
            sdfCurrent.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Parse the given date as UTC
            Date date = sdfCurrent.parse(dateInString);

            // Define user timezone
            TimeZone newTimeZone = TimeZone.getTimeZone(timezone);

            // Predefine date format
            SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            // Short format used in plotBands
            if(isToPlotBand){
                // The day and month names come from the default locale, which updateLanguage
                // changes.
                sdfFormat = new SimpleDateFormat("E, MMM d, HH:mm", Locale.getDefault());
            }

            // Set date format with user timeZone selected
            sdfFormat.setTimeZone(newTimeZone);

            // Set as formatted data the existing date with users timezone
            formattedDate = sdfFormat.format(date);
        }
        catch (Exception e) {
            // All exceptions are swallowed here, and only the stack trace is printed.
            e.printStackTrace();
        }

        // Return formatted date with user's timeZone
        return  formattedDate;
    }

    // Function to set alarm limits for parameter
    public static ArrayList<HIPlotBands> setAlarmLimits(Parameter parameter){
        // List of plotBands that will represent the alarms limits
        ArrayList<HIPlotBands> plotBands = new ArrayList<>();

        // Check if exists min critical alarm
        if(parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMinEnable()){
            // Create plotBands object
            HIPlotBands plotBand = new HIPlotBands();

            // Set min critical alarm
            plotBand.setFrom(-999999999);
            // ±999999999 acts as an open-ended bound for bands that reach past any plotted value.
            // This line throws if the limit string is null or not numeric.
            plotBand.setTo(Double.valueOf(parameter.getConfigsParameterAlarm().getConfigs().get(0).getMinCritical()));
            // Critical bands share this colour, and warning bands use the lighter colour below.
            plotBand.setColor(HIColor.initWithHexValue("EEB3B1"));

            // Add min critical alarm to array list alarms plotbands
            plotBands.add(plotBand);
        }

        // Check if exists max critical alarm
        if(parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMaxEnable()){
            // Create plotBands object
            HIPlotBands plotBand = new HIPlotBands();

            // Set max critical alarm
            plotBand.setFrom(Double.valueOf(parameter.getConfigsParameterAlarm().getConfigs().get(0).getMaxCritical()));
            plotBand.setTo(999999999);
            plotBand.setColor(HIColor.initWithHexValue("EEB3B1"));

            // Add max critical alarm to array list alarms plotbands
            plotBands.add(plotBand);
        }

        // Check if exists min warning alarm
        if(parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMinEnable()){
            // Create plotBands object
            HIPlotBands plotBand = new HIPlotBands();

            // Define alarm limits based if was defined the minimum critical
            if(parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMinEnable()) {
                // Set min warning alarm limit
                plotBand.setFrom(Double.valueOf(parameter.getConfigsParameterAlarm().getConfigs().get(0).getMinCritical()));
            }
            else{
                // Set min warning alarm limit
                plotBand.setFrom(-999999999);
            }

            // Set min warning alarm upper limit and color
            plotBand.setTo(Double.valueOf(parameter.getConfigsParameterAlarm().getConfigs().get(0).getMinWarning()));
            // When the matching critical band is enabled, the warning band starts at the critical
            // limit so the two bands do not overlap. For example, with a critical min of 2 and a
            // warning min of 5, the critical band covers up to 2 and the warning band covers 2 to
            // 5.
            plotBand.setColor(HIColor.initWithHexValue("fcecd6"));

            // Add min warning alarm to array list alarms plotbands
            plotBands.add(plotBand);
        }

        // Check if exists max warning alarm
        if(parameter.getConfigsParameterAlarm().getConfigs().get(0).isWarningMaxEnable()){
            // Create plotBands object
            HIPlotBands plotBand = new HIPlotBands();

            // Set max warning alarm limit
            plotBand.setFrom(Double.valueOf(parameter.getConfigsParameterAlarm().getConfigs().get(0).getMaxWarning()));

            // Define alarm limits based if was defined the maximum critical
            if(parameter.getConfigsParameterAlarm().getConfigs().get(0).isCriticalMaxEnable()) {
                // Set max warning alarm limit
                plotBand.setTo(Double.valueOf(parameter.getConfigsParameterAlarm().getConfigs().get(0).getMaxCritical()));
            }
            else{
                // Set max warning alarm limit
                plotBand.setTo(999999999);
            }

            // Set max warning alarm color
            plotBand.setColor(HIColor.initWithHexValue("fcecd6"));

            // Add max warning alarm to array list alarms plotbands
            plotBands.add(plotBand);
        }

        // Return plotBands list with defined series alarm limits
        return  plotBands;
    }

    // Function to define max and min limits of y axis
    public static ArrayList<Float> defineYAxisLimit(Parameter parameter, ArrayList<Number[]> data){
        // List of floats containing the y axis max limit and min limit
        ArrayList<Float> yAxisLimit = new ArrayList<>();

        // Var to define yaxis min state limit
        float yAxisMinLimit = 9999;

        // The starting values of 9999 and 0 mean that data entirely above 9999 still reports a min
        // of 9999 at most, and all-negative data reports a max of 0.
        float yAxisMaxLimit  = 0;

        // Iterate over parameters values
        for (int a = 0; a < parameter.getValues().getValues().size(); a++) {

            // Get value iterated on for loop
            float parameterValue = parameter.getValues().getValues().get(a).getValue();

            // Verify if parameter value is more than current max value
            if(parameterValue >= yAxisMaxLimit)
                yAxisMaxLimit = parameterValue;

            // Verify if parameter value is less than current min value
            if(parameterValue <= yAxisMinLimit)
                yAxisMinLimit = parameterValue;
        }

        // Verify if data of alarms exists
        if(data != null && !data.isEmpty()){
            // Iterate over alarms values
            for (int a = 0; a < data.size(); a++) {

                // Get alarm value iterated on for loop
                float parameterValue = (float) data.get(a)[1];

                // Verify if parameter value is more than current max value
                if(parameterValue >= yAxisMaxLimit)
                    yAxisMaxLimit = parameterValue;

                // Verify if parameter value is less than current min value
                if(parameterValue <= yAxisMinLimit)
                    yAxisMinLimit = parameterValue;
            }
        }

        // Verify if exists alarm configs to verify if should update any of the limits
        if(parameter.getConfigsParameterAlarm() != null && !parameter.getConfigsParameterAlarm().getConfigs().isEmpty()){
            // Get current entry alarms limits
            String parameterMaxCriticalAlarm = parameter.getConfigsParameterAlarm().getConfigs().get(0).getMaxCritical();
            // Only the first config is used, and every non-null limit must parse as a float or
            // parseFloat throws.
            String parameterMinCriticalAlarm = parameter.getConfigsParameterAlarm().getConfigs().get(0).getMinCritical();
            String parameterMaxWarningAlarm = parameter.getConfigsParameterAlarm().getConfigs().get(0).getMaxWarning();
            String parameterMinWarningAlarm = parameter.getConfigsParameterAlarm().getConfigs().get(0).getMinWarning();

            // Update max y axis limit
            if(parameterMaxCriticalAlarm != null && Float.parseFloat(parameterMaxCriticalAlarm) >= yAxisMaxLimit){
                // A limit at or above the current max raises the max by 5 percent of the limit.
                // For example, a critical max of 100 gives 105. The warning check that follows
                // compares against the already raised value.
                yAxisMaxLimit = (float) (Float.parseFloat(parameterMaxCriticalAlarm) * 1.05);
            }
            if(parameterMaxWarningAlarm != null && Float.parseFloat(parameterMaxWarningAlarm) >= yAxisMaxLimit){
                yAxisMaxLimit = (float) (Float.parseFloat(parameterMaxWarningAlarm) * 1.05);
            }

            // Update min y axis limit
            if(parameterMinCriticalAlarm != null && Float.parseFloat(parameterMinCriticalAlarm) <= yAxisMinLimit){
                // A limit at or below the current min lowers the min by 5 percent of the limit's
                // size, below the limit whatever its sign. For example, a critical min of 10
                // gives 9.5 and one of -10 gives -10.5.
                yAxisMinLimit = (float) (Float.parseFloat(parameterMinCriticalAlarm) - Math.abs(Float.parseFloat(parameterMinCriticalAlarm)) * 0.05);
            }
            if(parameterMinWarningAlarm != null && Float.parseFloat(parameterMinWarningAlarm) <= yAxisMinLimit){
                yAxisMinLimit = (float) (Float.parseFloat(parameterMinWarningAlarm) - Math.abs(Float.parseFloat(parameterMinWarningAlarm)) * 0.05);
            }
        }

        // Add y axis limits to list of floats
        yAxisLimit.add(yAxisMaxLimit);
        // The order is fixed: index 0 is the max and index 1 is the min.
        yAxisLimit.add(yAxisMinLimit);

        // Return defined y axis max and min limit
        return yAxisLimit;
    }

    /**
     * Builds a band from a disabled period or, failing that, an error event. An open period is
     * extended to one day after now, and the method returns null on any parse error.
     */
    public static HIPlotBands definePlotBands(DisabledPeriodDetails disabledPeriod, ErrorEventDetails errorEvent, SimpleDateFormat sdfFormat, ArrayList<String> hours){
        // Object of return data
        HIPlotBands plotBand = new HIPlotBands();

        try {
            // Start and end of the period
            Date fromDate = null;
            Date toDate = null;

            // Take the period from the disabled period if given, otherwise from the error event
            if(disabledPeriod != null){
                // Set fromDate as deactivation date from disable period
                fromDate = sdfFormat.parse(disabledPeriod.getDeactivationDate());

                // Verify if activation date already exists
                if(disabledPeriod.getActivationDate() != null){
                    // Use activation date as toDate
                    toDate = sdfFormat.parse(disabledPeriod.getActivationDate());
                }
            }
            else if(errorEvent != null){
                // Assign start date as fromDate
                fromDate = sdfFormat.parse(errorEvent.getStartDate());

                // Check if error event is already finished
                if(errorEvent.getFinishDate() != null){
                    // All dates go through the caller's sdfFormat, so the hours strings must use
                    // the same pattern.
                    toDate = sdfFormat.parse(errorEvent.getFinishDate());
                }
            }

            // If toDate does not exist is because the period time is active
            if(toDate == null){
                // Get current instance of calendar
                Calendar c = Calendar.getInstance();

                // Add one day to date just to ensure that the period is active
                c.add(Calendar.DAY_OF_YEAR, 1);

                // Set current date
                toDate = sdfFormat.parse(sdfFormat.format(c.getTime()));
            }

            // Only used on down event plotband (hidden series)
            if(hours != null){
                // To date of plot band used just to verify if another to date already exist
                Double plotBandToDate = null;

                // From date of plot band used just to verify if another from date already exist
                Double plotBandFromDate = null;

                // Iterate over hours of chart
                for(int i = 0; i < hours.size(); i++){
                    // Parse the iteration date from its string
                    Date iterationDate = sdfFormat.parse(hours.get(i));

                    // Stop once the iteration date is after toDate
                    if(toDate.before(iterationDate))
                            return plotBand;

                    // Check if date that should appear first than 'from date' exist and it's in the chart around date defined on 'from date'
                    if(plotBandFromDate == null && ((fromDate.before(iterationDate)) || (fromDate.equals(iterationDate))) && (toDate.before(iterationDate) || toDate.after(iterationDate))){
                        // Set from date variable as iterate date index minus 0,5. Subtracting 0,5 from a given index will
                        // ensure that the plotBand will appear between two x axis points (a on the left and other on the right)
                        plotBandFromDate = i - 0.5;
                    }

                    // Check if iteration date isn't after toDate
                    if(toDate.equals(iterationDate) || toDate.after(iterationDate)){
                        // Set to date variable as iterate date index plus 0,5. Adding 0,5 to a given index will
                        // ensure that the plotBand will appear between two x axis points (a on the left and other on the right)
                        plotBandToDate = i + 0.5;
                    }

                    // Verify if `from date` and `to date` isn't null
                    if(plotBandFromDate != null && plotBandToDate != null) {
                        // Set from date and to date of the plotBand, as the ±0.5 category index
                        // offsets computed above, once both are found.
                        plotBand.setFrom(plotBandFromDate);
                        plotBand.setTo(plotBandToDate);

                        // Change color of not logged period time
                        plotBand.setColor(HIColor.initWithHexValue("BFc2c2c2"));
                        // The z index of 1 puts disabled or missing periods below error bands,
                        // which use 2.
                        plotBand.setZIndex(1);
                    }
                }
                // The band is left without bounds if no hour falls inside the period.
                return plotBand;
            }
            else{
                // Set from date and to date of the plotBand
                plotBand.setFrom(fromDate.getTime());
                plotBand.setTo(toDate.getTime());

                // Change color of not logged period time
                if(errorEvent != null){
                    // Change color of plotbands that includes error periods
                    plotBand.setColor(HIColor.initWithHexValue("7a7a7a"));
                    plotBand.setZIndex(2);
                }
                else{
                    // Change color of plotbands that includes deactivated sensors
                    plotBand.setColor(HIColor.initWithHexValue("BFc2c2c2"));
                    plotBand.setZIndex(1);
                }
                return plotBand;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

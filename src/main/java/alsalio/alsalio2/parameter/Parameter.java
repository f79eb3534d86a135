/*
 * Holds one measured parameter: identity and display fields, its alarm configurations and values,
 * summary figures with colors, the latest reading and its alarm state. Every field has an
 * initializer, so a new Parameter is enabled, not favorite and not under alarm, with empty config,
 * value and error-event containers. State changes through the setters or through the containers
 * the getters return. getIconParameter is the one method with logic: it maps an icon name to a
 * drawable and falls back to a generic one.
 */
package alsalio.alsalio2.parameter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.ArrayList;

import alsalio.alsalio2.R;
import alsalio.alsalio2.values.Value;
import alsalio.alsalio2.values.Values;

/**
 * Java serialization writes every field, so Values, Value and ErrorEventDetails must be
 * Serializable as well, or writing a Parameter throws NotSerializableException.
 */
public class Parameter implements Serializable {

    //region attributes
    private Integer id = null;
    private String name = null;
    private String unit = null;
    /**
     * Null until set, so a switch on getParameterType() throws NullPointerException for a
     * Parameter whose type was never assigned.
     */
    private ParameterType parameterType = null;
    private boolean favorite = false;
    /**
     * Parameters start enabled, while favorite starts false.
     */
    private boolean enable = true;
    /**
     * "alsalio" is the icon name that getIconParameter sends to the generic drawable.
     */
    private String iconName = "alsalio";
    /**
     * Kept as color text, unlike the Integer color fields below, and not checked for format.
     */
    private String chartColor = "#4bb2c5";
    /**
     * Both containers are non-null at construction, but their setters accept null and store it as
     * given.
     */
    private ConfigsParameterAlarm configsParameterAlarm = new ConfigsParameterAlarm();
    private Values values = new Values();
    /**
     * The max and min are full Value objects, while averageValue below is plain text.
     */
    private Value maxValue = null;
    /**
     * The max, min and average colors are nullable Integers and stay null until a caller sets
     * them.
     */
    private Integer colorMax = null;
    private Value minValue = null;
    private Integer colorMin = null;
    private String averageValue = null;
    private Integer colorAverage = null;
    private String lastValue = null;
    private String lastDate = null;
    private String lastErrorEvent = null;
    private String totalAlarms = null;
    /**
     * Kept apart from colorAlarmStatus; nothing here updates one when the other changes.
     */
    private boolean underAlarm = false;
    /**
     * Starts as a color resource id, not a resolved color int; it must pass through something like
     * ContextCompat.getColor before it is painted. A caller that stores a resolved color here
     * makes the two kinds indistinguishable to readers.
     */
    private Integer colorAlarmStatus = R.color.color_no_data;
    private String currentAlarmIcon = null;
    /**
     * Non-null and empty at construction, and shared by reference through its getter and setter.
     */
    private ArrayList<ErrorEventDetails> errorEventDetailsList = new ArrayList<>();

    //endregion

    //region setters and getters
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public ParameterType getParameterType() {
        return parameterType;
    }

    public void setParameterType(ParameterType parameterType) {
        this.parameterType = parameterType;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getChartColor() {
        return chartColor;
    }

    public void setChartColor(String chartColor) {
        this.chartColor = chartColor;
    }

    public ConfigsParameterAlarm getConfigsParameterAlarm() {
        return configsParameterAlarm;
    }

    /**
     * Replaces the whole configuration holder, so references to the old one obtained earlier no
     * longer affect this Parameter.
     */
    public void setConfigsParameterAlarm(ConfigsParameterAlarm configsParameterAlarm) {
        this.configsParameterAlarm = configsParameterAlarm;
    }

    public Values getValues() {
        return values;
    }

    public void setValues(Values values) {
        this.values = values;
    }

    public Value getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Value maxValue) {
        this.maxValue = maxValue;
    }

    public Integer getColorMax() {
        return colorMax;
    }

    public void setColorMax(Integer colorMax) {
        this.colorMax = colorMax;
    }

    public Value getMinValue() {
        return minValue;
    }

    public void setMinValue(Value minValue) {
        this.minValue = minValue;
    }

    public Integer getColorMin() {
        return colorMin;
    }

    public void setColorMin(Integer colorMin) {
        this.colorMin = colorMin;
    }

    public String getAverageValue() {
        return averageValue;
    }

    public void setAverageValue(String averageValue) {
        this.averageValue = averageValue;
    }

    public Integer getColorAverage() {
        return colorAverage;
    }

    public void setColorAverage(Integer colorAverage) {
        this.colorAverage = colorAverage;
    }

    public String getLastValue() {
        return lastValue;
    }

    public void setLastValue(String lastValue) {
        this.lastValue = lastValue;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getLastErrorEvent() {
        return lastErrorEvent;
    }

    public void setLastErrorEvent(String lastErrorEvent) {
        this.lastErrorEvent = lastErrorEvent;
    }

    public String getTotalAlarms() {
        return totalAlarms;
    }

    public boolean isUnderAlarm() {
        return underAlarm;
    }

    public void setUnderAlarm(boolean underAlarm) {
        this.underAlarm = underAlarm;
    }

    /**
     * Returns whatever was last stored: the default resource id or a caller-supplied value.
     */
    public Integer getColorAlarmStatus() {
        return colorAlarmStatus;
    }

    public void setColorAlarmStatus(Integer colorAlarmStatus) {
        this.colorAlarmStatus = colorAlarmStatus;
    }

    public String getCurrentAlarmIcon() {
        return currentAlarmIcon;
    }

    public void setCurrentAlarmIcon(String currentAlarmIcon) {
        this.currentAlarmIcon = currentAlarmIcon;
    }

    public ArrayList<ErrorEventDetails> getErrorEventDetailsList() {
        return errorEventDetailsList;
    }

    public void setErrorEventDetailsList(ArrayList<ErrorEventDetails> errorEventDetailsList) {
        this.errorEventDetailsList = errorEventDetailsList;
    }

    //endregion

    //region methods

    public Drawable getIconParameter(Context context, String iconName){
        // The iconName argument shadows the field of the same name, so callers pass getIconName()
        // to use the stored one. A null argument makes the String switch throw
        // NullPointerException.
        Drawable iconParameter;
        // Matching is exact and case-sensitive, so "Temperature" does not hit "temperature" and
        // ends in the default branch.
        switch (iconName) {
            case "active_energy":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.active_energy);
                break;
            case "air_change_rate":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.air_change_rate);
                break;
            case "air_velocity":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.air_velocity);
                break;
            case "bar_pressure":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.bar_pressure);
                break;
            case "carbon_dioxide":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.carbon_dioxide);
                break;
            case "colony":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.colony);
                break;
            case "compressed_air":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.compressed_air);
                break;
            case "contact":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.contact);
                break;
            case "current_phase_1":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.current_phase_1);
                break;
            case "current_phase_2":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.current_phase_2);
                break;
            case "current_phase_3":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.current_phase_3);
                break;
            case "diferential_pressure":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.diferential_pressure);
                break;
            case "energy":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.energy);
                break;
            case "energy_fail":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.energy_fail);
                break;
            case "enthalpy":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.enthalpy);
                break;
            case "ethylene_oxyde":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.ethylene_oxyde);
                break;
            case "external_power":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.external_power);
                break;
            case "formaldehyde":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.formaldehyde);
                break;
            case "free_chlorine":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.free_chlorine);
                break;
            case "gas_consumption":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.gas_consumption);
                break;
            case "halogenated":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.halogenated);
                break;
            case "input_output":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.input_output);
                break;
            case "iso":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.iso);
                break;
            case "klux":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.klux);
                break;
            case "lux":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.lux);
                break;
            case "motion":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.motion);
                break;
            case "nitrogen":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.nitrogen);
                break;
            case "nitrous_oxide":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.nitrous_oxide);
                break;
            case "noise_criteria":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.noise_criteria);
                break;
            case "oxygen":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.oxygen);
                break;
            case "particles":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles);
                break;
            case "particles_01":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles_01);
                break;
            case "particles_1":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles_1);
                break;
            case "particles_02":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles_02);
                break;
            case "particles_03":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles_03);
                break;
            case "particles_05":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles_05);
                break;
            case "particles_5":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles_5);
                break;
            case "particles_25":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.particles_25);
                break;
            case "pluviosity":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.pluviosity);
                break;
            case "polar_compounds":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.polar_compounds);
                break;
            case "power_factor_1":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.power_factor_1);
                break;
            case "power_factor_2":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.power_factor_2);
                break;
            case "power_factor_3":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.power_factor_3);
                break;
            case "pressure":
                // "pressure" shares the diferential_pressure drawable rather than having its own.
                iconParameter = ContextCompat.getDrawable(context, R.drawable.diferential_pressure);
                break;
            case "radiant_temperature":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.radiant_temperature);
                break;
            case "radiation":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.radiation);
                break;
            case "rain_fall":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.rain_fall);
                break;
            case "reactive_energy":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.reactive_energy);
                break;
            case "relative_humidity":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.relative_humidity);
                break;
            case "status":
                // "status" shares the contact drawable.
                iconParameter = ContextCompat.getDrawable(context, R.drawable.contact);
                break;
            case "temperature":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.temperature);
                break;
            case "thermo":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.thermo);
                break;
            case "uv":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.uv);
                break;
            case "uv_percentage":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.uv_percentage);
                break;
            case "vapor":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.vapor);
                break;
            case "voltage_phase_1":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.voltage_phase_1);
                break;
            case "voltage_phase_2":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.voltage_phase_2);
                break;
            case "voltage_phase_3":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.voltage_phase_3);
                break;
            case "water_consumption":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.water_consumption);
                break;
            case "wind_direction":
                // "wind_direction" shares the air_velocity drawable, while "wind_speed" below has
                // its own.
                iconParameter = ContextCompat.getDrawable(context, R.drawable.air_velocity);
                break;
            case "wind_speed":
                iconParameter = ContextCompat.getDrawable(context, R.drawable.wind_speed);
                break;
            // These names, and any unknown name, fall back to the generic alsalio drawable.
            case "caudal_(m2)":
            case "fuel_level":
            case "turva":
            case "alsalio":
            default:
                iconParameter = ContextCompat.getDrawable(context, R.drawable.alsalio);
        }
        // Every branch assigns iconParameter, so the value comes straight from
        // ContextCompat.getDrawable.
        return iconParameter;
    }

    //endregion

    @Override
    public String toString() {
        // Returns the bare name, which is null for a Parameter whose name was never set, such as
        // one built from a notification.
        return name;
    }
}

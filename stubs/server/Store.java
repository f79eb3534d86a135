// Stand-in for the app's backend server (and the Pusher service), not the real one: this file is
// its data, held in memory. It is loaded from seed.json at start; readings are generated there
// from compact rules and dated relative to the start. Requests and in-process calls change it.
package server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The organisations, sensors, readings, alarms and accounts the stand-in server holds. All access
 * goes through the server, which locks on this object.
 */
class Store {

    /** Alarm colours. Normal is R.color.colorPrimary; warning/critical equal R.color.colorWarning/colorCritical. */
    static final String NORMAL_COLOR = "#008071";
    static final String WARNING_COLOR = "#F5A623";
    static final String CRITICAL_COLOR = "#D0021B";
    /** No data, disabled sensor or parameter. */
    static final String NO_DATA_COLOR = "#9E9E9E";

    static class Account {
        int id;
        String username, password, apiKey, apiSecret, name, email, phone, company, status, firstUsage;
        int parentOrgId;
        boolean enterprise;
        String language, timezone, ringAlarm, soundCritical, soundWarning, blockScreen;
        List<String> modules = new ArrayList<>();
        Set<Integer> organizations = new LinkedHashSet<>();
        /** Favourite parameter ids, in the order they were added. */
        Set<Integer> favorites = new LinkedHashSet<>();
    }

    static class Organization {
        int id;
        String desc;
        List<Service> services = new ArrayList<>();
    }

    static class Service {
        int id;
        String desc;
        Organization organization;
        List<Room> rooms = new ArrayList<>();
    }

    static class Room {
        int id;
        String desc;
        Service service;
        List<Sensor> sensors = new ArrayList<>();
    }

    static class Sensor {
        int id;
        String name, desc, type, serial;
        boolean enable, virtual;
        int poolTime, minutesNoData;
        Room room;
        List<Parameter> parameters = new ArrayList<>();
        List<DisabledPeriod> disabledPeriods = new ArrayList<>();

        Organization organization() {
            return room.service.organization;
        }
    }

    static class DisabledPeriod {
        Instant from, to;
        String reason, byName, reactivatedBy;
    }

    static class CounterAlarm {
        String type, severity;
        double value;
    }

    static class Parameter {
        int id;
        Sensor sensor;
        String desc, unit, type, icon, chartColor, label0, label1;
        boolean enabled;
        /** Linear alarm limits; null = that limit is off. */
        Double warningMin, warningMax, criticalMin, criticalMax;
        /** Binary alarm: the value (0 or 1) in alarm and its severity. */
        Integer binaryAlarmValue;
        String binaryAlarmSeverity;
        List<CounterAlarm> counterAlarms = new ArrayList<>();
        NavigableMap<Instant, Double> readings = new TreeMap<>();

        Map.Entry<Instant, Double> last() {
            return readings.lastEntry();
        }
    }

    static class ErrorEvent {
        int id;
        Parameter parameter;
        String designation;
        Instant from, to;
    }

    static class HistoryEntry {
        Instant time;
        double value;
        String severity, status, name, comment;
    }

    /** An alarm's state is its history: the first entry is the occurrence, the last one the current state. */
    static class Alarm {
        int id;
        Parameter parameter;
        String[] resolve = {"0", "0", "0"};
        List<HistoryEntry> history = new ArrayList<>();

        HistoryEntry first() {
            return history.get(0);
        }

        HistoryEntry latest() {
            return history.get(history.size() - 1);
        }

        boolean isOpen() {
            return !latest().status.equals("closed") && !latest().status.equals("recovered");
        }
    }

    final Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Organization> organizations = new LinkedHashMap<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<Integer, Sensor> sensors = new LinkedHashMap<>();
    final Map<Integer, Parameter> parameters = new LinkedHashMap<>();
    final Map<Integer, Alarm> alarms = new LinkedHashMap<>();
    final List<ErrorEvent> errorEvents = new ArrayList<>();
    final List<String> defaultComments = new ArrayList<>();
    final List<JSONObject> contactRequests = new ArrayList<>();
    final List<JSONObject> tokens = new ArrayList<>();
    private final Map<Parameter, JSONObject> readingRules = new LinkedHashMap<>();

    /** Reads /server/seed.json from the classpath, or stubs/server/seed.json when run alone. */
    static Store load() throws Exception {
        String text;
        try (InputStream in = Store.class.getResourceAsStream("/server/seed.json")) {
            text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(Path.of("stubs/server/seed.json"));
        }
        Store store = new Store();
        store.fill(new JSONObject(text));
        return store;
    }

    private Instant ago(JSONObject o, String key) throws JSONException {
        return start.minusSeconds(Math.round(o.getDouble(key) * 3600));
    }

    private void fill(JSONObject seed) throws JSONException {
        JSONArray orgs = seed.getJSONArray("organizations");
        for (int i = 0; i < orgs.length(); i++) {
            JSONObject jo = orgs.getJSONObject(i);
            Organization org = new Organization();
            org.id = jo.getInt("id");
            org.desc = jo.getString("desc");
            organizations.put(org.id, org);
            JSONArray jservices = jo.getJSONArray("services");
            for (int j = 0; j < jservices.length(); j++) {
                JSONObject js = jservices.getJSONObject(j);
                Service service = new Service();
                service.id = js.getInt("id");
                service.desc = js.getString("desc");
                service.organization = org;
                org.services.add(service);
                JSONArray jrooms = js.getJSONArray("rooms");
                for (int k = 0; k < jrooms.length(); k++) {
                    JSONObject jr = jrooms.getJSONObject(k);
                    Room room = new Room();
                    room.id = jr.getInt("id");
                    room.desc = jr.getString("desc");
                    room.service = service;
                    service.rooms.add(room);
                    rooms.put(room.id, room);
                    JSONArray jsensors = jr.getJSONArray("sensors");
                    for (int l = 0; l < jsensors.length(); l++)
                        room.sensors.add(sensor(jsensors.getJSONObject(l), room));
                }
            }
        }

        JSONArray jevents = seed.getJSONArray("error_events");
        for (int i = 0; i < jevents.length(); i++) {
            JSONObject je = jevents.getJSONObject(i);
            ErrorEvent event = new ErrorEvent();
            event.id = errorEvents.size() + 1;
            event.parameter = parameters.get(je.getInt("parameter_id"));
            event.designation = je.getString("error_designation");
            event.from = ago(je, "from_hours_ago");
            event.to = ago(je, "to_hours_ago");
            errorEvents.add(event);
        }

        // Readings come after the events and disabled periods, which leave gaps in them.
        for (Map.Entry<Parameter, JSONObject> rule : readingRules.entrySet())
            generateReadings(rule.getKey(), rule.getValue());

        JSONArray jalarms = seed.getJSONArray("alarms");
        for (int i = 0; i < jalarms.length(); i++) {
            JSONObject ja = jalarms.getJSONObject(i);
            Alarm alarm = new Alarm();
            alarm.id = ja.getInt("id");
            alarm.parameter = parameters.get(ja.getInt("parameter_id"));
            JSONArray resolve = ja.getJSONArray("resolve");
            for (int j = 0; j < 3; j++)
                alarm.resolve[j] = resolve.getString(j);
            JSONArray jhistory = ja.getJSONArray("history");
            for (int j = 0; j < jhistory.length(); j++) {
                JSONObject jh = jhistory.getJSONObject(j);
                HistoryEntry entry = new HistoryEntry();
                entry.time = ago(jh, "hours_ago");
                entry.value = jh.getDouble("value");
                entry.severity = jh.getString("alarm_type");
                entry.status = jh.getString("status");
                entry.name = jh.optString("name", null);
                entry.comment = jh.optString("comment", null);
                alarm.history.add(entry);
            }
            alarms.put(alarm.id, alarm);
        }

        JSONArray comments = seed.getJSONArray("default_comments");
        for (int i = 0; i < comments.length(); i++)
            defaultComments.add(comments.getString(i));

        JSONArray jaccounts = seed.getJSONArray("accounts");
        for (int i = 0; i < jaccounts.length(); i++) {
            JSONObject ja = jaccounts.getJSONObject(i);
            Account account = new Account();
            account.id = ja.getInt("id");
            account.username = ja.getString("username");
            account.password = ja.getString("password");
            account.apiKey = ja.getString("api_key");
            account.apiSecret = ja.getString("api_secret");
            account.name = ja.getString("name");
            account.email = ja.getString("email");
            account.phone = ja.getString("phone");
            account.company = ja.getString("company");
            account.parentOrgId = ja.getInt("parent_org_id");
            account.status = ja.getString("status");
            account.firstUsage = ja.getString("first_usage");
            JSONObject settings = ja.getJSONObject("settings");
            account.language = settings.getString("language_app");
            account.timezone = settings.getString("timezone");
            account.ringAlarm = settings.getString("ring_alarm");
            account.soundCritical = settings.getString("sound_alarm_critical");
            account.soundWarning = settings.getString("sound_alarm_warning");
            account.blockScreen = settings.getString("block_screen");
            JSONArray modules = ja.getJSONArray("modules");
            for (int j = 0; j < modules.length(); j++)
                account.modules.add(modules.getString(j));
            JSONArray orgIds = ja.getJSONArray("organizations");
            for (int j = 0; j < orgIds.length(); j++)
                account.organizations.add(orgIds.getInt(j));
            JSONArray favorites = ja.getJSONArray("favorites");
            for (int j = 0; j < favorites.length(); j++)
                account.favorites.add(favorites.getInt(j));
            accounts.put(account.id, account);
        }
    }

    private Sensor sensor(JSONObject js, Room room) throws JSONException {
        Sensor sensor = new Sensor();
        sensor.id = js.getInt("id");
        sensor.name = js.getString("name");
        sensor.desc = js.getString("desc");
        sensor.serial = js.getString("serial_number");
        sensor.type = js.getString("type");
        sensor.enable = js.getBoolean("enable");
        sensor.virtual = js.getBoolean("virtual");
        sensor.poolTime = js.getInt("pool_time");
        sensor.minutesNoData = js.getInt("minutes_no_data");
        sensor.room = room;
        sensors.put(sensor.id, sensor);

        JSONArray periods = js.getJSONArray("disabled_periods");
        for (int i = 0; i < periods.length(); i++) {
            JSONObject jp = periods.getJSONObject(i);
            DisabledPeriod period = new DisabledPeriod();
            period.from = ago(jp, "from_hours_ago");
            period.to = jp.has("to_hours_ago") ? ago(jp, "to_hours_ago") : null;
            period.reason = jp.getString("reason");
            period.byName = jp.getString("by");
            period.reactivatedBy = jp.optString("reactivated_by", null);
            sensor.disabledPeriods.add(period);
        }

        JSONArray jparameters = js.getJSONArray("parameters");
        for (int i = 0; i < jparameters.length(); i++) {
            JSONObject jp = jparameters.getJSONObject(i);
            Parameter parameter = new Parameter();
            parameter.id = jp.getInt("id");
            parameter.sensor = sensor;
            parameter.desc = jp.getString("desc");
            parameter.unit = jp.getString("unit");
            parameter.type = jp.getString("type");
            parameter.icon = jp.getString("icon_name");
            parameter.chartColor = jp.getString("chart_color");
            parameter.enabled = jp.getBoolean("enabled");
            parameter.label0 = jp.optString("status_0_label", null);
            parameter.label1 = jp.optString("status_1_label", null);
            JSONObject alarm = jp.getJSONObject("alarm");
            parameter.warningMin = alarm.has("warning_min") ? alarm.getDouble("warning_min") : null;
            parameter.warningMax = alarm.has("warning_max") ? alarm.getDouble("warning_max") : null;
            parameter.criticalMin = alarm.has("critical_min") ? alarm.getDouble("critical_min") : null;
            parameter.criticalMax = alarm.has("critical_max") ? alarm.getDouble("critical_max") : null;
            parameter.binaryAlarmValue = alarm.has("alarm_value") ? alarm.getInt("alarm_value") : null;
            parameter.binaryAlarmSeverity = alarm.optString("alarm_type", null);
            JSONArray counters = alarm.optJSONArray("counter");
            for (int j = 0; counters != null && j < counters.length(); j++) {
                JSONObject jc = counters.getJSONObject(j);
                CounterAlarm counter = new CounterAlarm();
                counter.type = jc.getString("type_alarm_counter");
                counter.value = jc.getDouble("value_counter");
                counter.severity = jc.getString("alarm_type");
                parameter.counterAlarms.add(counter);
            }
            readingRules.put(parameter, jp.getJSONObject("readings"));
            sensor.parameters.add(parameter);
            parameters.put(parameter.id, parameter);
        }
        return sensor;
    }

    /**
     * Seven days of readings up to the start, one every "every_minutes": linear and counter follow
     * base + amplitude * sin(2 pi (h + phase_hours) / period_hours) + noise (h = hours from the
     * start; counters rounded, never below 0); binary is 1 for the first on_hours of each period.
     * None while the sensor was disabled or a LABEL_ERROR_HANDLER_NO_DATA event ran.
     */
    private void generateReadings(Parameter parameter, JSONObject rule) throws JSONException {
        Random random = new Random(parameter.id);
        long step = rule.getLong("every_minutes");
        double period = rule.getDouble("period_hours");
        double phase = rule.optDouble("phase_hours", 0);
        for (Instant t = start.minus(Duration.ofDays(7)); !t.isAfter(start); t = t.plus(Duration.ofMinutes(step))) {
            double noise = random.nextDouble() * 2 - 1;
            if (disabledAt(parameter.sensor, t) || noDataAt(parameter, t))
                continue;
            double h = Duration.between(start, t).getSeconds() / 3600.0 + phase;
            double value;
            if (parameter.type.equals("binary")) {
                value = ((h % period) + period) % period < rule.getDouble("on_hours") ? 1 : 0;
            } else {
                value = rule.getDouble("base") + rule.getDouble("amplitude") * Math.sin(2 * Math.PI * h / period)
                        + rule.optDouble("noise", 0) * noise;
                value = parameter.type.equals("counter") ? Math.max(0, Math.round(value)) : Math.round(value * 100) / 100.0;
            }
            parameter.readings.put(t, value);
        }
    }

    private boolean disabledAt(Sensor sensor, Instant t) {
        for (DisabledPeriod period : sensor.disabledPeriods)
            if (!t.isBefore(period.from) && (period.to == null || t.isBefore(period.to)))
                return true;
        return false;
    }

    private boolean noDataAt(Parameter parameter, Instant t) {
        for (ErrorEvent event : errorEvents)
            if (event.parameter == parameter && event.designation.equals("LABEL_ERROR_HANDLER_NO_DATA")
                    && !t.isBefore(event.from) && (event.to == null || !t.isAfter(event.to)))
                return true;
        return false;
    }

    // ---- Queries ----

    boolean visible(Account account, Sensor sensor) {
        return sensor != null && account.organizations.contains(sensor.organization().id);
    }

    /** "warning", "critical" or null, from the parameter's alarm config. */
    static String severity(Parameter p, double v) {
        switch (p.type) {
            case "linear":
                if ((p.criticalMax != null && v > p.criticalMax) || (p.criticalMin != null && v < p.criticalMin))
                    return "critical";
                if ((p.warningMax != null && v > p.warningMax) || (p.warningMin != null && v < p.warningMin))
                    return "warning";
                return null;
            case "binary":
                return p.binaryAlarmValue != null && p.binaryAlarmValue == v ? p.binaryAlarmSeverity : null;
            default:
                String found = null;
                for (CounterAlarm counter : p.counterAlarms)
                    if (v > counter.value && !"critical".equals(found))
                        found = counter.severity;
                return found;
        }
    }

    static String colorOf(String severity) {
        if (severity == null)
            return NORMAL_COLOR;
        return severity.equals("critical") ? CRITICAL_COLOR : WARNING_COLOR;
    }

    static String colorOf(Parameter p, double v) {
        return colorOf(severity(p, v));
    }

    /** No reading for longer than the sensor's minutes_no_data, or sensor/parameter disabled. */
    boolean noData(Parameter p, Instant now) {
        Map.Entry<Instant, Double> last = p.last();
        return !p.sensor.enable || !p.enabled || last == null
                || last.getKey().isBefore(now.minus(Duration.ofMinutes(p.sensor.minutesNoData)));
    }

    String currentColor(Parameter p, Instant now) {
        return noData(p, now) ? NO_DATA_COLOR : colorOf(p, p.last().getValue());
    }

    /** Under alarm now: fresh data whose value is outside the alarm config. */
    boolean underAlarm(Parameter p, Instant now) {
        return !noData(p, now) && severity(p, p.last().getValue()) != null;
    }

    static String label(Parameter p, double v) {
        return v == 1 ? p.label1 : p.label0;
    }

    List<ErrorEvent> events(Parameter p, Instant from, Instant to) {
        List<ErrorEvent> found = new ArrayList<>();
        for (ErrorEvent event : errorEvents)
            if (event.parameter == p && !event.from.isAfter(to) && (event.to == null || !event.to.isBefore(from)))
                found.add(event);
        return found;
    }

    int openAlarms(Account account) {
        int count = 0;
        for (Alarm alarm : alarms.values())
            if (alarm.isOpen() && visible(account, alarm.parameter.sensor))
                count++;
        return count;
    }
}

// Stand-in for the app's backend server (and the Pusher service), not the real one: a small
// program on this machine that answers every call of utils/ServerConnection.java over HTTP on
// 127.0.0.1:18089 and publishes live updates on a Pusher-protocol websocket on 127.0.0.1:18090.
// It holds its data in memory (Store, loaded from seed.json) and does the work on that data.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.Store.Account;
import server.Store.Alarm;
import server.Store.DisabledPeriod;
import server.Store.ErrorEvent;
import server.Store.HistoryEntry;
import server.Store.Parameter;
import server.Store.Sensor;

/**
 * Start with {@link #start()} (in-process) or {@link #main(String[])} (alone). Every account is
 * answered as standard plan unless a test calls {@link #setEnterprise(String, boolean)}.
 */
public final class StandInServer {

    public static final int HTTP_PORT = 18089;
    public static final int PUSHER_PORT = 18090;

    /** Pusher event names: R.string.notification_event and R.string.notification_error_event. */
    static final String EVENT_NEW_VALUE = "new_value";
    static final String EVENT_ERROR = "error_event";

    /** Widgets on one dashboard page. */
    private static final int WIDGETS_PER_PAGE = 4;

    /** REST dates are wall-clock in the user's time zone; Pusher dates are UTC. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final Store store;
    private final HttpServer http;
    private final ExecutorService executor;
    private final PusherChannel pusher;

    private StandInServer(Store store, HttpServer http, ExecutorService executor, PusherChannel pusher) {
        this.store = store;
        this.http = http;
        this.executor = executor;
        this.pusher = pusher;
    }

    /** Loads the seed and returns once both ports listen. */
    public static StandInServer start() throws Exception {
        Store store = Store.load();
        PusherChannel pusher = new PusherChannel(PUSHER_PORT);
        pusher.startAndWait();
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
            ExecutorService executor = Executors.newCachedThreadPool();
            http.setExecutor(executor);
            StandInServer server = new StandInServer(store, http, executor, pusher);
            http.createContext("/", server::handle);
            http.start();
            return server;
        } catch (IOException e) {
            pusher.stop(1000);
            throw e;
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server: http://127.0.0.1:" + HTTP_PORT + "/");
        System.out.println("Pusher stand-in: ws://127.0.0.1:" + PUSHER_PORT + "/");
        System.out.println("Accounts (passwords in stubs/server/seed.json):");
        synchronized (server.store) {
            for (Account account : server.store.accounts.values())
                System.out.println("  " + account.username + ("active".equals(account.status) ? "" : " (" + account.status + ")"));
        }
    }

    // ---- In-process calls (tests and the start command) ----

    /** The plan check: only this call makes an account enterprise. */
    public void setEnterprise(String username, boolean enterprise) {
        synchronized (store) {
            accountNamed(username).enterprise = enterprise;
        }
    }

    /** A copy of what the server holds for the account: id, api_key, api_secret, settings, favourites... */
    public JSONObject account(String username) {
        synchronized (store) {
            Account a = accountNamed(username);
            try {
                return new JSONObject().put("id", a.id).put("username", a.username).put("password", a.password)
                        .put("api_key", a.apiKey).put("api_secret", a.apiSecret).put("name", a.name)
                        .put("email", a.email).put("phone", a.phone).put("company", a.company)
                        .put("enterprise", a.enterprise).put("language_app", a.language).put("timezone", a.timezone)
                        .put("ring_alarm", a.ringAlarm).put("sound_alarm_critical", a.soundCritical)
                        .put("sound_alarm_warning", a.soundWarning).put("block_screen", a.blockScreen)
                        .put("favorites", new JSONArray(a.favorites));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The sensor's part: stores the reading and publishes it on the sensor's channel. */
    public void addReading(int sensorId, int parameterId, double value, Instant when) {
        String data;
        synchronized (store) {
            Parameter p = parameterOf(sensorId, parameterId);
            p.readings.put(when, value);
            String severity = Store.severity(p, value);
            try {
                JSONObject o = new JSONObject().put("sensor_id", sensorId).put("parameter_id", parameterId)
                        .put(p.type.equals("counter") ? "counter_value" : "value", value)
                        .put("datetime", DATE.format(when.atZone(ZoneOffset.UTC)))
                        .put("color", Store.colorOf(severity))
                        .put("under_alarm", severity != null ? "t" : "f");
                if (p.type.equals("binary"))
                    o.put("binary_label", Store.label(p, value));
                data = o.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        pusher.publish(String.valueOf(sensorId), EVENT_NEW_VALUE, data);
    }

    /** The sensor's part: stores an error event (to may be null: still going) and publishes it. */
    public void addErrorEvent(int sensorId, int parameterId, String designation, Instant from, Instant to) {
        String data;
        synchronized (store) {
            ErrorEvent event = new ErrorEvent();
            event.id = store.errorEvents.size() + 1;
            event.parameter = parameterOf(sensorId, parameterId);
            event.designation = designation;
            event.from = from;
            event.to = to;
            store.errorEvents.add(event);
            try {
                JSONObject period = new JSONObject().put("date_from", DATE.format(from.atZone(ZoneOffset.UTC)));
                if (to != null)
                    period.put("date_to", DATE.format(to.atZone(ZoneOffset.UTC)));
                JSONObject items = new JSONObject().put("sensor_id", sensorId).put("parameter_id", parameterId)
                        .put("error_designation", designation).put("period", period);
                data = new JSONObject().put("type", "ERROR_HANDLER").put("items", items).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        pusher.publish(String.valueOf(sensorId), EVENT_ERROR, data);
    }

    /** Whether a live-update client is subscribed to the sensor's channel. */
    public boolean subscribed(int sensorId) {
        return pusher.subscribed(String.valueOf(sensorId));
    }

    /** A copy of the readings the server holds for a parameter, oldest first. */
    public NavigableMap<Instant, Double> readings(int sensorId, int parameterId) {
        synchronized (store) {
            return new TreeMap<>(parameterOf(sensorId, parameterId).readings);
        }
    }

    /** A copy of what the server holds for the alarm: id, resolve [days,hours,minutes] and its history, oldest first. */
    public JSONObject alarm(int alarmId) {
        synchronized (store) {
            Alarm alarm = store.alarms.get(alarmId);
            try {
                JSONArray history = new JSONArray();
                for (HistoryEntry entry : alarm.history)
                    history.put(new JSONObject().put("status", entry.status).put("alarm_type", entry.severity)
                            .put("name", entry.name).put("comment", entry.comment));
                return new JSONObject().put("id", alarm.id).put("resolve", new JSONArray(alarm.resolve))
                        .put("history", history);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Bodies of the contact requests received (POST contact). */
    public List<JSONObject> contactRequests() {
        synchronized (store) {
            return new ArrayList<>(store.contactRequests);
        }
    }

    /** Push tokens registered (POST notifications/token): user_id, token, group_topic. */
    public List<JSONObject> registeredTokens() {
        synchronized (store) {
            return new ArrayList<>(store.tokens);
        }
    }

    private Account accountNamed(String username) {
        for (Account account : store.accounts.values())
            if (account.username.equals(username))
                return account;
        throw new IllegalArgumentException("no account " + username);
    }

    private Parameter parameterOf(int sensorId, int parameterId) {
        Parameter p = store.parameters.get(parameterId);
        if (p == null || p.sensor.id != sensorId)
            throw new IllegalArgumentException("no parameter " + parameterId + " on sensor " + sensorId);
        return p;
    }

    // ---- HTTP ----

    /** An HTTP error status, sent with {"error": message}. */
    private static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, decoded path segments, form-decoded query, body parsed as JSON whatever its Content-Type. */
    private static final class Request {
        final String method;
        final String[] path;
        final Map<String, String> query = new LinkedHashMap<>();
        final Headers headers;
        final JSONObject body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            List<String> segments = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/"))
                if (!segment.isEmpty())
                    segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
            path = segments.toArray(new String[0]);
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty())
                        continue;
                    int equals = pair.indexOf('=');
                    String key = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new HttpError(400, "body is not a JSON object");
            }
        }

        /** The numbers in the "{}" segments when method and path match the pattern, else null. */
        int[] match(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != path.length)
                return null;
            List<Integer> numbers = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("{}")) {
                    try {
                        numbers.add(Integer.parseInt(path[i]));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return numbers.stream().mapToInt(Integer::intValue).toArray();
        }

        String param(String name) {
            String value = query.get(name);
            if (value == null)
                throw new HttpError(400, "missing " + name);
            return value;
        }

        int intParam(String name) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "bad " + name);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Request request = new Request(exchange);
            synchronized (store) {
                // Whole seconds, as every date goes out: a validation stamped 10:00:00.4 must fall
                // inside a list the app asks for up to "10:00:00" (its now) a moment later.
                reply = route(request, Instant.now().truncatedTo(ChronoUnit.SECONDS)).toString();
            }
        } catch (HttpError e) {
            status = e.status;
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = "{\"error\":\"internal error\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The paths are those of the app's strings.xml. */
    private Object route(Request r, Instant now) throws JSONException {
        int[] v;
        if (r.match("GET", "users/login") != null)
            return login(r.param("username"), r.param("password"));
        if (r.match("POST", "contact") != null)
            return contact(r.body);

        Account a = authenticate(r.headers);
        if (r.match("GET", "users/me") != null)
            return userReply(a);
        if ((v = r.match("PUT", "users/{}/language")) != null)
            return updateLanguage(a, v[0], r.param("lang"));
        if ((v = r.match("PUT", "users/{}/settings")) != null)
            return updateSettings(a, v[0], r.query);
        if (r.match("POST", "notifications/token") != null)
            return addToken(a, r.body);
        if (r.match("GET", "widgets") != null)
            return widgets(a, r.intParam("page"), r.param("filter"), now);
        if (r.match("GET", "organizations/tree") != null)
            return tree(a, now);
        if (r.match("GET", "sensors") != null)
            return favoriteSensors(a, r.param("filter"), now);
        if ((v = r.match("GET", "rooms/{}/sensors")) != null)
            return roomSensors(a, v[0], now);
        if ((v = r.match("GET", "sensors/{}")) != null)
            return sensor(a, v[0], now);
        if ((v = r.match("POST", "sensors/{}/favorites")) != null)
            return addFavorite(a, v[0], r.body);
        if ((v = r.match("DELETE", "sensors/{}/favorites/{}")) != null)
            return removeFavorite(a, v[0], v[1]);
        if ((v = r.match("GET", "sensors/{}/parameters/{}/values")) != null)
            return chartValues(a, v[0], v[1], r, now);
        if ((v = r.match("GET", "sensors/{}/prediction")) != null)
            return prediction(a, v[0], r.intParam("horizon"));
        if ((v = r.match("GET", "sensors/{}/alarms/{}")) != null)
            return alarmDetails(a, v[0], v[1], r.param("type"), now);
        if (r.match("GET", "alarms/open/count") != null)
            return new JSONObject().put("total_nr_alarms", store.openAlarms(a));
        if (r.match("GET", "alarms/comments") != null)
            return comments();
        if (r.match("PUT", "alarms/validation") != null)
            return validateBulk(a, r, now);
        if ((v = r.match("PUT", "alarms/{}/validation")) != null)
            return validate(a, v[0], r, now);
        if (r.match("GET", "alarms") != null)
            return alarmsList(a, r, now);
        throw new HttpError(404, "no such call");
    }

    // ---- Accounts ----

    /** Basic api_key:api_secret and the user id in A-IM must name the same account. */
    private Account authenticate(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        String userId = headers.getFirst("A-IM");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] keyAndSecret;
            try {
                keyAndSecret = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
            } catch (IllegalArgumentException e) {
                throw new HttpError(401, "bad authorization");
            }
            for (Account a : store.accounts.values()) {
                if (keyAndSecret.length == 2 && a.apiKey.equals(keyAndSecret[0]) && a.apiSecret.equals(keyAndSecret[1])
                        && String.valueOf(a.id).equals(userId)) {
                    checkStatus(a);
                    return a;
                }
            }
        }
        throw new HttpError(401, "unknown api key, secret or user");
    }

    private static void checkStatus(Account a) {
        if (a.status.equals("locked"))
            throw new HttpError(451, "user locked");
        if (a.status.equals("recover_password"))
            throw new HttpError(409, "password must be recovered");
    }

    private JSONObject login(String username, String password) throws JSONException {
        for (Account a : store.accounts.values()) {
            if (a.username.equals(username) && a.password.equals(password)) {
                checkStatus(a);
                return userReply(a);
            }
        }
        throw new HttpError(401, "wrong username or password");
    }

    /**
     * The plan check stays: a standard-plan account (every account unless a test sets it) gets the
     * reply without a "user" object, which getUserInfo reads as standard plan.
     */
    private JSONObject userReply(Account a) throws JSONException {
        if (!a.enterprise)
            return new JSONObject().put("name", a.name).put("email", a.email).put("phone", a.phone).put("org_name", a.company);
        JSONObject user = new JSONObject().put("plan", "enterprise").put("id", a.id).put("name", a.name)
                .put("username", a.username).put("org_desc", a.company).put("timezone", a.timezone)
                .put("first_usage", a.firstUsage).put("parent_org_id", a.parentOrgId).put("language_app", a.language)
                .put("api_key", a.apiKey).put("api_secret", a.apiSecret);
        JSONObject definitions = new JSONObject().put("ring_alarm", a.ringAlarm)
                .put("sound_alarm_critical", a.soundCritical).put("sound_alarm_warning", a.soundWarning)
                .put("block_screen", a.blockScreen);
        Object modules = a.modules.isEmpty() ? new JSONArray() : new JSONObject().put("active", new JSONArray(a.modules));
        return new JSONObject().put("user", user).put("definitions_app", definitions).put("modules", modules);
    }

    private JSONObject contact(JSONObject body) throws JSONException {
        if (body.optString("email_to_sent").isEmpty() || body.optString("body").isEmpty())
            return new JSONObject().put("status", "error");
        store.contactRequests.add(body);
        return new JSONObject().put("status", "success");
    }

    private static void ownAccount(Account a, int userId) {
        if (userId != a.id)
            throw new HttpError(403, "not this user's settings");
    }

    private JSONObject updateLanguage(Account a, int userId, String lang) throws JSONException {
        ownAccount(a, userId);
        if (!lang.matches("pt|es|en"))
            throw new HttpError(400, "bad lang");
        a.language = lang;
        return new JSONObject().put("HTTP_code", 200);
    }

    /** Keys: lang, timezone, ring_alarm, sound_alarm_critical, sound_alarm_warning, block_screen; all checked before any is saved. */
    private JSONObject updateSettings(Account a, int userId, Map<String, String> settings) throws JSONException {
        ownAccount(a, userId);
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            String value = setting.getValue();
            boolean valid;
            switch (setting.getKey()) {
                case "lang":
                    valid = value.matches("pt|es|en");
                    break;
                case "timezone":
                    valid = ZoneId.getAvailableZoneIds().contains(value);
                    break;
                case "ring_alarm":
                    valid = true;
                    break;
                case "sound_alarm_critical":
                case "sound_alarm_warning":
                case "block_screen":
                    valid = value.matches("Y|N");
                    break;
                default:
                    valid = false;
            }
            if (!valid)
                throw new HttpError(400, "bad setting " + setting.getKey());
        }
        a.language = settings.getOrDefault("lang", a.language);
        a.timezone = settings.getOrDefault("timezone", a.timezone);
        a.ringAlarm = settings.getOrDefault("ring_alarm", a.ringAlarm);
        a.soundCritical = settings.getOrDefault("sound_alarm_critical", a.soundCritical);
        a.soundWarning = settings.getOrDefault("sound_alarm_warning", a.soundWarning);
        a.blockScreen = settings.getOrDefault("block_screen", a.blockScreen);
        return new JSONObject().put("HTTP_code", 200);
    }

    private JSONObject addToken(Account a, JSONObject body) throws JSONException {
        if (body.optString("token").isEmpty())
            return new JSONObject().put("Message", "No token");
        store.tokens.removeIf(t -> t.optString("token").equals(body.optString("token")));
        store.tokens.add(new JSONObject().put("user_id", a.id).put("token", body.getString("token"))
                .put("group_topic", body.opt("group_topic")));
        return new JSONObject().put("Message", "Success!! Added token!!");
    }

    // ---- Sensors and parameters ----

    private static ZoneId zone(Account a) {
        return ZoneId.of(a.timezone);
    }

    private static String date(Instant instant, ZoneId zone) {
        return DATE.format(instant.atZone(zone));
    }

    private static Instant parseDate(String text, ZoneId zone) {
        try {
            return LocalDateTime.parse(text, DATE).atZone(zone).toInstant();
        } catch (DateTimeParseException e) {
            throw new HttpError(400, "bad date " + text);
        }
    }

    private static String number(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static String yn(boolean value) {
        return value ? "Y" : "N";
    }

    private Sensor visibleSensor(Account a, int sensorId) {
        Sensor s = store.sensors.get(sensorId);
        if (!store.visible(a, s))
            throw new HttpError(404, "no sensor " + sensorId);
        return s;
    }

    private static Parameter parameterOf(Sensor s, int parameterId) {
        for (Parameter p : s.parameters)
            if (p.id == parameterId)
                return p;
        throw new HttpError(404, "no parameter " + parameterId + " on sensor " + s.id);
    }

    /** The sensor keys serializeSensorReceived reads. */
    private static JSONObject sensorFields(JSONObject o, Sensor s) throws JSONException {
        return o.put("sensor_id", s.id).put("sensor_name", s.name).put("sensor_desc", s.desc)
                .put("sensor_enable", yn(s.enable)).put("sensor_type", s.type).put("serial_number", s.serial)
                .put("virtual_sensor", String.valueOf(s.virtual));
    }

    /** The parameter keys serializeParameterReceived reads, and its icon. */
    private static JSONObject parameterFields(JSONObject o, Parameter p, Account a) throws JSONException {
        o.put("parameter_id", p.id).put("parameter_desc", p.desc).put("parameter_unit", p.unit)
                .put("parameter_type", p.type).put("icon_name", p.icon)
                .put("favorite", a.favorites.contains(p.id) ? "favorite" : "no");
        if (p.type.equals("binary"))
            o.put("status_0_label", p.label0).put("status_1_label", p.label1);
        return o;
    }

    /** The last-value object getLastValue reads. */
    private JSONObject lastValue(Parameter p, Account a, Instant now) throws JSONException {
        Map.Entry<Instant, Double> last = p.last();
        boolean binary = p.type.equals("binary");
        boolean underAlarm = store.underAlarm(p, now);
        String color = store.currentColor(p, now);
        return new JSONObject()
                .put("parameter_value", last == null ? "NA" : number(last.getValue()))
                .put("datetime", last == null ? "NA" : date(last.getKey(), zone(a)))
                .put("binary_label_app", binary && last != null ? Store.label(p, last.getValue()) : "NA")
                .put("binary_color", binary ? color : "NA")
                .put("color_alarm", color)
                .put("under_alarm", underAlarm ? "yes" : "no")
                .put("icon_alarm", underAlarm ? alarmIcon(p, last.getValue()) : "NA")
                .put("events", recentEvents(p, a, now));
    }

    private static String alarmIcon(Parameter p, double value) {
        boolean low = (p.criticalMin != null && value < p.criticalMin) || (p.warningMin != null && value < p.warningMin);
        return low ? "alarm_down.png" : "alarm_up.png";
    }

    /** Error events of the last 24 hours (the app shows the last one), or "NO_EVENTS". */
    private JSONArray recentEvents(Parameter p, Account a, Instant now) throws JSONException {
        JSONArray events = new JSONArray();
        for (ErrorEvent event : store.events(p, now.minus(Duration.ofHours(24)), now))
            events.put(eventJson(event, zone(a), now));
        return events.length() == 0 ? events.put("NO_EVENTS") : events;
    }

    private JSONObject eventJson(ErrorEvent event, ZoneId zone, Instant now) throws JSONException {
        JSONObject period = new JSONObject().put("date_from", date(event.from, zone));
        if (event.to != null)
            period.put("date_to", date(event.to, zone));
        JSONArray values = new JSONArray();
        Instant end = event.to != null ? event.to : now;
        if (!end.isBefore(event.from)) {
            for (Map.Entry<Instant, Double> reading : event.parameter.readings.subMap(event.from, true, end, true).entrySet())
                values.put(new JSONObject().put("value", number(reading.getValue())).put("datetime", date(reading.getKey(), zone)));
        }
        return new JSONObject().put("parameter_id", event.parameter.id).put("error_id", event.id)
                .put("error_designation", event.designation).put("period", period).put("values", values);
    }

    /** Dashboard widgets: the account's favourites, or every parameter not OK now (alarm or no data). */
    private JSONObject widgets(Account a, int page, String filter, Instant now) throws JSONException {
        List<Parameter> list = new ArrayList<>();
        if (filter.equals("favorites")) {
            for (int id : a.favorites)
                if (store.visible(a, store.parameters.get(id).sensor))
                    list.add(store.parameters.get(id));
        } else if (filter.equals("not_ok")) {
            for (Parameter p : store.parameters.values())
                if (store.visible(a, p.sensor) && p.sensor.enable && p.enabled && !store.currentColor(p, now).equals(Store.NORMAL_COLOR))
                    list.add(p);
        } else {
            throw new HttpError(400, "bad filter");
        }
        if (page < 1)
            throw new HttpError(400, "bad page");

        JSONObject favorites = new JSONObject();
        for (int i = (page - 1) * WIDGETS_PER_PAGE; i < Math.min(list.size(), page * WIDGETS_PER_PAGE); i++) {
            Parameter p = list.get(i);
            JSONObject widget = sensorFields(new JSONObject().put("parameter_enable", yn(p.enabled)), p.sensor)
                    .put("room_desc", p.sensor.room.desc).put("service_desc", p.sensor.room.service.desc)
                    .put("org_desc", p.sensor.organization().desc);
            parameterFields(widget, p, a).put("last_value", lastValue(p, a, now));
            favorites.put(p.sensor.id + "_" + p.id, widget);
        }
        int pages = Math.max(1, (list.size() + WIDGETS_PER_PAGE - 1) / WIDGETS_PER_PAGE);
        return new JSONObject().put("favorites", favorites)
                .put("informations_request", new JSONObject().put("total_number_pages", pages));
    }

    /** Organisation > service > room > sensor tree of the account's organisations (keys are ids). */
    private JSONObject tree(Account a, Instant now) throws JSONException {
        JSONObject organizations = new JSONObject();
        for (Store.Organization org : store.organizations.values()) {
            if (!a.organizations.contains(org.id))
                continue;
            JSONObject services = new JSONObject();
            for (Store.Service service : org.services) {
                JSONObject rooms = new JSONObject();
                for (Store.Room room : service.rooms) {
                    JSONObject sensors = new JSONObject();
                    for (Sensor s : room.sensors) {
                        JSONArray parameters = new JSONArray();
                        for (Parameter p : s.parameters)
                            parameters.put(parameterFields(new JSONObject(), p, a)
                                    .put("parameter_color", store.currentColor(p, now)).put("parameter_enabled", yn(p.enabled)));
                        sensors.put(String.valueOf(s.id), sensorFields(new JSONObject(), s).put("parameters", parameters));
                    }
                    rooms.put(String.valueOf(room.id), new JSONObject().put("desc", room.desc)
                            .put("sensors", sensors.length() == 0 ? "" : sensors));
                }
                services.put(String.valueOf(service.id), new JSONObject().put("desc", service.desc).put("room", rooms));
            }
            organizations.put(String.valueOf(org.id), new JSONObject().put("desc", org.desc).put("service", services));
        }
        return new JSONObject().put("organization", organizations);
    }

    /** Sensors holding a favourite, by organisation > service > room; {"HTTP_code":206} when there are none. */
    private JSONObject favoriteSensors(Account a, String filter, Instant now) throws JSONException {
        if (!filter.equals("favorites"))
            throw new HttpError(400, "bad filter");
        JSONObject reply = new JSONObject();
        for (Store.Organization org : store.organizations.values()) {
            if (!a.organizations.contains(org.id))
                continue;
            JSONObject services = new JSONObject();
            for (Store.Service service : org.services) {
                JSONObject rooms = new JSONObject();
                for (Store.Room room : service.rooms) {
                    JSONObject sensors = new JSONObject();
                    for (Sensor s : room.sensors) {
                        if (s.parameters.stream().noneMatch(p -> a.favorites.contains(p.id)))
                            continue;
                        JSONObject parameters = new JSONObject();
                        for (Parameter p : s.parameters)
                            parameters.put(String.valueOf(p.id), parameterFields(new JSONObject(), p, a)
                                    .put("parameter_enabled", yn(p.enabled)).put("parameter_color", store.currentColor(p, now))
                                    .put("sensor_type", s.type)
                                    .put("last_value", new JSONObject().put("last_value", lastValue(p, a, now))));
                        sensors.put(String.valueOf(s.id), sensorFields(new JSONObject(), s).put("parameters", parameters));
                    }
                    if (sensors.length() > 0)
                        rooms.put(String.valueOf(room.id), new JSONObject().put("desc", room.desc).put("sensors", sensors));
                }
                if (rooms.length() > 0)
                    services.put(String.valueOf(service.id), new JSONObject().put("desc", service.desc).put("room", rooms));
            }
            if (services.length() > 0)
                reply.put(String.valueOf(org.id), new JSONObject().put("desc", org.desc).put("service", services));
        }
        return reply.length() == 0 ? new JSONObject().put("HTTP_code", 206) : reply;
    }

    private JSONObject roomSensors(Account a, int roomId, Instant now) throws JSONException {
        Store.Room room = store.rooms.get(roomId);
        if (room == null || !a.organizations.contains(room.service.organization.id))
            throw new HttpError(404, "no room " + roomId);
        JSONArray sensors = new JSONArray();
        for (Sensor s : room.sensors) {
            JSONObject parameters = new JSONObject();
            for (Parameter p : s.parameters) {
                Map.Entry<Instant, Double> last = p.last();
                parameters.put(String.valueOf(p.id), parameterFields(new JSONObject(), p, a)
                        .put("parameter_enabled", yn(p.enabled))
                        .put("parameter_value", last == null ? "NA" : number(last.getValue()))
                        .put("datetime", last == null ? "NA" : date(last.getKey(), zone(a)))
                        .put("color_alarm", store.currentColor(p, now))
                        .put("under_alarm", store.underAlarm(p, now) ? "yes" : "no"));
            }
            sensors.put(sensorFields(new JSONObject(), s).put("pool_time", String.valueOf(s.poolTime))
                    .put("minutes_no_data", String.valueOf(s.minutesNoData)).put("parameters", parameters));
        }
        JSONObject pages = new JSONObject().put("total_number_pages", 1);
        return new JSONObject().put("sensors", sensors)
                .put("informations_request", new JSONObject().put("informations_request", pages));
    }

    /** One sensor with its parameters, chart colours and alarm configs. */
    private JSONObject sensor(Account a, int sensorId, Instant now) throws JSONException {
        Sensor s = visibleSensor(a, sensorId);
        JSONObject parameters = new JSONObject();
        for (Parameter p : s.parameters) {
            Map.Entry<Instant, Double> last = p.last();
            JSONObject o = parameterFields(new JSONObject(), p, a)
                    .put("parameter_color", p.chartColor).put("parameter_enabled", yn(p.enabled))
                    .put("color_alarm", store.currentColor(p, now))
                    .put("parameter_value", last == null ? "NA" : number(last.getValue()))
                    .put("datetime", last == null ? "NA" : date(last.getKey(), zone(a)));
            if (p.type.equals("binary"))
                o.put("status_0_label_color", Store.colorOf(p, 0)).put("status_1_label_color", Store.colorOf(p, 1));
            else
                o.put("alarms", alarmConfig(p));
            parameters.put(String.valueOf(p.id), o);
        }
        return sensorFields(new JSONObject(), s).put("pool_time", String.valueOf(s.poolTime))
                .put("org_desc", s.organization().desc).put("service_desc", s.room.service.desc)
                .put("room_desc", s.room.desc).put("minutes_no_data", String.valueOf(s.minutesNoData))
                .put("parameters", parameters);
    }

    private JSONObject addFavorite(Account a, int sensorId, JSONObject body) throws JSONException {
        if (!body.has("parameter_id"))
            throw new HttpError(400, "missing parameter_id");
        Parameter p = parameterOf(visibleSensor(a, sensorId), body.getInt("parameter_id"));
        if (!a.favorites.add(p.id))
            return new JSONObject().put("favourite", "already_exists");
        return new JSONObject().put("HTTP_code", 200);
    }

    private JSONObject removeFavorite(Account a, int sensorId, int parameterId) throws JSONException {
        Parameter p = parameterOf(visibleSensor(a, sensorId), parameterId);
        if (!a.favorites.remove(p.id))
            throw new HttpError(404, "parameter " + parameterId + " is not a favourite");
        return new JSONObject().put("HTTP_code", 200);
    }

    private static JSONObject alarmConfig(Parameter p) throws JSONException {
        if (p.type.equals("linear")) {
            boolean critical = p.criticalMax != null || p.criticalMin != null;
            boolean warning = p.warningMax != null || p.warningMin != null;
            return new JSONObject()
                    .put("critical_enable", yn(critical))
                    .put("critical_max_enable", yn(p.criticalMax != null)).put("critical_min_enable", yn(p.criticalMin != null))
                    .put("critical_max_value", p.criticalMax == null ? "NA" : number(p.criticalMax))
                    .put("critical_min_value", p.criticalMin == null ? "NA" : number(p.criticalMin))
                    .put("warning_enable", yn(warning))
                    .put("warning_max_enable", yn(p.warningMax != null)).put("warning_min_enable", yn(p.warningMin != null))
                    .put("warning_max_value", p.warningMax == null ? "NA" : number(p.warningMax))
                    .put("warning_min_value", p.warningMin == null ? "NA" : number(p.warningMin));
        }
        // Counter: getSensorById skips an object with a single key, so "values" has a companion.
        JSONArray values = new JSONArray();
        for (Store.CounterAlarm counter : p.counterAlarms)
            values.put(new JSONObject().put("type_alarm_counter", counter.type)
                    .put("value_counter", number(counter.value)).put("alarm_type", counter.severity));
        return new JSONObject().put("alarm_enable", yn(!p.counterAlarms.isEmpty())).put("values", values);
    }

    // ---- Charts ----

    /** Readings between start and end (user's time zone), their statistics, last value, disabled periods and error events. */
    private JSONObject chartValues(Account a, int sensorId, int parameterId, Request r, Instant now) throws JSONException {
        Sensor s = visibleSensor(a, sensorId);
        Parameter p = parameterOf(s, parameterId);
        ZoneId zone = zone(a);
        Instant from = parseDate(r.param("start"), zone);
        Instant to = parseDate(r.param("end"), zone);
        if (to.isBefore(from))
            throw new HttpError(400, "end before start");
        boolean discrete = "true".equals(r.query.get("discrete_values"));
        // The app asks for 7 days on its week view; binary (not discrete) and counter data come by day then.
        boolean byDay = Duration.between(from, to).toHours() > 48;
        NavigableMap<Instant, Double> selected = p.readings.subMap(from, true, to, true);

        JSONObject reply = new JSONObject();
        reply.put("data", selected.isEmpty() ? "490" : chartData(p, selected, zone, discrete, byDay));
        if (!selected.isEmpty())
            reply.put("statistics", statistics(p, selected, zone));
        reply.put("last_value", lastValue(p, a, now));

        JSONArray periods = new JSONArray();
        for (DisabledPeriod period : s.disabledPeriods) {
            if (period.from.isAfter(to) || (period.to != null && period.to.isBefore(from)))
                continue;
            JSONObject o = new JSONObject().put("deactivate_time", date(period.from, zone))
                    .put("deactivate_reason_app", period.reason).put("deactivate_name_user", period.byName);
            if (period.to != null)
                o.put("activate_time", date(period.to, zone)).put("activate_name_user", period.reactivatedBy);
            periods.put(o);
        }
        reply.put("enable_disable", periods.length() == 0 ? "false" : periods);

        JSONArray events = new JSONArray();
        for (ErrorEvent event : store.events(p, from, to))
            events.put(eventJson(event, zone, now));
        reply.put("events", events.length() == 0 ? events.put("NO_EVENTS") : events);
        return reply;
    }

    private static Object chartData(Parameter p, NavigableMap<Instant, Double> readings, ZoneId zone,
                                    boolean discrete, boolean byDay) throws JSONException {
        JSONArray data = new JSONArray();
        if (p.type.equals("counter")) {
            if (byDay) {
                Map<String, Double> days = new LinkedHashMap<>();
                for (Map.Entry<Instant, Double> reading : readings.entrySet())
                    days.merge(DAY.format(reading.getKey().atZone(zone)), reading.getValue(), Double::sum);
                for (Map.Entry<String, Double> day : days.entrySet())
                    data.put(new JSONArray().put(day.getKey()).put(String.valueOf(Math.round(day.getValue()))));
            } else {
                for (Map.Entry<Instant, Double> reading : readings.entrySet())
                    data.put(new JSONArray().put(date(reading.getKey(), zone)).put(String.valueOf(Math.round(reading.getValue()))));
            }
            return data;
        }
        if (p.type.equals("binary") && byDay && !discrete) {
            // Per day: how many readings were 0 and how many were 1.
            Map<String, int[]> days = new LinkedHashMap<>();
            for (Map.Entry<Instant, Double> reading : readings.entrySet())
                days.computeIfAbsent(DAY.format(reading.getKey().atZone(zone)), day -> new int[2])[reading.getValue() == 1 ? 1 : 0]++;
            for (Map.Entry<String, int[]> day : days.entrySet())
                data.put(new JSONArray().put(day.getValue()[0]).put(day.getValue()[1]).put(day.getKey()));
            return new JSONObject().put("array_by_day", data);
        }
        for (Map.Entry<Instant, Double> reading : readings.entrySet())
            data.put(new JSONObject().put("parameter_value", number(reading.getValue())).put("datetime", date(reading.getKey(), zone)));
        return data;
    }

    private static JSONObject statistics(Parameter p, NavigableMap<Instant, Double> readings, ZoneId zone) throws JSONException {
        Map.Entry<Instant, Double> max = null;
        Map.Entry<Instant, Double> min = null;
        double sum = 0;
        for (Map.Entry<Instant, Double> reading : readings.entrySet()) {
            if (max == null || reading.getValue() > max.getValue())
                max = reading;
            if (min == null || reading.getValue() < min.getValue())
                min = reading;
            sum += reading.getValue();
        }
        double average = sum / readings.size();
        return new JSONObject()
                .put("max", number(max.getValue())).put("datetime_max", date(max.getKey(), zone))
                .put("min", number(min.getValue())).put("datetime_min", date(min.getKey(), zone))
                .put("avg", number(average))
                .put("color_alarm_max", Store.colorOf(p, max.getValue()))
                .put("color_alarm_min", Store.colorOf(p, min.getValue()))
                .put("color_alarm_avg", Store.colorOf(p, average));
    }

    /**
     * A linear trend (least squares) of the sensor's first enabled linear parameter over the last
     * "horizon" hours of its readings, carried on for "horizon" hours at the sensor's polling
     * interval; points are [epoch ms, value].
     */
    private JSONObject prediction(Account a, int sensorId, int horizon) throws JSONException {
        Sensor s = visibleSensor(a, sensorId);
        if (horizon < 1 || horizon > 168)
            throw new HttpError(400, "bad horizon");
        JSONArray data = new JSONArray();
        Parameter p = s.parameters.stream().filter(x -> x.type.equals("linear") && x.enabled && x.last() != null)
                .findFirst().orElse(null);
        if (p != null) {
            Instant last = p.last().getKey();
            NavigableMap<Instant, Double> window = p.readings.subMap(last.minus(Duration.ofHours(horizon)), true, last, true);
            if (window.size() >= 2) {
                double n = window.size(), sx = 0, sy = 0, sxx = 0, sxy = 0;
                for (Map.Entry<Instant, Double> reading : window.entrySet()) {
                    double x = Duration.between(last, reading.getKey()).getSeconds() / 3600.0;
                    sx += x;
                    sy += reading.getValue();
                    sxx += x * x;
                    sxy += x * reading.getValue();
                }
                double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
                double intercept = (sy - slope * sx) / n;
                for (long minutes = s.poolTime; minutes <= horizon * 60L; minutes += s.poolTime) {
                    double value = intercept + slope * minutes / 60.0;
                    data.put(new JSONArray().put(last.plusSeconds(minutes * 60).toEpochMilli()).put(Math.round(value * 100) / 100.0));
                }
            }
        }
        return new JSONObject().put("prediction_data", data);
    }

    // ---- Alarms ----

    private Alarm visibleAlarm(Account a, int alarmId) {
        Alarm alarm = store.alarms.get(alarmId);
        if (alarm == null || !store.visible(a, alarm.parameter.sensor))
            throw new HttpError(404, "no alarm " + alarmId);
        return alarm;
    }

    private static String alarmState(String status) {
        if (!status.matches("open|not_resolved|not_ack|under_analysis|closed|recovered"))
            throw new HttpError(400, "bad status " + status);
        return status;
    }

    /** type=open: alarms not closed that occurred in the range; type=closed: closed or recovered in the range. Newest first. */
    private JSONObject alarmsList(Account a, Request r, Instant now) throws JSONException {
        String type = r.param("type");
        if (!type.equals("open") && !type.equals("closed"))
            throw new HttpError(400, "bad type");
        boolean open = type.equals("open");
        ZoneId zone = zone(a);
        Instant from = parseDate(r.param("start"), zone);
        Instant to = parseDate(r.param("end"), zone);
        // "page" carries the app's list order argument; the list comes newest first whatever it says.
        List<Alarm> list = new ArrayList<>();
        for (Alarm alarm : store.alarms.values()) {
            Instant when = open ? alarm.first().time : alarm.latest().time;
            if (store.visible(a, alarm.parameter.sensor) && alarm.isOpen() == open && !when.isBefore(from) && !when.isAfter(to))
                list.add(alarm);
        }
        list.sort(Comparator.comparing((Alarm alarm) -> open ? alarm.first().time : alarm.latest().time).reversed());

        JSONArray alarms = new JSONArray();
        for (Alarm alarm : list) {
            Parameter p = alarm.parameter;
            JSONObject o = new JSONObject().put("original_alarm_id", alarm.id)
                    .put("alarm_value", number(alarm.latest().value))
                    .put("occurrence_date", date(alarm.first().time, zone))
                    .put("date_last_action", date(alarm.latest().time, zone))
                    .put("status", alarm.latest().status)
                    .put("alarm_type", alarm.latest().severity)
                    .put("parameter_id", p.id).put("parameter_desc_app", p.desc).put("parameter_unit", p.unit)
                    .put("parameter_type", p.type).put("icon_name", p.icon)
                    .put("sensor_id", p.sensor.id).put("sensor_desc", p.sensor.desc)
                    .put("pooling_time", String.valueOf(p.sensor.poolTime))
                    .put("room_desc", p.sensor.room.desc).put("service_desc", p.sensor.room.service.desc)
                    .put("org_desc", p.sensor.organization().desc);
            if (p.type.equals("binary"))
                o.put("status_0_label_app", p.label0).put("status_1_label_app", p.label1);
            alarms.put(o);
        }
        return new JSONObject().put("alarms", alarms);
    }

    private static JSONObject historyJson(Alarm alarm, HistoryEntry entry, ZoneId zone) throws JSONException {
        Parameter p = alarm.parameter;
        JSONObject o = new JSONObject().put("alarm_value", number(entry.value)).put("timestamp", date(entry.time, zone))
                .put("alarm_type", entry.severity).put("status", entry.status).put("parameter_type", p.type)
                .put("name", entry.name).put("comment", entry.comment);
        if (p.type.equals("binary"))
            o.put("status_0_label_app", p.label0).put("status_1_label_app", p.label1);
        return o;
    }

    /**
     * type=open: the sensor's last value, the history newest first (the app reads the current
     * state from its first entry) and the resolution time; type=closed: the history, oldest first.
     */
    private Object alarmDetails(Account a, int sensorId, int alarmId, String type, Instant now) throws JSONException {
        Alarm alarm = visibleAlarm(a, alarmId);
        if (alarm.parameter.sensor.id != sensorId)
            throw new HttpError(404, "no alarm " + alarmId + " on sensor " + sensorId);
        ZoneId zone = zone(a);
        JSONArray history = new JSONArray();
        if (type.equals("closed")) {
            for (HistoryEntry entry : alarm.history)
                history.put(historyJson(alarm, entry, zone));
            return history;
        }
        if (!type.equals("open"))
            throw new HttpError(400, "bad type");
        for (int i = alarm.history.size() - 1; i >= 0; i--)
            history.put(historyJson(alarm, alarm.history.get(i), zone));
        JSONObject resume = new JSONObject().put("days_user_resolve_time", alarm.resolve[0])
                .put("hours_user_resolve_time", alarm.resolve[1]).put("minutes_user_resolve_time", alarm.resolve[2]);
        return new JSONObject()
                .put("sensor_information", new JSONObject().put("last_value", lastValue(alarm.parameter, a, now)))
                .put("history", history).put("resume", resume);
    }

    private JSONArray comments() throws JSONException {
        JSONArray comments = new JSONArray();
        for (String comment : store.defaultComments)
            comments.put(new JSONObject().put("user_comment", comment));
        return comments;
    }

    /** A validation: a history entry by this user with the new status and comment; add_comment=Y also keeps the comment as a default one. */
    private void record(Alarm alarm, Account a, String status, String comment, boolean addComment, Instant now) {
        HistoryEntry entry = new HistoryEntry();
        entry.time = now;
        entry.value = alarm.latest().value;
        entry.severity = alarm.latest().severity;
        entry.status = status;
        entry.name = a.name;
        entry.comment = comment == null || comment.isEmpty() ? null : comment;
        alarm.history.add(entry);
        if (addComment && entry.comment != null && !store.defaultComments.contains(entry.comment))
            store.defaultComments.add(entry.comment);
    }

    private JSONObject validate(Account a, int alarmId, Request r, Instant now) throws JSONException {
        Alarm alarm = visibleAlarm(a, alarmId);
        String status = alarmState(r.param("status"));
        String[] keys = {"days", "hours", "minutes"};
        String[] resolve = alarm.resolve.clone();
        for (int i = 0; i < keys.length; i++) {
            String value = r.query.get(keys[i]);
            if (value == null || value.isEmpty())
                continue;
            if (!value.matches("\\d+"))
                throw new HttpError(400, "bad " + keys[i]);
            resolve[i] = value;
        }
        alarm.resolve = resolve;
        record(alarm, a, status, r.query.get("comment"), "Y".equals(r.query.get("add_comment")), now);
        return new JSONObject().put("action", "updated");
    }

    private JSONObject validateBulk(Account a, Request r, Instant now) throws JSONException {
        String status = alarmState(r.param("status"));
        List<Alarm> alarms = new ArrayList<>();
        for (String id : r.param("original_alarms_id").split(",")) {
            try {
                alarms.add(visibleAlarm(a, Integer.parseInt(id.trim())));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "bad alarm id " + id);
            }
        }
        for (Alarm alarm : alarms)
            record(alarm, a, status, r.query.get("comment"), "Y".equals(r.query.get("add_comment")), now);
        return new JSONObject().put("action", "updated");
    }
}

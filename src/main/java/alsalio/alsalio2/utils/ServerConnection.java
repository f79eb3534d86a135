/*
 * Sends the app's requests to its server and turns the JSON replies into model objects: each
 * request method formats an endpoint from string resources, queues one Volley request on a shared
 * queue and reports through a CallBack. Most results are a SparseArray keyed by
 * DashboardActivity.REQUEST_RESULT_OK with the parsed object, or by the HTTP status with null when
 * the server answered with an error; a null result means no reply or a failed parse. login must
 * run first, since it stores the api key and secret that defineHeaders encodes into later
 * Authorization headers. Shared helpers parse sensors, parameters and last values, and sort
 * parameters by id.
 */
package alsalio.alsalio2.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.alarm.Alarm;
import alsalio.alsalio2.alarm.AlarmState;
import alsalio.alsalio2.alarm.Alarms;
import alsalio.alsalio2.favorite.Favorite;
import alsalio.alsalio2.favorite.Favorites;
import alsalio.alsalio2.organization.Organization;
import alsalio.alsalio2.organization.Organizations;
import alsalio.alsalio2.parameter.ConfigParameterAlarm;
import alsalio.alsalio2.parameter.ConfigsParameterAlarm;
import alsalio.alsalio2.parameter.ErrorEventDetails;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.parameter.Parameters;
import alsalio.alsalio2.room.Room;
import alsalio.alsalio2.room.Rooms;
import alsalio.alsalio2.sensor.DisabledPeriodDetails;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.sensor.SensorType;
import alsalio.alsalio2.sensor.Sensors;
import alsalio.alsalio2.service.Service;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.user.UserSettings;
import alsalio.alsalio2.values.Value;
import alsalio.alsalio2.values.Values;

/**
 * Holds no instance state, so any number of instances can be created. The only shared state is the
 * static request queue, and every request method reaches it through getRequestQueue rather than
 * reading the field.
 */
public class ServerConnection {

    /**
     * One request queue for the whole app, built from the application context by the first call,
     * so its dispatcher threads and cache are started once.
     */
    private static RequestQueue requestQueue;

    /**
     * Creates the queue lazily on first use and returns the same one afterwards. It is
     * synchronized so two threads racing on the first call cannot build two queues. The
     * application context is used so the queue never keeps an Activity alive after it is
     * destroyed.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Joins the base server resource and an endpoint by plain concatenation with no separator, so
     * either the base must end with the slash or the endpoint resource must begin with it. Every
     * request URL in this class goes through here, so changing the base resource redirects all
     * calls at once.
     */
    private String defineUrl(Context context, String specificUrl) {
        return context.getString(R.string.server) + specificUrl;
    }

    /**
     * Signs the user in with username and password in the query string and no Authorization
     * header. The callback gets a SparseArray keyed by REQUEST_RESULT_OK with the parsed User, by
     * 423 with null when a non-standard user still has its first usage flag set, or by the HTTP
     * status with null on an error reply. It gets null when there is no reply, reading the reply
     * throws or encoding fails, and an empty array when getUserInfo returns null.
     */
    public void login(Context context, String username, String password, CallBack<SparseArray<User>> callBack) {

        try {

            // Both the username and the password are URL-encoded, so reserved characters keep the
            // query intact.
            String url = defineUrl(context, context.getString(R.string.login, URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8")));

            // Created per call and shared by both listeners; each path puts a single key into it
            // before calling back.
            final SparseArray<User> responseAndErrorCode = new SparseArray<>();

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                    response -> {

                        try {

                            // A null response is reported as null, the same way as a network
                            // failure.
                            if (response != null) {

                                // getUserInfo does the parsing and also decides the plan, the
                                // first usage flag and the settings. It returns null only when
                                // reading the JSON throws, which leaves this array empty in the
                                // callback below.
                                User user = getUserInfo(context, response);

                                if (user != null) {
                                    boolean installFreeTrial = false;

                                    // Checks if FreeTrial version is to be installed.
                                    if (responseAndErrorCode.size() > 0) {
                                        if (responseAndErrorCode.keyAt(0) == HttpsURLConnection.HTTP_MOVED_PERM)
                                            installFreeTrial = true;
                                    }

                                    if (installFreeTrial) {
                                        responseAndErrorCode.put(5555, user);
                                        callBack.getResult(responseAndErrorCode);

                                    } else {

                                        // getUserInfo sets standard plan to false only for a
                                        // "user" object whose plan reads "enterprise", and to true
                                        // when the reply has no "user" object. Only the
                                        // non-standard path checks first usage and stores
                                        // credentials.
                                        if (!user.isStandardPlan()) {

                                            // The flag is cleared in getUserInfo only when
                                            // first_usage is "N". While it stays set, no
                                            // credentials are saved and the caller gets key 423
                                            // with no User, so it cannot make authenticated calls
                                            // yet.
                                            if (user.isFirstUsage()) {
                                                // User needs to change password.
                                                responseAndErrorCode.put(423, null);
                                            } else {

                                                // Save api_key and api_secret.
                                                JSONObject userJsonObject = response.getJSONObject("user");
                                                // Both values must be present and non-null to be
                                                // stored. If either is missing, the user is still
                                                // returned as OK but keeps whatever key and secret
                                                // the User already had, and defineHeaders would
                                                // encode those.
                                                if (userJsonObject.has("api_key") && !userJsonObject.isNull("api_key") &&
                                                        userJsonObject.has("api_secret") && !userJsonObject.isNull("api_secret")) {

                                                    user.setApiKey(userJsonObject.getString("api_key"));
                                                    user.setApiSecret(userJsonObject.getString("api_secret"));
                                                }

                                                responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, user);
                                            }
                                        } else {
                                            // FreeTrial version
                                            responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, user);
                                        }
                                    }
                                }

                                callBack.getResult(responseAndErrorCode);

                            } else callBack.getResult(null);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }
                    },

                    error -> {

                        // Volley sets networkResponse only when the server actually answered; its
                        // status code, for example 401, then becomes the key. A timeout or a lost
                        // connection leaves it null, and the caller just gets null.
                        error.printStackTrace();

                        if (error.networkResponse != null) {
                            responseAndErrorCode.put(error.networkResponse.statusCode, null);
                            callBack.getResult(responseAndErrorCode);
                        } else
                            callBack.getResult(null);
                    }) {

                // No Authorization header is sent here, because the key and secret are only known
                // once this reply is parsed; later requests use defineHeaders instead.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();

                    headers.put("Content-Type", "application/json");
                    headers.put("User-Agent", "AndroidClientApp");
                    headers.put("Origin", "app.service.example");

                    return headers;
                }
            };

            // Ten second first timeout. With Volley's default of one retry and a backoff
            // multiplier of 1, a timed-out attempt is retried once with 10000 + 10000 × 1 = 20000
            // ms, so the user can wait about 30 s before the error path runs.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue(context).add(jsonRequest);
        } catch (Exception e) {
            // Reached only before the request is queued, for example when URL encoding or resource
            // formatting throws. The callback then runs synchronously on the caller's thread with
            // null.
            e.printStackTrace();
            callBack.getResult(null);
        }
    }

    /**
     * Reloads the signed-in user with its stored credentials. The callback gets REQUEST_RESULT_OK
     * with a fresh User from getUserInfo, the HTTP status with null on an error reply, and null
     * when there is no reply or getUserInfo returns null. getUserInfo never reads api_key or
     * api_secret, so the returned object carries no credentials; callers that keep it must copy
     * them from the User they passed in.
     */
    public void getUserById(Context context, User user, CallBack<SparseArray<User>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_user_by_id));
        final SparseArray<User> responseAndErrorCode = new SparseArray<>();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    if (response != null) {

                        // Unlike login, no first usage or credential step follows, and a null
                        // parse result reaches the caller as null rather than as an empty array.
                        User userResponse = getUserInfo(context, response);

                        if (userResponse != null) {

                            // Checks if it is to install FreeTrial version
                            boolean installFreeTrial = false;
                            if (responseAndErrorCode.size() > 0) {
                                if (responseAndErrorCode.keyAt(0) == HttpsURLConnection.HTTP_MOVED_PERM)
                                    installFreeTrial = true;
                            }

                            if (installFreeTrial) {
                                responseAndErrorCode.put(5555, userResponse);
                                callBack.getResult(responseAndErrorCode);
                            } else {
                                responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, userResponse);
                                callBack.getResult(responseAndErrorCode);
                            }

                        } else {
                            callBack.getResult(null);
                        }

                    } else {
                        callBack.getResult(null);
                    }
                },

                error -> {
                    error.printStackTrace();

                    if (error.networkResponse != null) {
                        responseAndErrorCode.put(error.networkResponse.statusCode, null);
                        callBack.getResult(responseAndErrorCode);
                    } else {
                        callBack.getResult(null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                // Built on every header fetch from the User passed in, so the key and secret
                // current at send time are the ones encoded.
                return defineHeaders(user);
            }
        };

        // Same ten second timeout and single default retry as login.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Sends a contact message built from the user's details to the server as a JSON POST. The
     * callback gets true when the reply's status is "success", false when it has another status or
     * none, and null on a network error or an exception while building or reading the request.
     */
    public void requestContact(Context context, User user, CallBack<Boolean> callBack) {

        String url = defineUrl(context, context.getString(R.string.request_contact));

        try {

            JSONObject jsonRequestObject = new JSONObject();
            jsonRequestObject.put("email_to_sent", "sales@service.example");
            jsonRequestObject.put("subject", context.getString(R.string.main_activity_contact_subject));
            // Placeholders in the body resource are filled in this order: name, email, phone
            // number, company. Reordering the arguments would put the wrong detail in each slot.
            String body = context.getString(R.string.main_activity_contact_body, user.getName(),
                    user.getEmail(), user.getPhoneNumber(), user.getCompany());
            jsonRequestObject.put("body", body);
            jsonRequestObject.put("username", user.getUsername());

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                    jsonRequestObject, response -> {

                if (response != null) {

                    try {

                        // A missing or null status counts as a plain failure rather than an error,
                        // so false and null mean different things to the caller.
                        if (response.has("status") && !response.isNull("status")) {

                            if (response.getString("status").equals("success"))
                                callBack.getResult(true);
                            else
                                callBack.getResult(false);

                        } else {
                            callBack.getResult(false);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.getResult(null);
                    }
                }

            }, error -> {
                error.printStackTrace();
                callBack.getResult(null);
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    // Unauthenticated like login: the request sends only fixed client headers and
                    // no Authorization.
                    HashMap<String, String> headers = new HashMap<>();

                    // Below Android O (API 26) an extra lowercase "content-type" entry is added.
                    // HashMap keys are case-sensitive, so both it and the "Content-Type" entry
                    // below end up in the map.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        headers.put("content-type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");

                    headers.put("Content-Type", "application/json");
                    headers.put("User-Agent", "AndroidClientApp");
                    headers.put("Origin", "app.service.example");

                    return headers;
                }
            };

            // No retry policy is set, so Volley's default applies: a 2500 ms timeout with one
            // retry.
            getRequestQueue(context).add(jsonRequest);

        } catch (Exception e) {
            e.printStackTrace();
            callBack.getResult(null);
        }
    }

    /**
     * Builds a User from a login or user reply. A reply with a "user" object is read only when its
     * plan is "enterprise" in any letter case; then identity, time zone, first usage, language,
     * app definitions and active modules are read. A reply without a "user" object is a standard
     * plan user read from top-level name, email, phone and org_name. Any exception discards the
     * partial result and returns null, while a null reply returns a blank User.
     */
    private User getUserInfo(Context context, JSONObject response) {

        User user = new User();
        UserSettings userSettings = new UserSettings();

        if (response != null) {

            try {

                if (response.has("user") && !response.isNull("user")) {

                    JSONObject userJsonObject = response.getJSONObject("user");

                    if (userJsonObject.has("plan") && !userJsonObject.isNull("plan")) {

                        // toLowerCase makes the match case-insensitive, so "Enterprise" and
                        // "ENTERPRISE" both select this branch. Any other plan leaves the User and
                        // its settings unread.
                        if (userJsonObject.getString("plan").toLowerCase().equals("enterprise")) {

                            user.setStandardPlan(false);

                            if (userJsonObject.has("id") && !userJsonObject.isNull("id"))
                                user.setId(userJsonObject.getInt("id"));

                            if (userJsonObject.has("name") && !userJsonObject.isNull("name"))
                                user.setName(userJsonObject.getString("name"));

                            if (userJsonObject.has("username") && !userJsonObject.isNull("username"))
                                user.setUsername(userJsonObject.getString("username"));

                            if (userJsonObject.has("org_desc") && !userJsonObject.isNull("org_desc"))
                                user.setCompany(userJsonObject.getString("org_desc"));

                            // Stored as given. getAlarmsListByDates later passes it to
                            // TimeZone.getTimeZone, which falls back to GMT for an ID it does not
                            // know.
                            if (userJsonObject.has("timezone") && !userJsonObject.isNull("timezone")) {
                                String timezone = userJsonObject.getString("timezone");
                                userSettings.setTimeZone(timezone);
                            }

                            // Check first usage
                            if (userJsonObject.has("first_usage") && !userJsonObject.isNull("first_usage")) {

                                // Only the exact text "N" clears the flag; any other value, or a
                                // missing key, leaves the User's own default.
                                if (userJsonObject.getString("first_usage").equals("N"))
                                    user.setFirstUsage(false);
                            }

                            if (userJsonObject.has("parent_org_id") && !userJsonObject.isNull("parent_org_id"))
                                user.setParentOrgId(userJsonObject.getInt("parent_org_id"));

                            // Gets Language
                            if (userJsonObject.has("language_app") && !userJsonObject.isNull("language_app")) {

                                // Maps the server's language code to the display name stored in
                                // settings; updateSettings maps those display names back to codes.
                                // Any code other than "pt" or "es", "en" included, becomes
                                // English, and a missing key leaves the language unset.
                                switch (userJsonObject.getString("language_app")) {

                                    case "pt":
                                        userSettings.setLanguage(context.getString(R.string.portuguese));
                                        break;

                                    case "es":
                                        userSettings.setLanguage(context.getString(R.string.spanish));
                                        break;

                                    default:
                                        userSettings.setLanguage(context.getString(R.string.english));
                                        break;

                                }
                            }

                            // Gets app definitions
                            if (response.has("definitions_app") && !response.isNull("definitions_app")) {

                                // App definitions sit at the top level of the reply, beside
                                // "user". If they are absent, the ringtone, tone flags and screen
                                // lock keep the UserSettings defaults.
                                JSONObject jsonDefinitions = response.getJSONObject("definitions_app");

                                // A saved ringtone is searched for only when the value is
                                // non-empty and not "default"; otherwise the system's default
                                // notification URI string is stored.
                                if (jsonDefinitions.has("ring_alarm") &&
                                        !jsonDefinitions.isNull("ring_alarm") &&
                                        !jsonDefinitions.getString("ring_alarm").isEmpty() &&
                                        !jsonDefinitions.getString("ring_alarm").equals("default")) {

                                    String savedRingtone = jsonDefinitions.getString("ring_alarm");
                                    boolean foundSavedRingtone = false;

                                    // Lists the device's notification sounds; the saved value is
                                    // matched against each title, stopping at the first hit.
                                    RingtoneManager ringtoneManager = new RingtoneManager(context);
                                    ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                                    Cursor cursor = ringtoneManager.getCursor();

                                    while (cursor.moveToNext()) {

                                        // The title column is compared with the stored name, so the stored
                                        // value must match that column's text exactly.
                                        String currentRingtone = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                                        if (currentRingtone.equals(savedRingtone)) {
                                            foundSavedRingtone = true;
                                            break;
                                        }
                                    }

                                    // Closed as soon as the search ends, whether or not a match
                                    // was found.
                                    cursor.close();

                                    // Ringtone not found in system notifications.
                                    // Check If App has permission to access external storage.
                                    if (!foundSavedRingtone) {

                                        // When read access to external storage is missing,
                                        // permission is asked for and the media search is skipped,
                                        // so this time the default notification URI is stored
                                        // below. The context must be an Activity for the cast; any
                                        // other Context throws ClassCastException, which the outer
                                        // catch turns into a null User.
                                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                != PackageManager.PERMISSION_GRANTED) {

                                            // The answer arrives in the Activity's
                                            // onRequestPermissionsResult under
                                            // DashboardActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE;
                                            // this method does not wait for it.
                                            ActivityCompat.requestPermissions((Activity) context,
                                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                    DashboardActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                                        } else {

                                            ContentResolver contentResolver = context.getContentResolver();
                                            // Queries all audio on external storage with no
                                            // projection or filter. The provider may return null,
                                            // which is treated as no match.
                                            Cursor mCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                                                    null, null);

                                            if (mCursor != null) {

                                                //iterate external storage
                                                while (mCursor.moveToNext()) {
                                                    // Titles are compared exactly, the same way as the
                                                    // notification titles above.
                                                    String currentTitle = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                                                    if (currentTitle.equals(savedRingtone)) {
                                                        foundSavedRingtone = true;
                                                        break;
                                                    }
                                                }

                                                mCursor.close();
                                            }
                                        }
                                    }

                                    // Still not found after both searches, the stored value
                                    // becomes the default notification URI string. Settings
                                    // therefore hold either a matching title or a URI string.
                                    if (!foundSavedRingtone)
                                        savedRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

                                    // Saves Ringtone
                                    userSettings.setRingtone(savedRingtone);

                                } else {
                                    // Sets default Ringtone.
                                    userSettings.setRingtone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                                }

                                // Each of these three flags is true only for the exact value "Y";
                                // "N", any other text or a missing key gives false.
                                if (jsonDefinitions.has("sound_alarm_critical") &&
                                        !jsonDefinitions.isNull("sound_alarm_critical") &&
                                        jsonDefinitions.getString("sound_alarm_critical").equals("Y")) {
                                    userSettings.setCriticalToneEnable(true);
                                } else {
                                    userSettings.setCriticalToneEnable(false);
                                }

                                if (jsonDefinitions.has("sound_alarm_warning") &&
                                        !jsonDefinitions.isNull("sound_alarm_warning") &&
                                        jsonDefinitions.getString("sound_alarm_warning").equals("Y")) {
                                    userSettings.setWarningToneEnable(true);
                                } else {
                                    userSettings.setWarningToneEnable(false);
                                }

                                if (jsonDefinitions.has("block_screen") &&
                                        !jsonDefinitions.isNull("block_screen") &&
                                        jsonDefinitions.getString("block_screen").equals("Y")) {
                                    userSettings.setLockActivated(true);
                                } else {
                                    userSettings.setLockActivated(false);
                                }
                            }

                            // Attached even when no definitions were sent, so on this branch the
                            // User always carries a UserSettings object.
                            user.setUserSettings(userSettings);

                            if (response.has("modules") && !response.isNull("modules")) {

                                // An empty module set comes as the text "[]" of a JSON array.
                                // getJSONObject would throw on it and the whole User would be lost
                                // in the catch, so that case is handled here first.
                                if (!response.getString("modules").equals("[]")) {

                                    JSONObject jsonModules = response.getJSONObject("modules");

                                    if (jsonModules.has("active") && !jsonModules.isNull("active")) {

                                        JSONArray jsonArray = jsonModules.getJSONArray("active");

                                        boolean foundAudit = false;
                                        // Audit turns on when any active entry contains "cfr21",
                                        // ignoring case. If none does, setAuditActive is not
                                        // called and the User keeps its default.
                                        for (int i = 0; i < jsonArray.length(); i++) {

                                            if (jsonArray.get(i).toString().toLowerCase().contains("cfr21")) {
                                                foundAudit = true;
                                                break;
                                            }
                                        }

                                        if (foundAudit)
                                            user.setAuditActive(true);

                                    } else
                                        user.setAuditActive(false);
                                } else
                                    user.setAuditActive(false);

                            } else
                                user.setAuditActive(false);
                        }
                    }

                } else {

                    // Without a "user" object the reply is read as a standard plan user, whose
                    // fields sit at the top level and which gets no settings, credentials or audit
                    // flag.
                    user.setStandardPlan(true);

                    if (response.has("name") && !response.isNull("name"))
                        user.setName(response.getString("name"));

                    if (response.has("email") && !response.isNull("email"))
                        user.setEmail(response.getString("email"));

                    if (response.has("phone") && !response.isNull("phone"))
                        user.setPhoneNumber(response.getString("phone"));

                    if (response.has("org_name") && !response.isNull("org_name"))
                        user.setCompany(response.getString("org_name"));
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any read or conversion failure drops the partly built User, so callers see null
                // rather than half-filled fields.
                user = null;
            }
        }

        return user;
    }

    /**
     * Loads a page of widgets. If favorites is true it requests the favorites list, and if false
     * the list named by widgets_not_ok; page is formatted into the path. Only entries with
     * parameter_enable "Y" are kept, each as a Favorite with its sensor, parameter and last value.
     * The result is Favorites with its total page count under REQUEST_RESULT_OK, the HTTP status
     * with null on an error reply, or null when the reply lacks "favorites" or parsing throws.
     */
    public void getWidgets(Context context, User user, boolean favorites, int page, CallBack<SparseArray<Favorites>> callBack) {

        final SparseArray<Favorites> responseAndErrorCode = new SparseArray<>();

        // The favorites URL is always formatted; the other list's URL is formatted only when
        // favorites is false, and it replaces the first.
        String urlOk = context.getString(R.string.get_widgets_list, page, context.getString(R.string.widgets_favorites));
        String url = !favorites ? context.getString(R.string.get_widgets_list, page, context.getString(R.string.widgets_not_ok)) : urlOk;
        url = defineUrl(context, url);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    try {

                        // A reply without "favorites" is reported as null, not as an empty list.
                        if (response != null && response.has("favorites") &&
                                !response.isNull("favorites")) {

                            Favorites favoritesObject = new Favorites();
                            JSONObject jsonObjectFavorite = response.getJSONObject("favorites");
                            Iterator keys = jsonObjectFavorite.keys();

                            // Favorites arrive as an object keyed by entry, so each key is only a
                            // handle to its value and is not stored.
                            while (keys.hasNext()) {

                                // You get favorite's info here.
                                Favorite favorite = new Favorite();
                                JSONObject jsonFavorite = jsonObjectFavorite.getJSONObject((String) keys.next());

                                if (jsonFavorite.has("parameter_enable") && !jsonFavorite.isNull("parameter_enable") &&
                                        jsonFavorite.getString("parameter_enable").equals("Y")) {

                                    // serializeSensorReceived returns null when a sensor field
                                    // cannot be read; the Favorite is still added, carrying a null
                                    // sensor.
                                    Sensor sensor = serializeSensorReceived(jsonFavorite);
                                    if (sensor != null) {

                                        if (jsonFavorite.has("room_desc") && !jsonFavorite.isNull("room_desc"))
                                            sensor.setRoomDescription(jsonFavorite.getString("room_desc"));

                                        if (jsonFavorite.has("service_desc") && !jsonFavorite.isNull("service_desc"))
                                            sensor.setServiceDescription(jsonFavorite.getString("service_desc"));

                                        if (jsonFavorite.has("org_desc") && !jsonFavorite.isNull("org_desc"))
                                            sensor.setOrganizationDescription(jsonFavorite.getString("org_desc"));
                                    }

                                    favorite.setSensor(sensor);

                                    // serializeParameterReceived never returns null, so the
                                    // parameter is always set even if some of its fields failed to
                                    // read.
                                    Parameter parameter = serializeParameterReceived(jsonFavorite);
                                    favorite.setParameter(parameter);

                                    // Here last_value is the value object itself;
                                    // getFavoriteSensors instead finds it one level deeper, under
                                    // last_value.last_value.
                                    if (jsonFavorite.has("last_value") && !jsonFavorite.isNull("last_value"))
                                        getLastValue(context, parameter, jsonFavorite.getJSONObject("last_value"));

                                    favoritesObject.getFavorites().add(favorite);
                                }
                            }

                            if (response.has("informations_request") &&
                                    !response.isNull("informations_request")) {

                                JSONObject jsonInformationsRequest = response.getJSONObject("informations_request");

                                // Without this block the Favorites keep their own default page
                                // count.
                                if (jsonInformationsRequest.has("total_number_pages") &&
                                        !jsonInformationsRequest.isNull("total_number_pages"))
                                    favoritesObject.setTotalPages(jsonInformationsRequest.getInt("total_number_pages"));
                            }

                            responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, favoritesObject);
                            callBack.getResult(responseAndErrorCode);

                        } else {
                            callBack.getResult(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.getResult(null);
                    }
                },

                error -> {

                    error.printStackTrace();

                    if (error.networkResponse != null) {
                        responseAndErrorCode.put(error.networkResponse.statusCode, null);
                        callBack.getResult(responseAndErrorCode);
                    } else {
                        callBack.getResult(null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Marks a sensor parameter as a favorite with a POST of the parameter id to a path built from
     * the sensor id. The callback gets REQUEST_RESULT_OK when the reply's HTTP_code equals it, 208
     * when the reply says the favourite already exists, the HTTP status on an error reply, and
     * null otherwise.
     */
    public void addWidget(Context context, User user, int sensorId, int parameterId, CallBack<Integer> callBack) {

        String url = defineUrl(context, context.getString(R.string.add_favorite_widget, sensorId));

        try {

            JSONObject jsonRequestObject = new JSONObject();
            jsonRequestObject.put("parameter_id", parameterId);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequestObject,

                    response -> {

                        if (response != null) {

                            try {

                                // HTTP_code takes precedence when present. A reply with both keys
                                // is judged only by its code, and a code other than
                                // REQUEST_RESULT_OK gives null even if "favourite" says
                                // already_exists.
                                if (response.has("HTTP_code") && !response.isNull("HTTP_code")) {

                                    if (response.getInt("HTTP_code") == DashboardActivity.REQUEST_RESULT_OK)
                                        callBack.getResult(DashboardActivity.REQUEST_RESULT_OK);
                                    else
                                        callBack.getResult(null);

                                } else if (response.has("favourite") &&
                                        !response.isNull("favourite") &&
                                        response.getString("favourite").equals("already_exists")) {

                                    // 208 is this method's own signal for an existing favourite,
                                    // separate from the reply's HTTP status; the reply key is
                                    // spelled "favourite" here.
                                    callBack.getResult(208);

                                } else {
                                    callBack.getResult(null);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                callBack.getResult(null);
                            }
                        }
                    },

                    error -> {
                        error.printStackTrace();

                        if (error.networkResponse != null) {
                            callBack.getResult(error.networkResponse.statusCode);
                        } else {
                            callBack.getResult(null);
                        }
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    // Starts from the authenticated headers and then adds the same pre-Android O
                    // content-type entry as requestContact. User-Agent and Origin are put again
                    // with the values defineHeaders already set.
                    HashMap<String, String> headers = defineHeaders(user);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        headers.put("content-type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");

                    headers.put("User-Agent", "AndroidClientApp");
                    headers.put("Origin", "app.service.example");

                    return headers;
                }
            };

            // No retry policy is set, so Volley's default of 2500 ms with one retry applies.
            getRequestQueue(context).add(jsonRequest);

        } catch (JSONException e) {
            e.printStackTrace();
            callBack.getResult(null);
        }
    }

    /**
     * Removes a favorite with a DELETE whose path holds both the sensor id and the parameter id.
     * The callback gets REQUEST_RESULT_OK when the reply's HTTP_code equals it, the HTTP status on
     * an error reply, and null otherwise; a reply without HTTP_code throws inside and also gives
     * null. Volley's default retry policy applies.
     */
    public void removeWidget(Context context, User user, int sensorId, int parameterId, CallBack<Integer> callBack) {

        String url = defineUrl(context, context.getString(R.string.remove_favorite_widget, sensorId, parameterId));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,

                response -> {

                    if (response != null) {

                        try {

                            if (response.getInt("HTTP_code") == DashboardActivity.REQUEST_RESULT_OK)
                                callBack.getResult(DashboardActivity.REQUEST_RESULT_OK);
                            else
                                callBack.getResult(null);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }
                    }
                },

                error -> {
                    error.printStackTrace();

                    if (error.networkResponse != null) {
                        callBack.getResult(error.networkResponse.statusCode);
                    } else {
                        callBack.getResult(null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        getRequestQueue(context).add(jsonRequest);

    }

    /**
     * Loads the whole organization → service → room → sensor → parameter tree in one request and
     * returns it as Organizations under REQUEST_RESULT_OK. Each level is an object keyed by its
     * numeric id as text, which becomes the object's id. Any throw while parsing, such as a
     * non-numeric key or a bad color string, fails the entire tree, and the caller gets null.
     */
    public void getPrimaryInformation(Context context, User user, CallBack<SparseArray<Organizations>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_all_primary_info));
        final SparseArray<Organizations> responseAndErrorCode = new SparseArray<>();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    try {

                        if (response != null) {

                            // A reply without "organization" is reported as null.
                            if (response.has("organization") && !response.isNull("organization")) {

                                JSONObject jsonOrganizations = response.getJSONObject("organization");
                                Organizations organizations = new Organizations();
                                Iterator keys = jsonOrganizations.keys();

                                while (keys.hasNext()) {

                                    // Create new Organization.
                                    String orgUniqueId = (String) keys.next();
                                    JSONObject jsonOrganization = jsonOrganizations.getJSONObject(orgUniqueId);
                                    Organization organization = new Organization();

                                    // Integer.valueOf on the key: a key such as "12" gives id 12,
                                    // while a non-numeric key throws and ends the whole parse in
                                    // the catch below.
                                    organization.setId(Integer.valueOf(orgUniqueId));

                                    if (jsonOrganization.has("desc") && !jsonOrganization.isNull("desc"))
                                        organization.setName(jsonOrganization.getString("desc"));

                                    if (jsonOrganization.has("service") && !jsonOrganization.isNull("service")) {

                                        // Create new list of Services in the Organization.
                                        JSONObject jsonServices = jsonOrganization.getJSONObject("service");
                                        Iterator keysServices = jsonServices.keys();

                                        while (keysServices.hasNext()) {

                                            // Create new Service.
                                            String serviceUniqueId = (String) keysServices.next();
                                            JSONObject jsonService = jsonServices.getJSONObject(serviceUniqueId);
                                            Service service = new Service();

                                            service.setId(Integer.valueOf(serviceUniqueId));

                                            if (jsonService.has("desc") && !jsonService.isNull("desc"))
                                                service.setName(jsonService.getString("desc"));

                                            if (jsonService.has("room") && !jsonService.isNull("room")) {

                                                // Create new list of Rooms in the Service.
                                                JSONObject jsonRooms = jsonService.getJSONObject("room");
                                                Iterator keysRooms = jsonRooms.keys();

                                                while (keysRooms.hasNext()) {

                                                    // Create new Room.
                                                    String roomUniqueId = (String) keysRooms.next();
                                                    JSONObject jsonRoom = jsonRooms.getJSONObject(roomUniqueId);
                                                    Room room = new Room();

                                                    room.setId(Integer.valueOf(roomUniqueId));

                                                    if (jsonRoom.has("desc") && !jsonRoom.isNull("desc"))
                                                        room.setName(jsonRoom.getString("desc"));

                                                    // The service name is copied onto each room, and
                                                    // from the room onto each of its sensors below, so
                                                    // lower levels can show it without walking back up
                                                    // the tree.
                                                    if (jsonService.has("desc") && !jsonService.isNull("desc"))
                                                        room.setServiceName(jsonService.getString("desc"));

                                                    if (jsonRoom.has("sensors") && !jsonRoom.isNull("sensors")) {

                                                        // Read as text and parsed again, so the sensors can
                                                        // arrive either as a nested object or as a JSON
                                                        // string; an empty string means the room has no
                                                        // sensors.
                                                        String jsonSensorsString = jsonRoom.getString("sensors");
                                                        if (!jsonRoom.getString("sensors").isEmpty()) {

                                                            // Create new list of Sensors in the Room.
                                                            JSONObject jsonSensor = new JSONObject(jsonSensorsString);
                                                            Iterator keysSensors = jsonSensor.keys();

                                                            while (keysSensors.hasNext()) {

                                                                // Create new Sensor.
                                                                JSONObject sensorObject = jsonSensor.getJSONObject((String) keysSensors.next());
                                                                // Common fields such as name and type come from
                                                                // serializeSensorReceived; the room and service
                                                                // names are added here.
                                                                Sensor sensor = serializeSensorReceived(sensorObject);

                                                                if (sensor != null) {

                                                                    sensor.setServiceDescription(room.getServiceName());
                                                                    sensor.setRoomDescription(room.getName());

                                                                    if (sensorObject.has("parameters") && !sensorObject.isNull("parameters")) {

                                                                        // Parameters are an array here, unlike
                                                                        // getFavoriteSensors and getSensorsByRoom, where
                                                                        // they are an object keyed by parameter.
                                                                        JSONArray jsonParametersArray = sensorObject.getJSONArray("parameters");

                                                                        for (int i = 0; i < jsonParametersArray.length(); i++) {

                                                                            JSONObject parameterObject = jsonParametersArray.getJSONObject(i);
                                                                            Parameter parameter = serializeParameterReceived(parameterObject);

                                                                            if (parameterObject.has("icon_name") && !parameterObject.isNull("icon_name"))
                                                                                parameter.setIconName(parameterObject.getString("icon_name"));

                                                                            // Color.parseColor accepts forms like "#RRGGBB" and
                                                                            // throws on anything else, which would fail the
                                                                            // whole tree.
                                                                            if (parameterObject.has("parameter_color") && !parameterObject.isNull("parameter_color"))
                                                                                parameter.setColorAlarmStatus(Color.parseColor(parameterObject.getString("parameter_color")));

                                                                            // Only the exact value "N" disables the parameter;
                                                                            // anything else keeps the Parameter default.
                                                                            if (parameterObject.has("parameter_enabled") && !parameterObject.isNull("parameter_enabled") &&
                                                                                    parameterObject.getString("parameter_enabled").equals("N"))
                                                                                parameter.setEnable(false);

                                                                            // One without an id is left out, as the sort
                                                                            // by id below needs every id.
                                                                            if (parameter.getId() != null)
                                                                                sensor.getParameters().getParameters().add(parameter);
                                                                        }

                                                                        // Sorts the Parameters of a sensor by id.
                                                                        sortParametersById(sensor.getParameters().getParameters());
                                                                    }
                                                                }

                                                                room.getSensors().getSensors().add(sensor);
                                                            }
                                                        }
                                                    }

                                                    service.getRooms().getRoomsList().add(room);
                                                }
                                            }

                                            organization.getServices().getServicesList().add(service);
                                        }
                                    }

                                    organizations.getOrganizationsList().add(organization);
                                }

                                responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, organizations);
                                callBack.getResult(responseAndErrorCode);

                            } else {
                                callBack.getResult(null);
                            }

                        } else {
                            callBack.getResult(null);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.getResult(null);
                    }
                },

                error -> {
                    error.printStackTrace();

                    if (error.networkResponse != null) {
                        responseAndErrorCode.put(error.networkResponse.statusCode, null);
                        callBack.getResult(responseAndErrorCode);
                    } else
                        callBack.getResult(null);

                }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        // Sixty second first timeout for the full tree; with the default single retry and a
        // multiplier of 1, the retry gets 120000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Loads favorite sensors grouped into rooms. The reply's top-level keys are workspaces, each
     * holding services, rooms, sensors and parameters, and all rooms are flattened into one Rooms
     * list. A reply carrying HTTP_code is reported under that code with null; otherwise the Rooms
     * go under REQUEST_RESULT_OK.
     */
    public void getFavoriteSensors(Context context, User user, CallBack<SparseArray<Rooms>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_sensors_favorites,
                context.getString(R.string.widgets_favorites)));
        final SparseArray<Rooms> responseAndErrorCode = new SparseArray<>();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    try {

                        if (response != null) {

                            // The reply carries its own HTTP_code when the request failed on the
                            // server side, and then no workspace is parsed.
                            if (response.has("HTTP_code") && !response.isNull("HTTP_code"))
                                responseAndErrorCode.put(response.getInt("HTTP_code"), null);
                            else {

                                Rooms rooms = new Rooms();

                                Iterator<String> workspaceKeys = response.keys();
                                while (workspaceKeys.hasNext()) {

                                    JSONObject workspaceObject = response.getJSONObject(workspaceKeys.next());
                                    if (workspaceObject.has("service") && !workspaceObject.isNull("service")) {

                                        JSONObject serviceObject = workspaceObject.getJSONObject("service");
                                        Iterator<String> serviceKeys = serviceObject.keys();

                                        while (serviceKeys.hasNext()) {

                                            // Create new Service.
                                            JSONObject jsonService = serviceObject.getJSONObject(serviceKeys.next());

                                            // An empty room set comes as the array text "[]";
                                            // testing for it keeps getJSONObject from throwing and
                                            // failing the whole reply.
                                            if (jsonService.has("room") && !jsonService.isNull("room") && !jsonService.getString("room").equals("[]")) {

                                                // Create new list of Rooms in the Service.
                                                JSONObject jsonRooms = jsonService.getJSONObject("room");
                                                Iterator keysRooms = jsonRooms.keys();

                                                while (keysRooms.hasNext()) {

                                                    // Create new Room.
                                                    String roomUniqueId = (String) keysRooms.next();
                                                    JSONObject jsonRoom = jsonRooms.getJSONObject(roomUniqueId);
                                                    Room room = new Room();

                                                    // The room key must be numeric text, as in
                                                    // getPrimaryInformation.
                                                    room.setId(Integer.valueOf(roomUniqueId));

                                                    if (jsonRoom.has("desc") && !jsonRoom.isNull("desc"))
                                                        room.setName(jsonRoom.getString("desc"));

                                                    if (jsonService.has("desc") && !jsonService.isNull("desc"))
                                                        room.setServiceName(jsonService.getString("desc"));

                                                    if (jsonRoom.has("sensors") && !jsonRoom.isNull("sensors")) {

                                                        String jsonSensorsString = jsonRoom.getString("sensors");
                                                        if (!jsonRoom.getString("sensors").isEmpty()) {

                                                            // Create new list of Sensors in the Room.
                                                            JSONObject jsonSensor = new JSONObject(jsonSensorsString);
                                                            Iterator keysSensors = jsonSensor.keys();
                                                            while (keysSensors.hasNext()) {

                                                                // Create new Sensor.
                                                                JSONObject sensorObject = jsonSensor.getJSONObject((String) keysSensors.next());
                                                                Sensor sensor = serializeSensorReceived(sensorObject);

                                                                if (sensor != null) {

                                                                    // Unlike the optional fields above, these read
                                                                    // "desc" without checking for it: a service or room
                                                                    // without one throws, and the whole reply comes back
                                                                    // null.
                                                                    sensor.setServiceDescription(jsonService.getString("desc"));
                                                                    sensor.setRoomDescription(jsonRoom.getString("desc"));

                                                                    if (sensorObject.has("parameters") && !sensorObject.isNull("parameters")) {

                                                                        // Parameters here are an object keyed by parameter,
                                                                        // and each value is a full parameter object.
                                                                        JSONObject parametersObject = sensorObject.getJSONObject("parameters");
                                                                        Iterator<String> parameterKeys = parametersObject.keys();

                                                                        while (parameterKeys.hasNext()) {

                                                                            JSONObject parameterObject = parametersObject.getJSONObject(parameterKeys.next());

                                                                            // Check if parameter is active and if it has an Id.
                                                                            if (parameterObject.has("parameter_enabled") && !parameterObject.isNull("parameter_enabled") &&
                                                                                    parameterObject.getString("parameter_enabled").equals("Y") &&
                                                                                    parameterObject.has("parameter_id") && !parameterObject.isNull("parameter_id")) {

                                                                                // Only enabled parameters with an id reach this
                                                                                // point, so every parameter added below can be
                                                                                // sorted by id.
                                                                                Parameter parameter = serializeParameterReceived(parameterObject);

                                                                                if (parameterObject.has("icon_name") && !parameterObject.isNull("icon_name"))
                                                                                    parameter.setIconName(parameterObject.getString("icon_name"));

                                                                                if (parameterObject.has("parameter_color") && !parameterObject.isNull("parameter_color"))
                                                                                    parameter.setColorAlarmStatus(Color.parseColor(parameterObject.getString("parameter_color")));

                                                                                // The sensor type is read from each parameter and
                                                                                // overwrites the sensor's, so the last parameter
                                                                                // with a sensor_type decides. The text is
                                                                                // upper-cased before valueOf, so it must match the
                                                                                // enum constant in that form, and an unknown name
                                                                                // throws and fails the reply.
                                                                                if (parameterObject.has("sensor_type") && !parameterObject.isNull("sensor_type"))
                                                                                    sensor.setSensorType(SensorType.valueOf(parameterObject.getString("sensor_type").toUpperCase()));

                                                                                if (parameterObject.has("last_value") && !parameterObject.isNull("last_value")) {

                                                                                    JSONObject jsonLastValue = parameterObject.getJSONObject("last_value");

                                                                                    // The last value sits one level deeper here, under
                                                                                    // last_value.last_value; a last_value without that
                                                                                    // inner key leaves the parameter's last value unset.
                                                                                    if (jsonLastValue.has("last_value") && !jsonLastValue.isNull("last_value"))
                                                                                        getLastValue(context, parameter, jsonLastValue.getJSONObject("last_value"));
                                                                                }

                                                                                sensor.getParameters().getParameters().add(parameter);
                                                                            }
                                                                        }

                                                                        // Sorts the Parameters of a sensor by id.
                                                                        sortParametersById(sensor.getParameters().getParameters());
                                                                    }

                                                                    // Only sensors that parsed are added here.
                                                                    room.getSensors().getSensors().add(sensor);
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // A room is added even when it has no sensors.
                                                    rooms.getRoomsList().add(room);
                                                }
                                            }
                                        }
                                    }
                                }

                                responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, rooms);
                            }

                            callBack.getResult(responseAndErrorCode);

                        } else {
                            callBack.getResult(null);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.getResult(null);
                    }
                },

                error -> {
                    error.printStackTrace();

                    if (error.networkResponse != null) {
                        responseAndErrorCode.put(error.networkResponse.statusCode, null);
                        callBack.getResult(responseAndErrorCode);
                    } else {
                        callBack.getResult(null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        // Thirty second first timeout; the single default retry gets 60000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Loads one page of sensors in a room, each with its parameters, last values and alarm state.
     * When the reply parses, the result is Sensors under REQUEST_RESULT_OK, which is empty if the
     * reply has no "sensors" key. An error reply gives the HTTP status with null, and a parse
     * failure gives null.
     */
    public void getSensorsByRoom(Context context, User user, int roomId, CallBack<SparseArray<Sensors>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_sensors_list_by_room_id, roomId));
        final SparseArray<Sensors> responseAndErrorCode = new SparseArray<>();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    if (response != null) {

                        try {

                            Sensors sensors = new Sensors();

                            if (response.has("sensors") && !response.isNull("sensors")) {

                                // Gets the total number of pages.
                                if (response.has("informations_request") &&
                                        !response.isNull("informations_request")) {

                                    JSONObject jsonInformationsRequest = response.getJSONObject("informations_request");

                                    // The page count sits under informations_request twice over; a
                                    // reply with only one level leaves the Sensors default page
                                    // count.
                                    if (jsonInformationsRequest.has("informations_request") &&
                                            !jsonInformationsRequest.isNull("informations_request")) {

                                        jsonInformationsRequest = jsonInformationsRequest.getJSONObject("informations_request");

                                        if (jsonInformationsRequest.has("total_number_pages") &&
                                                !jsonInformationsRequest.isNull("total_number_pages"))
                                            sensors.setTotalPages(jsonInformationsRequest.getInt("total_number_pages"));
                                    }
                                }

                                // Unlike the room tree, the sensors here are a JSON array.
                                JSONArray jsonArray = response.getJSONArray("sensors");

                                // Iterates of the list of sensors received.
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    // You get sensor's info here.
                                    JSONObject sensorObject = jsonArray.getJSONObject(i);
                                    // Sensors that fail to parse are dropped; the others also get
                                    // their polling time and minutes without data from this reply.
                                    Sensor sensor = serializeSensorReceived(sensorObject);

                                    if (sensor != null) {

                                        // The server key is "pool_time"; it is stored as the
                                        // sensor's polling time text.
                                        if (sensorObject.has("pool_time") && !sensorObject.isNull("pool_time"))
                                            sensor.setPollingTime(sensorObject.getString("pool_time"));

                                        if (sensorObject.has("minutes_no_data") && !sensorObject.isNull("minutes_no_data"))
                                            sensor.setMinutesWithoutData(sensorObject.getString("minutes_no_data"));

                                        if (sensorObject.has("parameters") && !sensorObject.isNull("parameters")) {

                                            JSONObject jsonParameters = sensorObject.getJSONObject("parameters");
                                            Iterator keysParameters = jsonParameters.keys();

                                            // Iterates of the list of parameters of the sensor.
                                            while (keysParameters.hasNext()) {

                                                // You get parameter's info here.
                                                JSONObject jsonParameter = jsonParameters.getJSONObject((String) keysParameters.next());
                                                Parameter parameter = serializeParameterReceived(jsonParameter);

                                                // Parameters without an id are dropped so the sort
                                                // below cannot meet a null id.
                                                if (parameter.getId() != null) {

                                                    if (jsonParameter.has("icon_name") && !jsonParameter.isNull("icon_name"))
                                                        parameter.setIconName(jsonParameter.getString("icon_name"));

                                                    // Enabled only for the exact value "Y", so a missing
                                                    // key disables the parameter.
                                                    if (jsonParameter.has("parameter_enabled") && !jsonParameter.isNull("parameter_enabled") &&
                                                            jsonParameter.getString("parameter_enabled").equals("Y"))
                                                        parameter.setEnable(true);
                                                    else
                                                        parameter.setEnable(false);

                                                    // The text "NA" means no reading and leaves the last
                                                    // value unset.
                                                    if (jsonParameter.has("parameter_value") && !jsonParameter.isNull("parameter_value") &&
                                                            !jsonParameter.getString("parameter_value").equals("NA")) {

                                                        // Binary readings "0.00" and "1.00" are shown as the
                                                        // status labels that serializeParameterReceived
                                                        // stored in config 0; for example, "1.00" becomes
                                                        // the status_1_label text. Any other text is kept as
                                                        // sent.
                                                        if (parameter.getParameterType().equals(ParameterType.binary)) {

                                                            if (jsonParameter.getString("parameter_value").equals("0.00"))
                                                                parameter.setLastValue(parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusZero());

                                                            else if (jsonParameter.getString("parameter_value").equals("1.00"))
                                                                parameter.setLastValue(parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusOne());

                                                            else
                                                                parameter.setLastValue(jsonParameter.getString("parameter_value"));

                                                        } else
                                                            parameter.setLastValue(jsonParameter.getString("parameter_value"));
                                                    }

                                                    if (jsonParameter.has("datetime") && !jsonParameter.isNull("datetime") &&
                                                            !jsonParameter.getString("datetime").equals("NA")) {

                                                        // Counters show a fixed resource text instead of a
                                                        // reading time.
                                                        if (parameter.getParameterType() != ParameterType.counter)
                                                            parameter.setLastDate(jsonParameter.getString("datetime"));
                                                        else
                                                            parameter.setLastDate(context.getString(R.string.counter_last_date));
                                                    }

                                                    if (jsonParameter.has("color_alarm") && !jsonParameter.isNull("color_alarm"))
                                                        parameter.setColorAlarmStatus(Color.parseColor(jsonParameter.getString("color_alarm")));

                                                    // Only "yes" marks the parameter as under alarm;
                                                    // anything else clears it.
                                                    if (jsonParameter.has("under_alarm") && !jsonParameter.isNull("under_alarm") &&
                                                            jsonParameter.getString("under_alarm").equals("yes"))
                                                        parameter.setUnderAlarm(true);
                                                    else
                                                        parameter.setUnderAlarm(false);

                                                    sensor.getParameters().getParameters().add(parameter);
                                                }
                                            }

                                            // Sorts the Parameters of a sensor by id.
                                            sortParametersById(sensor.getParameters().getParameters());
                                        }

                                        sensors.getSensors().add(sensor);
                                    }
                                }
                            }

                            responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, sensors);
                            callBack.getResult(responseAndErrorCode);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }
                    }

                }, error -> {
            error.printStackTrace();

            if (error.networkResponse != null) {
                responseAndErrorCode.put(error.networkResponse.statusCode, null);
                callBack.getResult(responseAndErrorCode);
            } else {
                callBack.getResult(null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        // Ten second first timeout, with one default retry at 20000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Loads one sensor in full detail: enable state, location names, parameters with last values,
     * and each parameter's alarm configuration. The result is the Sensor under REQUEST_RESULT_OK,
     * the HTTP status with null on an error reply, or null when parsing throws.
     */
    public void getSensorById(Context context, User user, int sensorId, CallBack<SparseArray<Sensor>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_sensor_by_id, sensorId));
        final SparseArray<Sensor> responseAndErrorCode = new SparseArray<>();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    try {

                        if (response != null) {

                            // Built fresh and installed on the sensor only when the reply has
                            // parameters, replacing whatever list the sensor already had.
                            Parameters parameters = new Parameters();

                            // Checks if sensor exists
                            if (response.has("sensor_id") && !response.isNull("sensor_id")) {

                                // The whole reply is the sensor object, so the common sensor
                                // fields are read straight from it.
                                Sensor sensor = serializeSensorReceived(response);

                                if (sensor != null) {

                                    // Read again here, although serializeSensorReceived also reads
                                    // it: this version sets true for "Y" as well as false for any
                                    // other value.
                                    if (response.has("sensor_enable") && !response.isNull("sensor_enable") &&
                                            response.getString("sensor_enable").equals("Y"))
                                        sensor.setEnable(true);
                                    else
                                        sensor.setEnable(false);

                                    if (response.has("pool_time") && !response.isNull("pool_time"))
                                        sensor.setPollingTime(response.getString("pool_time"));

                                    if (response.has("org_desc") && !response.isNull("org_desc"))
                                        sensor.setOrganizationDescription(response.getString("org_desc"));

                                    if (response.has("service_desc") && !response.isNull("service_desc"))
                                        sensor.setServiceDescription(response.getString("service_desc"));

                                    if (response.has("room_desc") && !response.isNull("room_desc"))
                                        sensor.setRoomDescription(response.getString("room_desc"));

                                    if (response.has("minutes_no_data") && !response.isNull("minutes_no_data"))
                                        sensor.setMinutesWithoutData(response.getString("minutes_no_data"));

                                    if (response.has("parameters") && !response.isNull("parameters")) {

                                        JSONObject jsonParameters = response.getJSONObject("parameters");

                                        if (jsonParameters != null) {

                                            Iterator keysParameters = jsonParameters.keys();

                                            while (keysParameters.hasNext()) {

                                                JSONObject jsonParameter = jsonParameters.getJSONObject((String) keysParameters.next());
                                                Parameter parameter = serializeParameterReceived(jsonParameter);

                                                // A new alarm configuration list for this parameter.
                                                // It replaces the one serializeParameterReceived
                                                // built only at the end, so the binary label lookups
                                                // and color choices below still read the labels from
                                                // that earlier list.
                                                ConfigsParameterAlarm configsParameterAlarm = new ConfigsParameterAlarm();

                                                if (parameter.getId() != null) {

                                                    // In this method parameter_color is the chart color;
                                                    // the alarm status color comes from color_alarm or,
                                                    // for binary parameters, from the status label
                                                    // colors.
                                                    if (jsonParameter.has("parameter_color") && !jsonParameter.isNull("parameter_color"))
                                                        parameter.setChartColor(jsonParameter.getString("parameter_color"));

                                                    if (jsonParameter.has("icon_name") && !jsonParameter.isNull("icon_name"))
                                                        parameter.setIconName(jsonParameter.getString("icon_name"));

                                                    if (jsonParameter.has("parameter_enabled") && !jsonParameter.isNull("parameter_enabled") &&
                                                            jsonParameter.getString("parameter_enabled").equals("Y"))
                                                        parameter.setEnable(true);
                                                    else
                                                        parameter.setEnable(false);

                                                    // Skipped for binary parameters, whose color is
                                                    // chosen from the status label colors further down.
                                                    if (jsonParameter.has("color_alarm") && !jsonParameter.isNull("color_alarm") &&
                                                            !parameter.getParameterType().equals(ParameterType.binary))
                                                        parameter.setColorAlarmStatus(Color.parseColor(jsonParameter.getString("color_alarm")));

                                                    // Same "NA" and binary label rule as in
                                                    // getSensorsByRoom; the labels come from the list
                                                    // serializeParameterReceived built.
                                                    if (jsonParameter.has("parameter_value") && !jsonParameter.isNull("parameter_value") &&
                                                            !jsonParameter.getString("parameter_value").equals("NA")) {

                                                        if (parameter.getParameterType().equals(ParameterType.binary)) {

                                                            if (jsonParameter.getString("parameter_value").equals("0.00"))
                                                                parameter.setLastValue(parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusZero());

                                                            else if (jsonParameter.getString("parameter_value").equals("1.00"))
                                                                parameter.setLastValue(parameter.getConfigsParameterAlarm().getConfigs().get(0).getStatusOne());

                                                            else
                                                                parameter.setLastValue(jsonParameter.getString("parameter_value"));

                                                        } else
                                                            parameter.setLastValue(jsonParameter.getString("parameter_value"));
                                                    }

                                                    if (jsonParameter.has("datetime") && !jsonParameter.isNull("datetime") &&
                                                            !jsonParameter.getString("datetime").equals("NA")) {

                                                        if (parameter.getParameterType() != ParameterType.counter)
                                                            parameter.setLastDate(jsonParameter.getString("datetime"));
                                                        else
                                                            parameter.setLastDate(context.getString(R.string.counter_last_date));
                                                    }

                                                    if (jsonParameter.has("parameter_type") && !jsonParameter.isNull("parameter_type")) {

                                                        // Parsed again from the same key
                                                        // serializeParameterReceived read; an unknown name
                                                        // throws and fails the reply.
                                                        parameter.setParameterType(ParameterType.valueOf(jsonParameter.getString("parameter_type")));
                                                        ConfigParameterAlarm normalAlarmConfig = new ConfigParameterAlarm();

                                                        // Binary parameters get one config holding both
                                                        // labels and their colors. When alarms are sent,
                                                        // linear ones get one config with the enabled
                                                        // thresholds, and any other type gets one config per
                                                        // counter alarm.
                                                        if (parameter.getParameterType().equals(ParameterType.binary)) {

                                                            // Gets status descriptions and respective colors.
                                                            if (jsonParameter.has("status_0_label") && !jsonParameter.isNull("status_0_label")) {

                                                                normalAlarmConfig.setStatusZero(jsonParameter.getString("status_0_label"));

                                                                if (jsonParameter.has("status_0_label_color") && !jsonParameter.isNull("status_0_label_color"))
                                                                    normalAlarmConfig.setColorStatusZero(jsonParameter.getString("status_0_label_color"));
                                                            }

                                                            if (jsonParameter.has("status_1_label") && !jsonParameter.isNull("status_1_label")) {

                                                                normalAlarmConfig.setStatusOne(jsonParameter.getString("status_1_label"));

                                                                if (jsonParameter.has("status_1_label_color") && !jsonParameter.isNull("status_1_label_color"))
                                                                    normalAlarmConfig.setColorStatusOne(jsonParameter.getString("status_1_label_color"));
                                                            }

                                                            configsParameterAlarm.getConfigs().add(normalAlarmConfig);

                                                            // Set sensor's current sensor color status.
                                                            if (parameter.getLastValue() != null) {

                                                                // The last value was already turned into a label
                                                                // above, so it is compared with the labels. Equal to
                                                                // status zero takes the zero color, equal to status
                                                                // one takes the one color, and any other value
                                                                // leaves the color unchanged. The matching label
                                                                // color must be present, because Color.parseColor
                                                                // cannot take a missing value.
                                                                if (parameter.getLastValue().equals(parameter.getConfigsParameterAlarm().
                                                                        getConfigs().get(0).getStatusZero())) { // Status Zero
                                                                    parameter.setColorAlarmStatus
                                                                            (Color.parseColor(normalAlarmConfig.getColorStatusZero()));

                                                                } else if (parameter.getLastValue().equals(parameter.getConfigsParameterAlarm().
                                                                        getConfigs().get(0).getStatusOne())) { // Status One
                                                                    parameter.setColorAlarmStatus
                                                                            (Color.parseColor(normalAlarmConfig.getColorStatusOne()));
                                                                }
                                                            }

                                                        } else {

                                                            if (jsonParameter.has("alarms") && !jsonParameter.isNull("alarms")) {

                                                                // Parsed from text, so a nested object and a JSON
                                                                // string both work. An object with exactly one
                                                                // member adds no config, leaving this parameter's
                                                                // list empty.
                                                                JSONObject jsonAlarms = new JSONObject(jsonParameter.getString("alarms"));

                                                                if (jsonAlarms.length() != 1) {

                                                                    if (parameter.getParameterType().equals(ParameterType.linear)) {

                                                                        // Gets alarm parameter configurations.
                                                                        if (jsonAlarms.has("critical_enable") && !jsonAlarms.isNull("critical_enable") &&
                                                                                jsonAlarms.getString("critical_enable").equals("Y")) {

                                                                            // A threshold is stored only when both its group
                                                                            // switch and its own switch are "Y"; for example,
                                                                            // critical_enable "Y" with critical_max_enable "N"
                                                                            // keeps only the minimum, if that one is enabled.
                                                                            if (jsonAlarms.has("critical_max_enable") && !jsonAlarms.isNull("critical_max_enable") &&
                                                                                    jsonAlarms.getString("critical_max_enable").equals("Y")) {

                                                                                normalAlarmConfig.setCriticalMaxEnable(true);

                                                                                // Critical values of "NA" are not stored; the
                                                                                // warning values below are stored as sent.
                                                                                if (jsonAlarms.has("critical_max_value") && !jsonAlarms.isNull("critical_max_value") &&
                                                                                        !jsonAlarms.getString("critical_max_value").equals("NA"))
                                                                                    normalAlarmConfig.setMaxCritical(jsonAlarms.getString("critical_max_value"));
                                                                            }

                                                                            if (jsonAlarms.has("critical_min_enable") && !jsonAlarms.isNull("critical_min_enable") &&
                                                                                    jsonAlarms.getString("critical_min_enable").equals("Y")) {

                                                                                normalAlarmConfig.setCriticalMinEnable(true);

                                                                                if (jsonAlarms.has("critical_min_value") && !jsonAlarms.isNull("critical_min_value") &&
                                                                                        !jsonAlarms.getString("critical_min_value").equals("NA"))
                                                                                    normalAlarmConfig.setMinCritical(jsonAlarms.getString("critical_min_value"));
                                                                            }
                                                                        }

                                                                        // Warning thresholds follow the same two-switch rule
                                                                        // as the critical ones.
                                                                        if (jsonAlarms.has("warning_enable") && !jsonAlarms.isNull("warning_enable") &&
                                                                                jsonAlarms.getString("warning_enable").equals("Y")) {

                                                                            if (jsonAlarms.has("warning_max_enable") && !jsonAlarms.isNull("warning_max_enable") &&
                                                                                    jsonAlarms.getString("warning_max_enable").equals("Y")) {

                                                                                normalAlarmConfig.setWarningMaxEnable(true);

                                                                                if (jsonAlarms.has("warning_max_value") && !jsonAlarms.isNull("warning_max_value"))
                                                                                    normalAlarmConfig.setMaxWarning(jsonAlarms.getString("warning_max_value"));
                                                                            }

                                                                            if (jsonAlarms.has("warning_min_enable") && !jsonAlarms.isNull("warning_min_enable") &&
                                                                                    jsonAlarms.getString("warning_min_enable").equals("Y")) {

                                                                                normalAlarmConfig.setWarningMinEnable(true);

                                                                                if (jsonAlarms.has("warning_min_value") && !jsonAlarms.isNull("warning_min_value"))
                                                                                    normalAlarmConfig.setMinWarning(jsonAlarms.getString("warning_min_value"));
                                                                            }
                                                                        }

                                                                        // Added even when no threshold was enabled, so a
                                                                        // linear parameter that has alarms always has one
                                                                        // config.
                                                                        configsParameterAlarm.getConfigs().add(normalAlarmConfig);

                                                                    } else {

                                                                        // Gets Counter alarm configurations
                                                                        JSONArray jsonArrayCounters = jsonAlarms.getJSONArray("values");

                                                                        // Counter alarms come as a "values" array with one
                                                                        // config per entry; a missing "values" throws and
                                                                        // fails the reply.
                                                                        for (int i = 0; i < jsonArrayCounters.length(); i++) {

                                                                            ConfigParameterAlarm counterAlarmConfig = new ConfigParameterAlarm();

                                                                            JSONObject jsonCounter = jsonArrayCounters.getJSONObject(i);

                                                                            if (jsonCounter.has("type_alarm_counter") && !jsonCounter.isNull("type_alarm_counter"))
                                                                                counterAlarmConfig.setCounterDescriptionSelected(jsonCounter.getString("type_alarm_counter"));

                                                                            // value_counter is text converted with
                                                                            // Float.valueOf, so "12.5" becomes 12.5f, and
                                                                            // non-numeric text throws.
                                                                            if (jsonCounter.has("value_counter") && !jsonCounter.isNull("value_counter"))
                                                                                counterAlarmConfig.setCurrentCounterValue(Float.valueOf(jsonCounter.getString("value_counter")));

                                                                            configsParameterAlarm.getConfigs().add(counterAlarmConfig);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Installed only for parameters with an id,
                                                    // replacing the list from
                                                    // serializeParameterReceived.
                                                    parameter.setConfigsParameterAlarm(configsParameterAlarm);
                                                }

                                                // Add parameter to the list of Sensor's parameters;
                                                // one without an id is left out, as the sort by id
                                                // below needs every id.
                                                if (parameter.getId() != null)
                                                    parameters.getParameters().add(parameter);
                                            }

                                            // Sort the Parameters of a sensor by id.
                                            sortParametersById(parameters.getParameters());
                                            // Set only after sorting, so the sensor never holds an
                                            // unsorted list.
                                            sensor.setParameters(parameters);
                                        }
                                    }
                                }

                                responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, sensor);
                                callBack.getResult(responseAndErrorCode);
                            } else {
                                // No such sensor: the caller hears of it as of a failed request.
                                callBack.getResult(null);
                            }

                        } else {
                            callBack.getResult(null);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.getResult(null);
                    }
                },

                error -> {

                    error.printStackTrace();

                    if (error.networkResponse != null) {

                        responseAndErrorCode.put(error.networkResponse.statusCode, null);
                        callBack.getResult(responseAndErrorCode);

                    } else {
                        callBack.getResult(null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        // Five second first timeout; the single default retry gets 10000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Requests:
     * - Historical or discrete values of a parameter of a sensor (value and datetime)
     * - Parameter's statistics
     * - Parameter's last value
     * - Parameter's eventError
     * - Sensor activity details
     */
    public void getSensorValuesToDrawChart(Context context, User user, int id, Parameter parameter,
                                           int periodType, String startDate, String endDate,
                                           boolean discreteValues, CallBack<SparseArray<HashMap<Sensor, Parameter>>> callBack) {

        // The result maps a Sensor holding only this id to a new Parameter with the values,
        // statistics, last value and error events, under REQUEST_RESULT_OK. An error reply gives
        // the HTTP status with null, and null comes back when encoding or parsing throws.
        try {
            // Builds the url with the sensor, parameter and the period dates.
            String url = defineUrl(context, context.getString(R.string.get_sensor_values_by_parameter, id, parameter.getId(),
                    URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(endDate, "UTF-8")));

            // Appended with "&", so the formatted endpoint must already carry a query string.
            if (discreteValues)
                url += "&discrete_values=true";

            final SparseArray<HashMap<Sensor, Parameter>> responseAndErrorCode = new SparseArray<>();
            // Read once here, so the listener uses the type the parameter had when the request was
            // made.
            ParameterType parameterType = parameter.getParameterType();

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                    response -> {

                        if (response != null) {

                            HashMap<Sensor, Parameter> linkedParameterSensor = new HashMap<>();
                            Sensor sensor = new Sensor();
                            sensor.setId(id);
                            Parameter parameterResponse = new Parameter();
                            // The reply is copied into a new Parameter that reuses the caller's
                            // id, name, type and alarm configs; the configs are needed for the
                            // binary label lookups in getLastValue.
                            parameterResponse.setId(parameter.getId());
                            parameterResponse.setName(parameter.getName());
                            parameterResponse.setParameterType(parameterType);
                            parameterResponse.setConfigsParameterAlarm(parameter.getConfigsParameterAlarm());

                            // 1. "data" : chart values (datetime and value)
                            // 2. "statistics" : max, mean and min values and respective datetime
                            // 3. "last_value" : last value of the parameter and respective dateTime
                            // 4. "enable_disable" : deactivation details from the enabled/disabled periods
                            // 5. "events" : events details of failure alarms
                            try {

                                Values values = new Values();

                                // 1 - Gets Data.
                                if (response.has("data") && !response.isNull("data") &&
                                        !response.getString("data").equals("490")) {

                                    String data = response.getString("data");

                                    // The data shape depends on the type. Linear data is a list of
                                    // objects with parameter_value and datetime; binary data is
                                    // either per-day triples or that same object list; every other
                                    // type is a list of [datetime, value] pairs.
                                    if (parameterType.equals(ParameterType.linear)) {

                                        JSONArray jsonValuesArray = new JSONArray(data);

                                        for (int i = 0; i < jsonValuesArray.length(); i++) {

                                            JSONObject jsonValue = jsonValuesArray.getJSONObject(i);

                                            if (jsonValue.has("parameter_value") && !jsonValue.isNull("parameter_value") &&
                                                    jsonValue.has("datetime") && !jsonValue.isNull("datetime")) {

                                                Value value = new Value();
                                                // Float.valueOf on the text; a non-numeric value
                                                // throws and fails the whole reply.
                                                value.setValue(Float.valueOf(jsonValue.getString("parameter_value")));
                                                value.setDate(jsonValue.getString("datetime"));
                                                values.getValues().add(value);
                                            }
                                        }

                                    } else if (parameterType.equals(ParameterType.binary)) {

                                        // The seven-day period without discrete values is the only case
                                        // where binary data comes as per-day pairs; every other
                                        // binary case is a list of value/datetime objects.
                                        if (periodType == ChartActivity.SEVEN_DAYS && !discreteValues) {

                                            // Gets values by day
                                            JSONObject jsonValuesObject = new JSONObject(data);
                                            // Each day in array_by_day is [left, right, datetime],
                                            // and a "null" side becomes 0.0, so ["null", "3",
                                            // date] gives the binary values {0.0, 3.0}.
                                            if (jsonValuesObject.has("array_by_day") && !jsonValuesObject.isNull("array_by_day")) {

                                                JSONArray arrayValuesByDay = jsonValuesObject.getJSONArray("array_by_day");
                                                for (int i = 0; i < arrayValuesByDay.length(); i++) {

                                                    JSONArray dailyValue = arrayValuesByDay.getJSONArray(i);

                                                    Value value = new Value();
                                                    float valueLeft = !dailyValue.getString(0).equals("null") ? Float.parseFloat(dailyValue.getString(0)) : 0.0f;
                                                    float valueRight = !dailyValue.getString(1).equals("null") ? Float.parseFloat(dailyValue.getString(1)) : 0.0f;

                                                    // A "null" date leaves the value's date unset, while
                                                    // its binary pair is still kept.
                                                    if (!dailyValue.getString(2).equals("null"))
                                                        value.setDate(dailyValue.getString(2));

                                                    value.setBinaryValues(new Float[]{valueLeft, valueRight});
                                                    values.getValues().add(value);
                                                }
                                            }

                                        } else {
                                            // Gets values by Week, Day or Discrete values
                                            JSONArray jsonValuesArray = new JSONArray(data);

                                            // Week, day and discrete binary data use the same
                                            // object list as linear data.
                                            for (int i = 0; i < jsonValuesArray.length(); i++) {

                                                JSONObject jsonValue = jsonValuesArray.getJSONObject(i);

                                                if (jsonValue.has("parameter_value") && !jsonValue.isNull("parameter_value") &&
                                                        jsonValue.has("datetime") && !jsonValue.isNull("datetime")) {

                                                    Value value = new Value();
                                                    value.setValue(Float.valueOf(jsonValue.getString("parameter_value")));
                                                    value.setDate(jsonValue.getString("datetime"));

                                                    values.getValues().add(value);
                                                }
                                            }
                                        }
                                    } else {

                                        JSONArray jsonValuesArray = new JSONArray(data);

                                        for (int i = 0; i < jsonValuesArray.length(); i++) {

                                            JSONArray jsonValue = jsonValuesArray.getJSONArray(i);

                                            // Pairs are [datetime, value], the reverse of the
                                            // value-first order in the per-day triples; a pair
                                            // with either side "null" is skipped.
                                            if (!jsonValue.getString(0).equals("null") && !jsonValue.getString(1).equals("null")) {

                                                Value value = new Value();
                                                value.setDate(jsonValue.getString(0));
                                                value.setValue(Float.valueOf(jsonValue.getString(1)));
                                                values.getValues().add(value);
                                            }
                                        }
                                    }
                                }

                                // 2 - Gets Statistics (Maximum, Mean and Minimum)
                                if (response.has("statistics") && !response.isNull("statistics")) {

                                    JSONObject jsonStatistics = response.getJSONObject("statistics");

                                    // Statistics are read only when max, min and avg are all
                                    // present. datetime_max and datetime_min are then read without
                                    // a check, so a reply lacking them throws and fails.
                                    if (jsonStatistics.has("max") && !jsonStatistics.isNull("max") &&
                                            jsonStatistics.has("min") && !jsonStatistics.isNull("min") &&
                                            jsonStatistics.has("avg") && !jsonStatistics.isNull("avg")) {

                                        // Gets Max value
                                        Value maxValue = new Value();
                                        maxValue.setValue(Float.valueOf(jsonStatistics.getString("max")));
                                        maxValue.setDate(jsonStatistics.getString("datetime_max"));
                                        parameterResponse.setMaxValue(maxValue);

                                        // A missing or "NA" color falls back to the color_no_data
                                        // resource; the same rule holds for min and average.
                                        if (jsonStatistics.has("color_alarm_max") && !jsonStatistics.isNull("color_alarm_max") &&
                                                !jsonStatistics.getString("color_alarm_max").equals("NA"))
                                            parameterResponse.setColorMax(Color.parseColor(jsonStatistics.getString("color_alarm_max")));
                                        else
                                            parameterResponse.setColorMax(ContextCompat.getColor(context, R.color.color_no_data));

                                        // Gets Min value
                                        Value minValue = new Value();
                                        minValue.setValue(Float.valueOf(jsonStatistics.getString("min")));
                                        minValue.setDate(jsonStatistics.getString("datetime_min"));
                                        parameterResponse.setMinValue(minValue);

                                        if (jsonStatistics.has("color_alarm_min") && !jsonStatistics.isNull("color_alarm_min") &&
                                                !jsonStatistics.getString("color_alarm_min").equals("NA"))
                                            parameterResponse.setColorMin(Color.parseColor(jsonStatistics.getString("color_alarm_min")));
                                        else
                                            parameterResponse.setColorMin(ContextCompat.getColor(context, R.color.color_no_data));

                                        // Gets Average value
                                        parameterResponse.setAverageValue(jsonStatistics.getString("avg"));

                                        if (jsonStatistics.has("color_alarm_avg") && !jsonStatistics.isNull("color_alarm_avg") &&
                                                !jsonStatistics.getString("color_alarm_avg").equals("NA"))
                                            parameterResponse.setColorAverage(Color.parseColor(jsonStatistics.getString("color_alarm_avg")));
                                        else
                                            parameterResponse.setColorAverage(ContextCompat.getColor(context, R.color.color_no_data));
                                    }
                                }

                                // 3 - Gets Last Value
                                if (response.has("last_value") && !response.isNull("last_value")) {
                                    // Runs on the new Parameter, which already holds the caller's
                                    // alarm configs, so binary readings can be turned into labels.
                                    getLastValue(context, parameterResponse, response.getJSONObject("last_value"));
                                }

                                // 4 - Gets Enable/Disable details
                                if (response.has("enable_disable") && !response.isNull("enable_disable") &&
                                        !response.getString("enable_disable").equals("false")) {

                                    JSONArray jsonEnableDisableArray = response.getJSONArray("enable_disable");

                                    if (jsonEnableDisableArray != null && jsonEnableDisableArray.length() != 0) {

                                        ArrayList<DisabledPeriodDetails> disabledPeriodDetails = new ArrayList<>();

                                        for (int i = 0; i < jsonEnableDisableArray.length(); i++) {

                                            JSONObject jsonObject = jsonEnableDisableArray.getJSONObject(i);

                                            DisabledPeriodDetails details = new DisabledPeriodDetails();

                                            // A period needs both a deactivation time and a reason
                                            // to be kept. The activation time and the users are
                                            // optional, so a period still in progress is kept
                                            // without an activation date.
                                            if (jsonObject.has("deactivate_time") && !jsonObject.isNull("deactivate_time") &&
                                                    jsonObject.has("deactivate_reason_app") && !jsonObject.isNull("deactivate_reason_app")) {

                                                details.setDeactivationDate(jsonObject.getString("deactivate_time"));
                                                details.setDeactivationReason(jsonObject.getString("deactivate_reason_app"));

                                                if (jsonObject.has("deactivate_name_user") && !jsonObject.isNull("deactivate_name_user")) {

                                                    User userResponsibleForDeactivation = new User();
                                                    userResponsibleForDeactivation.setName(jsonObject.getString("deactivate_name_user"));
                                                    details.setUserResponsibleForDeactivation(userResponsibleForDeactivation);
                                                }

                                                if (jsonObject.has("activate_time") && !jsonObject.isNull("activate_time")) {

                                                    details.setActivationDate(jsonObject.getString("activate_time"));

                                                    if (jsonObject.has("activate_name_user") && !jsonObject.isNull("activate_name_user")) {

                                                        User userResponsibleForActivation = new User();
                                                        userResponsibleForActivation.setName(jsonObject.getString("activate_name_user"));
                                                        details.setUserResponsibleForActivation(userResponsibleForActivation);
                                                    }
                                                }

                                                disabledPeriodDetails.add(details);
                                            }
                                        }

                                        // Set only when the array has entries, so otherwise the
                                        // sensor keeps its default list.
                                        sensor.getActivityDetailsList().setDisabledPeriodDetailsList(disabledPeriodDetails);
                                    }
                                }

                                // 5 - Events associated with a parameter
                                if (response.has("events") && !response.isNull("events")) {

                                    ArrayList<ErrorEventDetails> errorEventDetailsList = new ArrayList<>();
                                    JSONArray jsonArray = response.getJSONArray("events");

                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        ErrorEventDetails errorEventDetails = new ErrorEventDetails();

                                        // Placeholder entries "NO_EVENTS" are skipped; object
                                        // entries read as JSON text and never match it.
                                        if (!jsonArray.getString(i).equals("NO_EVENTS")) {

                                            JSONObject jsonEvent = jsonArray.getJSONObject(i);

                                            // Check if the event belongs to the desired parameter and has an error id.
                                            if (jsonEvent.has("parameter_id") && !jsonEvent.isNull("parameter_id") &&
                                                    jsonEvent.getInt("parameter_id") == parameter.getId() &&
                                                    jsonEvent.has("error_id") && !jsonEvent.isNull("error_id")) {

                                                // Only events for this parameter that carry an
                                                // error_id reach here. The designation is turned
                                                // into a string resource id by
                                                // Utilities.manageErrorLabels and resolved through
                                                // the context.
                                                if (jsonEvent.has("error_designation") && !jsonEvent.isNull("error_designation"))
                                                    errorEventDetails.setMessage(context.getString(Utilities.manageErrorLabels(jsonEvent.getString("error_designation"))));

                                                errorEventDetails.setParameterName(parameterResponse.getName());

                                                if (jsonEvent.has("period") && !jsonEvent.isNull("period")) {

                                                    JSONObject jsonEventPeriod = jsonEvent.getJSONObject("period");

                                                    if (jsonEventPeriod.has("date_to") && !jsonEventPeriod.isNull("date_to"))
                                                        errorEventDetails.setFinishDate(jsonEventPeriod.getString("date_to"));


                                                    if (jsonEventPeriod.has("date_from") && !jsonEventPeriod.isNull("date_from"))
                                                        errorEventDetails.setStartDate(jsonEventPeriod.getString("date_from"));
                                                }

                                                // Event values are objects with "value" and
                                                // "datetime"; entries missing either are skipped.
                                                if (jsonEvent.has("values") && !jsonEvent.isNull("values")) {

                                                    Values errorEventValues = new Values();
                                                    JSONArray jsonValues = jsonEvent.getJSONArray("values");

                                                    for (int j = 0; j < jsonValues.length(); j++) {

                                                        JSONObject jsonValue = jsonValues.getJSONObject(j);

                                                        if (jsonValue.has("value") && !jsonValue.isNull("value") &&
                                                                jsonValue.has("datetime") && !jsonValue.isNull("datetime")) {

                                                            Value value = new Value();
                                                            value.setValue(Float.valueOf(jsonValue.getString("value")));
                                                            value.setDate(jsonValue.getString("datetime"));
                                                            errorEventValues.getValues().add(value);
                                                        }
                                                    }

                                                    errorEventDetails.setValues(errorEventValues);
                                                }

                                                errorEventDetailsList.add(errorEventDetails);
                                            }
                                        }
                                    }

                                    // Set whenever "events" is present, even if no event matched,
                                    // so the caller then sees an empty list.
                                    parameterResponse.setErrorEventDetailsList(errorEventDetailsList);
                                }

                                // The values are attached even when empty, for example when data
                                // was "490" or absent.
                                parameterResponse.setValues(values);
                                linkedParameterSensor.put(sensor, parameterResponse);
                                responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, linkedParameterSensor);
                                callBack.getResult(responseAndErrorCode);

                            } catch (Exception e) {
                                e.printStackTrace();
                                callBack.getResult(null);
                            }
                        }
                    }, error -> {

                error.printStackTrace();

                if (error.networkResponse != null) {
                    responseAndErrorCode.put(error.networkResponse.statusCode, null);
                    callBack.getResult(responseAndErrorCode);
                } else {
                    callBack.getResult(null);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    return defineHeaders(user);
                }
            };

            // Fifty second first timeout; the single default retry gets 100000 ms.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            getRequestQueue(context).add(jsonRequest);

        } catch (Exception e) {
            e.printStackTrace();
            callBack.getResult(null);
        }
    }

    /**
     * Loads predicted values for a sensor parameter, with the third format argument fixed at 1.
     * Unlike most methods, the callback gets Values directly, or null on an error reply or a parse
     * failure, with no status code.
     */
    public void getPredictData(Context context, User user, int sensorId, int parameterId,
                               CallBack<Values> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_predict_data_by_sensor,
                sensorId, parameterId, 1));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    try {

                        if (response != null && response.has("prediction_data") &&
                                !response.isNull("prediction_data")) {

                            Values values = new Values();

                            String dataString = response.getString("prediction_data");
                            // prediction_data is text holding a JSON array of [time, value] pairs,
                            // where time is milliseconds since the epoch, as new Date(long)
                            // expects.
                            JSONArray jsonValuesArray = new JSONArray(dataString);

                            for (int i = 0; i < jsonValuesArray.length(); i++) {

                                JSONArray jsonValue = jsonValuesArray.getJSONArray(i);

                                if (!jsonValue.getString(0).equals("null") && !jsonValue.getString(1).equals("null")) {

                                    // Times are formatted in the device's default time zone, not
                                    // the user's setting, unlike the alarm list dates.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    Date date = new Date(Long.parseLong(jsonValue.getString(0)));

                                    Value value = new Value();
                                    value.setDate(simpleDateFormat.format(date));
                                    value.setValue(Float.valueOf(jsonValue.getString(1)));
                                    values.getValues().add(value);
                                }
                            }

                            callBack.getResult(values);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.getResult(null);
                    }

                }, error -> {

            error.printStackTrace();
            callBack.getResult(null);

        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        // Ninety second first timeout; the single default retry gets 180000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(90000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Reads the number of open alarms. SparseIntArray cannot hold null, so success maps
     * REQUEST_RESULT_OK to the count and an error reply maps its status to -1. Null means no
     * network reply, a missing count or a parse failure.
     */
    public void getTotalAlarmsOpened(Context context, User user, CallBack<SparseIntArray> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_total_alarms_opened));
        final SparseIntArray responseAndErrorCode = new SparseIntArray();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    if (response != null) {

                        try {

                            if (response.has("total_nr_alarms") && !response.isNull("total_nr_alarms")) {

                                responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, response.getInt("total_nr_alarms"));
                                callBack.getResult(responseAndErrorCode);

                            } else {
                                callBack.getResult(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }
                    }

                }, error -> {
            error.printStackTrace();

            if (error.networkResponse != null) {
                responseAndErrorCode.put(error.networkResponse.statusCode, -1);
                callBack.getResult(responseAndErrorCode);
            } else {
                callBack.getResult(null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Loads a page of alarms. alarmType 1 asks for closed alarms from the last seven days, and any
     * other value asks for open alarms from a fixed early start date up to now. Both ends are
     * formatted in the user's time zone and URL-encoded into the path with the page. The result is
     * Alarms under REQUEST_RESULT_OK, the HTTP status with null on an error reply, or null
     * otherwise.
     */
    public void getAlarmsListByDates(Context context, User user, int alarmType, String page, CallBack<SparseArray<Alarms>> callBack) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        String endDate;
        // The user must already have settings. An unknown zone ID makes TimeZone.getTimeZone
        // return GMT, and the dates are then formatted in GMT.
        TimeZone timeZone = TimeZone.getTimeZone(user.getUserSettings().getTimeZone());
        String alarmListType = context.getString(R.string.alarms_list_opened);
        String startDate;

        simpleDateFormat.setTimeZone(timeZone);
        // endDate is taken before the calendar is moved, so it is always the current time.
        endDate = simpleDateFormat.format(calendar.getTime());

        // Closed alarms are requested for the last 7 days.
        if (alarmType == 1) {
            // Calendar.add rolls back across month and year ends, so seven days before the 3rd
            // lands in the previous month.
            calendar.add(Calendar.DAY_OF_MONTH, -7);
            startDate = simpleDateFormat.format(calendar.getTime());
            alarmListType = context.getString(R.string.alarms_list_closed);
        } else {
            startDate = "2011-01-01 00:00:00";
        }

        try {

            // The dates contain spaces and colons, so they are encoded before being formatted into
            // the path.
            String startDateEncoded = URLEncoder.encode(startDate, "UTF-8");
            String endDateEncoded = URLEncoder.encode(endDate, "UTF-8");

            String url = defineUrl(context, context.getString(R.string.get_alarms_list_by_dates, alarmListType,
                    startDateEncoded, endDateEncoded, page));
            final SparseArray<Alarms> responseAndErrorCode = new SparseArray<>();

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                    response -> {

                        if (response != null) {

                            try {

                                if (response.has("alarms") && !response.isNull("alarms")) {

                                    Alarms alarms = new Alarms();
                                    JSONArray jsonAlarms = response.getJSONArray("alarms");

                                    for (int i = 0; i < jsonAlarms.length(); i++) {

                                        // Each alarm gets its own Parameter, filled here from the
                                        // alarm's own keys, such as parameter_desc_app, which
                                        // differ from the keys serializeParameterReceived reads.
                                        Alarm alarm = new Alarm();
                                        Parameter parameter = new Parameter();
                                        JSONObject jsonAlarm = jsonAlarms.getJSONObject(i);

                                        // Entries without original_alarm_id are skipped entirely.
                                        if (jsonAlarm.has("original_alarm_id") && !jsonAlarm.isNull("original_alarm_id")) {

                                            alarm.setId(jsonAlarm.getInt("original_alarm_id"));

                                            if (jsonAlarm.has("alarm_value") && !jsonAlarm.isNull("alarm_value"))
                                                alarm.setValue(jsonAlarm.getString("alarm_value"));

                                            if (jsonAlarm.has("occurrence_date") && !jsonAlarm.isNull("occurrence_date")) {

                                                String dateWithoutMillis;

                                                // Fractional seconds are cut at the first dot, so
                                                // "12:30:05.123" becomes "12:30:05".
                                                if (jsonAlarm.getString("occurrence_date").contains("."))
                                                    dateWithoutMillis = jsonAlarm.getString("occurrence_date").split("\\.")[0];
                                                else
                                                    dateWithoutMillis = jsonAlarm.getString("occurrence_date");

                                                alarm.setOccurrenceDate(dateWithoutMillis);
                                            }

                                            if (jsonAlarm.has("date_last_action") && !jsonAlarm.isNull("date_last_action"))
                                                alarm.setLastActionDate(jsonAlarm.getString("date_last_action"));

                                            // AlarmState.valueOf needs the exact constant name and
                                            // throws on anything else, failing the whole page; a
                                            // missing status on the closed list defaults to
                                            // closed.
                                            if (jsonAlarm.has("status") && !jsonAlarm.isNull("status"))
                                                alarm.setStatus(AlarmState.valueOf(jsonAlarm.getString("status")));

                                            else if (alarmType == 1)
                                                alarm.setStatus(AlarmState.closed);

                                            if (jsonAlarm.has("parameter_id") && !jsonAlarm.isNull("parameter_id"))
                                                parameter.setId(jsonAlarm.getInt("parameter_id"));

                                            if (jsonAlarm.has("parameter_desc_app") && !jsonAlarm.isNull("parameter_desc_app"))
                                                parameter.setName(jsonAlarm.getString("parameter_desc_app"));

                                            // An empty unit is not stored, leaving the Parameter
                                            // default.
                                            if (jsonAlarm.has("parameter_unit") && !jsonAlarm.isNull("parameter_unit") &&
                                                    !jsonAlarm.getString("parameter_unit").isEmpty())
                                                parameter.setUnit(jsonAlarm.getString("parameter_unit"));

                                            // Binary labels and the severity color are set only
                                            // when parameter_type is present; without it the alarm
                                            // gets no color at all.
                                            if (jsonAlarm.has("parameter_type") && !jsonAlarm.isNull("parameter_type")) {

                                                parameter.setParameterType(ParameterType.valueOf(jsonAlarm.getString("parameter_type")));

                                                if (parameter.getParameterType().equals(ParameterType.binary)) {

                                                    // Gets status descriptions.
                                                    ConfigsParameterAlarm configsParameterAlarm = new ConfigsParameterAlarm();

                                                    // Both labels must be present to replace the raw
                                                    // reading; for example, the value "0.00" becomes the
                                                    // status_0_label_app text.
                                                    if (jsonAlarm.has("status_0_label_app") && !jsonAlarm.isNull("status_0_label_app") &&
                                                            jsonAlarm.has("status_1_label_app") && !jsonAlarm.isNull("status_1_label_app")) {

                                                        ConfigParameterAlarm binaryConfig = new ConfigParameterAlarm();

                                                        binaryConfig.setStatusZero(jsonAlarm.getString("status_0_label_app"));
                                                        binaryConfig.setStatusOne(jsonAlarm.getString("status_1_label_app"));

                                                        configsParameterAlarm.getConfigs().add(binaryConfig);
                                                        parameter.setConfigsParameterAlarm(configsParameterAlarm);

                                                        // Define which binary value will be displayed: 0 | 1
                                                        if (alarm.getValue().equals("0.00"))
                                                            alarm.setValue(jsonAlarm.getString("status_0_label_app"));

                                                        else if (alarm.getValue().equals("1.00"))
                                                            alarm.setValue(jsonAlarm.getString("status_1_label_app"));
                                                    }
                                                }

                                                // Gets alarm severity: critical, warning
                                                if (jsonAlarm.has("alarm_type") && !jsonAlarm.isNull("alarm_type")) {

                                                    // Severity becomes a color resource: warning,
                                                    // critical, or color_no_data for any other text or a
                                                    // missing type. getDetailsAlarmClosed later tells
                                                    // severities apart by these colors.
                                                    switch (jsonAlarm.getString("alarm_type")) {

                                                        case "warning":
                                                            alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorWarning));
                                                            break;

                                                        case "critical":
                                                            alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorCritical));
                                                            break;

                                                        default:
                                                            alarm.setAlarmColor(ContextCompat.getColor(context, R.color.color_no_data));
                                                            break;
                                                    }
                                                } else
                                                    alarm.setAlarmColor(ContextCompat.getColor(context, R.color.color_no_data));
                                            }

                                            if (jsonAlarm.has("icon_name") && !jsonAlarm.isNull("icon_name"))
                                                parameter.setIconName(jsonAlarm.getString("icon_name"));

                                            alarm.setParameter(parameter);

                                            if (jsonAlarm.has("sensor_id") && !jsonAlarm.isNull("sensor_id"))
                                                alarm.setSensorId(jsonAlarm.getInt("sensor_id"));

                                            if (jsonAlarm.has("sensor_desc") && !jsonAlarm.isNull("sensor_desc"))
                                                alarm.setSensorName(jsonAlarm.getString("sensor_desc"));

                                            if (jsonAlarm.has("pooling_time") && !jsonAlarm.isNull("pooling_time"))
                                                alarm.setSensorPollingTime(jsonAlarm.getString("pooling_time"));

                                            if (jsonAlarm.has("room_desc") && !jsonAlarm.isNull("room_desc"))
                                                alarm.setRoomName(jsonAlarm.getString("room_desc"));

                                            if (jsonAlarm.has("service_desc") && !jsonAlarm.isNull("service_desc"))
                                                alarm.setServiceName(jsonAlarm.getString("service_desc"));

                                            if (jsonAlarm.has("org_desc") && !jsonAlarm.isNull("org_desc"))
                                                alarm.setOrganizationName(jsonAlarm.getString("org_desc"));

                                            alarms.getAlarms().add(alarm);
                                        }
                                    }

                                    responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, alarms);
                                    callBack.getResult(responseAndErrorCode);

                                } else {

                                    callBack.getResult(null);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                callBack.getResult(null);
                            }

                        }

                    }, error -> {
                error.printStackTrace();

                if (error.networkResponse != null) {
                    responseAndErrorCode.put(error.networkResponse.statusCode, null);
                    callBack.getResult(responseAndErrorCode);
                } else {
                    callBack.getResult(null);
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    return defineHeaders(user);
                }
            };

            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            getRequestQueue(context).add(jsonRequest);

        } catch (Exception e) {
            e.printStackTrace();
            callBack.getResult(null);
        }
    }

    /**
     * Fills in the details of an open alarm in place and returns the same Alarm object under
     * REQUEST_RESULT_OK. The reply must hold sensor_information, history and resume. The
     * parameter's last value is refreshed, the value, time and color come from the first history
     * entry, and resume gives the resolution time.
     */
    public void getAlarmDetails(Context context, User user, Alarm alarm, CallBack<SparseArray<Alarm>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_alarm_details, alarm.getSensorId(),
                alarm.getId(), context.getString(R.string.alarms_list_opened)));
        final SparseArray<Alarm> responseAndErrorCode = new SparseArray<>();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,

                response -> {

                    try {

                        if (response != null && response.has("sensor_information") && !response.isNull("sensor_information")
                                && response.has("history") && !response.isNull("history") && response.has("resume") && !response.isNull("resume")) {

                            JSONObject sensorInformationJsonObject = response.getJSONObject("sensor_information");

                            if (sensorInformationJsonObject.has("last_value") && !sensorInformationJsonObject.isNull("last_value")) {

                                JSONObject lastValueJsonObject = sensorInformationJsonObject.getJSONObject("last_value");
                                // Uses the parameter already on the alarm, as set by
                                // getAlarmsListByDates, so its type and binary labels drive the
                                // conversion.
                                getLastValue(context, alarm.getParameter(), lastValueJsonObject);

                            }

                            // Only the first history entry is read; an empty history throws, and
                            // the caller gets null.
                            JSONObject historyJsonObject = (JSONObject) response.getJSONArray("history").get(0);

                            if (historyJsonObject.has("alarm_value") && !historyJsonObject.isNull("alarm_value"))
                                alarm.setValue(historyJsonObject.getString("alarm_value"));

                            if (historyJsonObject.has("timestamp") && !historyJsonObject.isNull("timestamp"))
                                alarm.setOccurrenceDate(historyJsonObject.getString("timestamp"));

                            // Gets alarm severity: critical or warning.
                            if (historyJsonObject.has("alarm_type") && !historyJsonObject.isNull("alarm_type")) {

                                switch (historyJsonObject.getString("alarm_type")) {

                                    case "warning":
                                        alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorWarning));
                                        break;

                                    case "critical":
                                        alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorCritical));
                                        break;

                                    default:
                                        alarm.setAlarmColor(ContextCompat.getColor(context, R.color.color_no_data));
                                        break;
                                }
                            }

                            // Gets user resolution time
                            JSONObject resumeJsonObject = response.getJSONObject("resume");
                            // Holds [days, hours, minutes] as text, each "0" when missing;
                            // validateAlarm later sends them as the days, hours and minutes query
                            // values.
                            String[] resolutionTime = new String[3];

                            if (resumeJsonObject.has("days_user_resolve_time") && !resumeJsonObject.isNull("days_user_resolve_time"))
                                resolutionTime[0] = resumeJsonObject.getString("days_user_resolve_time");
                            else
                                resolutionTime[0] = "0";


                            if (resumeJsonObject.has("hours_user_resolve_time") && !resumeJsonObject.isNull("hours_user_resolve_time"))
                                resolutionTime[1] = resumeJsonObject.getString("hours_user_resolve_time");
                            else
                                resolutionTime[1] = "0";


                            if (resumeJsonObject.has("minutes_user_resolve_time") && !resumeJsonObject.isNull("minutes_user_resolve_time"))
                                resolutionTime[2] = resumeJsonObject.getString("minutes_user_resolve_time");
                            else
                                resolutionTime[2] = "0";

                            alarm.setResolutionTime(resolutionTime);
                            responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, alarm);
                            callBack.getResult(responseAndErrorCode);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        callBack.getResult(null);
                    }

                }, error -> {

            error.printStackTrace();

            if (error.networkResponse != null) {
                responseAndErrorCode.put(error.networkResponse.statusCode, null);
                callBack.getResult(responseAndErrorCode);
            } else {
                callBack.getResult(null);
            }


        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        // Five second first timeout; the single default retry gets 10000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Loads the history of a closed alarm as a JSON array and returns one Alarm per entry, in
     * reply order, with value, time, status, color, closing user and comment. Entries are grouped
     * into runs of equal status and color. Where a new run keeps the status but changes color,
     * every alarm in that run gets a severity change comment in place of its own.
     */
    public void getDetailsAlarmClosed(Context context, User user, int sensorId, int alarmId, CallBack<SparseArray<Alarms>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_alarm_details, sensorId,
                alarmId, context.getString(R.string.alarms_list_closed)));
        final SparseArray<Alarms> responseAndErrorCode = new SparseArray<>();

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, null,

                response -> {

                    if (response != null) {

                        try {

                            Alarms alarms = new Alarms();

                            for (int i = 0; i < response.length(); i++) {

                                Alarm alarm = new Alarm();
                                User userClosedAlarm = new User();
                                JSONObject jsonObject = response.getJSONObject(i);

                                // Fields are read only when alarm_value is present; an entry
                                // without it is still added as an empty Alarm.
                                if (jsonObject.has("alarm_value") && !jsonObject.isNull("alarm_value")) {

                                    alarm.setValue(jsonObject.getString("alarm_value"));

                                    // Binary parameters
                                    if (jsonObject.has("parameter_type") && !jsonObject.isNull("parameter_type") &&
                                            jsonObject.getString("parameter_type").equals("binary")) {

                                        // Gets status labels
                                        if (jsonObject.has("status_0_label_app") && !jsonObject.isNull("status_0_label_app") &&
                                                alarm.getValue().equals("0.00"))
                                            alarm.setValue(jsonObject.getString("status_0_label_app"));

                                        else if (jsonObject.has("status_1_label_app") && !jsonObject.isNull("status_1_label_app") &&
                                                alarm.getValue().equals("1.00"))
                                            alarm.setValue(jsonObject.getString("status_1_label_app"));
                                    }

                                    // Fractional seconds are cut as in getAlarmsListByDates.
                                    if (jsonObject.has("timestamp") && !jsonObject.isNull("timestamp")) {

                                        String dateWithoutMillis;

                                        if (jsonObject.getString("timestamp").contains("."))
                                            dateWithoutMillis = jsonObject.getString("timestamp").split("\\.")[0];
                                        else
                                            dateWithoutMillis = jsonObject.getString("timestamp");

                                        alarm.setOccurrenceDate(dateWithoutMillis);
                                    }

                                    if (jsonObject.has("status") && !jsonObject.isNull("status"))
                                        alarm.setStatus(AlarmState.valueOf(jsonObject.getString("status")));

                                    if (jsonObject.has("alarm_type") && !jsonObject.isNull("alarm_type")) {

                                        switch (jsonObject.getString("alarm_type")) {

                                            case "warning":
                                                alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorWarning));
                                                break;

                                            case "critical":
                                                alarm.setAlarmColor(ContextCompat.getColor(context, R.color.colorCritical));
                                                break;

                                            default:
                                                alarm.setAlarmColor(ContextCompat.getColor(context, R.color.color_no_data));
                                                break;
                                        }
                                    }

                                    // A fresh User holds only the closing person's name.
                                    if (jsonObject.has("name") && !jsonObject.isNull("name")) {
                                        userClosedAlarm.setName(jsonObject.getString("name"));
                                        alarm.setUser(userClosedAlarm);
                                    }

                                    if (jsonObject.has("comment") && !jsonObject.isNull("comment"))
                                        alarm.setComment(jsonObject.getString("comment"));
                                }

                                alarms.getAlarms().add(alarm);
                            }

                            // Organizes by warning or critical alarm changes.
                            ArrayList<Alarms> alarmsOrganizedBySeverity = new ArrayList<>();

                            // Create first object.
                            alarmsOrganizedBySeverity.add(new Alarms());

                            // First alarm
                            if (alarms.getAlarms().size() > 0)
                                alarmsOrganizedBySeverity.get(0).getAlarms().add(alarms.getAlarms().get(0));

                            // Runs group consecutive entries, and a new run starts whenever status
                            // or color differs from the previous entry. For example,
                            // reopened-warning, reopened-warning, reopened-critical,
                            // closed-critical give runs [0, 1], [2] and [3].
                            if (alarms.getAlarms().size() > 1) {

                                int arrayListPosition = 0;

                                for (int i = 1; i < alarms.getAlarms().size(); i++) {

                                    Alarm previousAlarm = alarms.getAlarms().get(i - 1);
                                    Alarm currentAlarm = alarms.getAlarms().get(i);

                                    // equals is called on the status and the color, so every entry
                                    // needs both set.
                                    if (!previousAlarm.getStatus().equals(currentAlarm.getStatus()) ||
                                            !previousAlarm.getAlarmColor().equals(currentAlarm.getAlarmColor())) {

                                        alarmsOrganizedBySeverity.add(new Alarms());
                                        arrayListPosition++;
                                    }

                                    alarmsOrganizedBySeverity.get(arrayListPosition).getAlarms().add(alarms.getAlarms().get(i));
                                }
                            }

                            // Change messages into the alarms when status has the same value and severity changes.
                            // Example: alarm changes from warning to critical while its status is "reopened".
                            if (alarmsOrganizedBySeverity.size() > 1) {

                                // Continuing the example, runs [0, 1] and [2] share the reopened
                                // status but change color, so alarm 2 gets a warning-to-critical
                                // comment; runs [2] and [3] differ in status and are left alone.
                                for (int i = 1; i < alarmsOrganizedBySeverity.size(); i++) {

                                    Alarm previousAlarm = alarmsOrganizedBySeverity.get(i - 1).getAlarms().get(0);
                                    Alarm currentAlarm = alarmsOrganizedBySeverity.get(i).getAlarms().get(0);

                                    // Check if status stays the same AND severity changes.
                                    if (previousAlarm.getStatus().equals(currentAlarm.getStatus()) &&
                                            !previousAlarm.getAlarmColor().equals(currentAlarm.getAlarmColor())) {

                                        // Any color other than colorCritical is named warning,
                                        // including color_no_data.
                                        String fromStatus = context.getString(R.string.warning);
                                        if (previousAlarm.getAlarmColor().equals(ContextCompat.getColor(context, R.color.colorCritical)))
                                            fromStatus = context.getString(R.string.critical);

                                        String toStatus = context.getString(R.string.warning);
                                        if (currentAlarm.getAlarmColor().equals(ContextCompat.getColor(context, R.color.colorCritical)))
                                            toStatus = context.getString(R.string.critical);

                                        // Set message into alarm.
                                        for (Alarm alarm : alarmsOrganizedBySeverity.get(i).getAlarms())
                                            alarm.setComment(context.getString(R.string.notification_severity_change, fromStatus, toStatus));
                                    }
                                }
                            }

                            // The flat list is returned; the runs only served to set comments on
                            // the shared Alarm objects.
                            responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, alarms);
                            callBack.getResult(responseAndErrorCode);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }

                    }

                }, error -> {
            error.printStackTrace();

            if (error.networkResponse != null) {
                responseAndErrorCode.put(error.networkResponse.statusCode, null);
                callBack.getResult(responseAndErrorCode);
            } else {
                callBack.getResult(null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(50000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Loads the preset comments for alarm validation. Empty or missing user_comment entries are
     * skipped, and the list goes under REQUEST_RESULT_OK even when empty. Volley's default retry
     * policy applies.
     */
    void getComments(Context context, User user, CallBack<SparseArray<ArrayList<String>>> callBack) {

        String url = defineUrl(context, context.getString(R.string.get_default_comments_to_validate_alarms));
        final SparseArray<ArrayList<String>> responseAndErrorCode = new SparseArray<>();

        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                response -> {

                    ArrayList<String> defaultComments = new ArrayList<>();

                    if (response != null) {

                        try {

                            for (int i = 0; i < response.length(); i++) {

                                JSONObject jsonComment = response.getJSONObject(i);

                                if (jsonComment.has("user_comment") && !jsonComment.isNull("user_comment") &&
                                        !jsonComment.getString("user_comment").isEmpty()) {
                                    defaultComments.add(jsonComment.getString("user_comment"));
                                }
                            }

                            responseAndErrorCode.put(DashboardActivity.REQUEST_RESULT_OK, defaultComments);
                            callBack.getResult(responseAndErrorCode);

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }

                    } else {
                        callBack.getResult(null);
                    }

                }, error -> {
            error.printStackTrace();

            if (error.networkResponse != null) {
                responseAndErrorCode.put(error.networkResponse.statusCode, null);
                callBack.getResult(responseAndErrorCode);
            } else {
                callBack.getResult(null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };


        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Sends a PUT that sets the alarm's status, with an optional comment and resolution time. The
     * status goes into the path through its string form. The callback gets true when the reply's
     * action is "updated", and false for other replies, errors and parse failures; it gets null
     * only when building the URL throws.
     */
    public void validateAlarm(Context context, User user, Alarm alarm, boolean additionalComment, CallBack<Boolean> callBack) {

        try {

            String url = defineUrl(context, context.getString(R.string.alarm_validation, alarm.getStatus(), alarm.getId()));


            // The comment and its add_comment flag are sent only for a non-empty comment. They are
            // appended with "&", so the formatted endpoint already holds a query.
            if (alarm.getComment() != null && !alarm.getComment().isEmpty()) {

                url += "&comment=" + URLEncoder.encode(alarm.getComment(), "UTF-8");

                if (additionalComment)
                    url += "&add_comment=Y";
                else
                    url += "&add_comment=N";
            }

            // Each missing part is sent with an empty value; for example, {"1", null, "30"} adds
            // "&days=1&hours=&minutes=30".
            if (alarm.getResolutionTime() != null) {

                if (alarm.getResolutionTime()[0] != null)
                    url += "&days=" + alarm.getResolutionTime()[0];
                else
                    url += "&days=";

                if (alarm.getResolutionTime()[1] != null)
                    url += "&hours=" + alarm.getResolutionTime()[1];
                else
                    url += "&hours=";

                if (alarm.getResolutionTime()[2] != null)
                    url += "&minutes=" + alarm.getResolutionTime()[2];
                else
                    url += "&minutes=";
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url,
                    null, response -> {

                try {

                    // A reply without "action" throws and is reported as false, like any other
                    // failure.
                    if (response.getString("action").equals("updated"))
                        callBack.getResult(true);
                    else
                        callBack.getResult(false);

                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.getResult(false);
                }

            }, error -> {
                error.printStackTrace();
                callBack.getResult(false);
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    return defineHeaders(user);
                }
            };

            // Ninety second first timeout; the single default retry gets 180000 ms.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            getRequestQueue(context).add(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            callBack.getResult(null);
        }
    }

    /**
     * Validates many alarms in one PUT. Ids are joined with commas and URL-encoded: ids 12 and 34
     * give "[12,34]", then "12,34", then "12%2C34". The state goes through its string form. Only a
     * null comment is left out, so an empty one is still sent with its add_comment flag. The
     * callback gets true only when action is "updated", and false in every other case, exceptions
     * included.
     */
    public void validateAlarmsOnBulk(Context context, User user, Alarms alarms, AlarmState state, String comment,
                                     boolean additionalComment, CallBack<Boolean> callBack) {

        try {
            String url = defineUrl(context, context.getString(R.string.update_alarm_validation));

            JSONArray jsonArray = new JSONArray();
            for (Alarm alarm : alarms.getAlarms()) {
                jsonArray.put(alarm.getId());
            }

            String alarmsId = jsonArray.toString().replace("[", "").replace("]", "");
            alarmsId = URLEncoder.encode(alarmsId, "UTF-8");
            url += "&original_alarms_id=" + alarmsId;
            url += "&status=" + state;

            if (comment != null) {

                url += "&comment=" + URLEncoder.encode(comment, "UTF-8");

                if (additionalComment)
                    url += "&add_comment=Y";
                else
                    url += "&add_comment=N";
            }

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                    url, null, response -> {

                try {

                    if (response.getString("action").equals("updated"))
                        callBack.getResult(true);
                    else
                        callBack.getResult(false);

                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.getResult(false);
                }

            }, error -> {
                error.printStackTrace();
                callBack.getResult(false);
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    return defineHeaders(user);
                }
            };

            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(90000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            getRequestQueue(context).add(jsonObjectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            callBack.getResult(false);
        }
    }

    /**
     * Changes the user's language with a PUT carrying the user id and the code. When the reply's
     * HTTP_code equals REQUEST_RESULT_OK, the callback runs first and only then is the settings
     * language updated, so code that reads the language inside the callback still sees the old
     * value. Any other HTTP_code is passed to the callback as is, an error reply passes its
     * status, and failures pass null.
     */
    public void updateLanguage(Context context, User user, String lang, CallBack<Integer> callBack) {

        String url = defineUrl(context, context.getString(R.string.update_language, user.getId(), lang));

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, url, null,

                response -> {

                    if (response != null) {

                        try {

                            if (response.getInt("HTTP_code") == DashboardActivity.REQUEST_RESULT_OK) {
                                callBack.getResult(DashboardActivity.REQUEST_RESULT_OK);

                                // Update language in the user settings
                                if (lang.equals("pt"))
                                    user.getUserSettings().setLanguage(context.getString(R.string.portuguese));

                                else if (lang.equals("es"))
                                    user.getUserSettings().setLanguage(context.getString(R.string.spanish));

                                else
                                    user.getUserSettings().setLanguage(context.getString(R.string.english));

                            } else
                                callBack.getResult(response.getInt("HTTP_code"));

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }
                    } else {
                        callBack.getResult(null);
                    }

                }, error -> {
            error.printStackTrace();

            if (error.networkResponse != null) {
                callBack.getResult(error.networkResponse.statusCode);
            } else {
                callBack.getResult(null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };


        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Sends the general settings as query values with a PUT; each non-null argument adds
     * "key=value&". The language is a display name mapped back to "pt", "es" or "en", timezone and
     * ringtone are URL-encoded, and the three tone and lock flags are sent only for exactly "Y" or
     * "N". The callback gets REQUEST_RESULT_OK, another HTTP_code from the reply, the error
     * status, or null.
     */
    public void updateSettings(Context context, User user, String language, String timezone,
                               String ringtone, String warningTone, String criticalTone,
                               String lockAlarmScreen, CallBack<Integer> callBack) {

        String url = defineUrl(context, context.getString(R.string.update_general_settings, user.getId()));

        // Language (The values are 'pt' for Portuguese, 'en' for English, 'es' for Spanish)
        if (language != null) {

            String desiredLanguage;
            // The reverse of the mapping in getUserInfo: the Portuguese or Spanish resource name
            // gives its code, and anything else, English included, gives "en".
            if (language.equals(context.getString(R.string.portuguese)))
                desiredLanguage = "pt";

            else if (language.equals(context.getString(R.string.spanish)))
                desiredLanguage = "es";

            else
                desiredLanguage = "en";

            // Appended directly after the formatted endpoint, so that endpoint must end where a
            // query value can start.
            url += "lang=" + desiredLanguage + "&";
        }

        // Timezone
        if (timezone != null) {
            try {
                // If encoding throws, the original text is appended unencoded, because the
                // variable was not reassigned.
                timezone = URLEncoder.encode(timezone, "UTF-8");
                url += "timezone=" + timezone + "&";
            } catch (Exception e) {
                e.printStackTrace();
                url += "timezone=" + timezone + "&";
            }
        }

        // Ringtone, notification sound url (Example: default)
        if (ringtone != null) {
            try {
                ringtone = URLEncoder.encode(ringtone, "UTF-8");
                url += "ring_alarm=" + ringtone + "&";
            } catch (Exception e) {
                e.printStackTrace();
                url += "ring_alarm=" + ringtone + "&";
            }
        }

        // Critical alarms emit sound (Y or N)
        if (criticalTone != null) {
            // Values other than "Y" or "N" are left out of the query; the same holds for the two
            // flags below.
            if (criticalTone.equals("Y"))
                url += "sound_alarm_critical=Y&";
            else if (criticalTone.equals("N"))
                url += "sound_alarm_critical=N&";
        }

        // Warning alarms emit sound (Y or N)
        if (warningTone != null) {
            if (warningTone.equals("Y"))
                url += "sound_alarm_warning=Y&";
            else if (warningTone.equals("N"))
                url += "sound_alarm_warning=N&";
        }

        // Block screen on alarms (Y or N)
        if (lockAlarmScreen != null) {
            if (lockAlarmScreen.equals("Y"))
                url += "block_screen=Y&";
            else if (lockAlarmScreen.equals("N"))
                url += "block_screen=N&";
        }

        // Remove last character of the url.
        url = url.substring(0, url.length() - 1);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.PUT, url, null,

                response -> {

                    if (response != null) {

                        try {

                            if (response.getInt("HTTP_code") == DashboardActivity.REQUEST_RESULT_OK)
                                callBack.getResult(DashboardActivity.REQUEST_RESULT_OK);

                            else
                                callBack.getResult(response.getInt("HTTP_code"));

                        } catch (Exception e) {
                            e.printStackTrace();
                            callBack.getResult(null);
                        }
                    } else {
                        callBack.getResult(null);
                    }

                }, error -> {
            error.printStackTrace();

            if (error.networkResponse != null) {
                callBack.getResult(error.networkResponse.statusCode);
            } else {
                callBack.getResult(null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                return defineHeaders(user);
            }
        };

        getRequestQueue(context).add(jsonRequest);
    }

    /**
     * Registers a push token for the user with a POST carrying the token and the user id as the
     * group topic. The callback gets true only for the exact success message, and false for a
     * reply without "Message", an error or an exception.
     */
    void addTokenAndTopic(Context context, User user, String token, CallBack<Boolean> callBack) {

        String url = defineUrl(context, context.getString(R.string.add_token_and_topic));

        try {

            JSONObject jsonRequestObject = new JSONObject();
            jsonRequestObject.put("token", token);
            jsonRequestObject.put("group_topic", user.getId());

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequestObject,

                    response -> {

                        if (response != null) {

                            try {

                                if (response.has("Message") && !response.isNull("Message")) {

                                    if (response.getString("Message").equals("Success!! Added token!!"))
                                        callBack.getResult(true);

                                } else {
                                    callBack.getResult(false);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                callBack.getResult(false);
                            }
                        }

                    }, error -> {
                error.printStackTrace();
                callBack.getResult(false);
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = defineHeaders(user);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        headers.put("content-type", "multipart/form-data; boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW");

                    headers.put("User-Agent", "AndroidClientApp");
                    headers.put("Origin", "app.service.example");

                    return headers;
                }
            };

            getRequestQueue(context).add(jsonRequest);

        } catch (Exception e) {
            e.printStackTrace();
            callBack.getResult(false);
        }
    }

    /**
     * Builds the headers for authenticated calls. The key and secret are joined as "key:secret"
     * and Base64-encoded with NO_WRAP, which keeps the header on one line; for key "k" and secret
     * "s" the header is "Basic azpz". A-IM carries the user id. A new map is returned on each
     * call, so callers such as addWidget can add entries without affecting another request.
     */
    private HashMap<String, String> defineHeaders(User user) {

        HashMap<String, String> headers = new HashMap<>();

        // Code the user's API Key (api_key) and API Secret (api_secret) to have access to the server
        String keyAndSecret = user.getApiKey() + ":" + user.getApiSecret();
        String encodeApiKey = Base64.encodeToString(keyAndSecret.getBytes(), Base64.NO_WRAP);
        String authorization = "Basic " + encodeApiKey;

        headers.put("Content-Type", "application/json");
        headers.put("Authorization", authorization);
        headers.put("A-IM", String.valueOf(user.getId())); // Identify this request to the server
        headers.put("User-Agent", "AndroidClientApp");
        headers.put("Origin", "app.service.example");

        return headers;
    }

    /**
     * Reads the fields common to every sensor reply. Any exception, such as an unknown
     * sensor_type, returns null instead of a partial Sensor, so callers must check for null.
     */
    private Sensor serializeSensorReceived(JSONObject sensorObject) {

        Sensor sensor = new Sensor();

        try {

            if (sensorObject.has("sensor_id") && !sensorObject.isNull("sensor_id"))
                sensor.setId(sensorObject.getInt("sensor_id"));

            if (sensorObject.has("sensor_name") && !sensorObject.isNull("sensor_name") &&
                    !sensorObject.getString("sensor_name").isEmpty())
                sensor.setShortDescription(sensorObject.getString("sensor_name"));

            if (sensorObject.has("sensor_desc") && !sensorObject.isNull("sensor_desc") &&
                    !sensorObject.getString("sensor_desc").isEmpty())
                sensor.setFullDescription(sensorObject.getString("sensor_desc"));

            // Only "N" disables the sensor; other values leave the Sensor default.
            if (sensorObject.has("sensor_enable") && !sensorObject.isNull("sensor_enable") &&
                    sensorObject.getString("sensor_enable").equals("N"))
                sensor.setEnable(false);

            // Upper-cased before valueOf, so the enum constant must match the upper-case form of
            // the server text.
            if (sensorObject.has("sensor_type") && !sensorObject.isNull("sensor_type"))
                sensor.setSensorType(SensorType.valueOf(sensorObject.getString("sensor_type").toUpperCase()));

            if (sensorObject.has("serial_number") && !sensorObject.isNull("serial_number"))
                sensor.setSerialNumber(sensorObject.getString("serial_number"));

            // Only the text "true" marks a sensor as virtual.
            if (sensorObject.has("virtual_sensor") && !sensorObject.isNull("virtual_sensor") &&
                    sensorObject.getString("virtual_sensor").equals("true"))
                sensor.setVirtual(true);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return sensor;
    }

    /**
     * Reads the fields common to every parameter reply and never returns null. An exception stops
     * reading and returns the fields filled so far; for example, a parameter_type that names no
     * enum constant leaves an id without a type.
     */
    private Parameter serializeParameterReceived(JSONObject jsonObject) {

        Parameter parameter = new Parameter();

        try {

            if (jsonObject.has("parameter_id") && !jsonObject.isNull("parameter_id"))
                parameter.setId(jsonObject.getInt("parameter_id"));

            if (jsonObject.has("parameter_desc") && !jsonObject.isNull("parameter_desc"))
                parameter.setName(jsonObject.getString("parameter_desc"));

            if (jsonObject.has("parameter_unit") && !jsonObject.isNull("parameter_unit"))
                parameter.setUnit(jsonObject.getString("parameter_unit"));

            // Unlike the sensor type, this text is not upper-cased, so it must match the constant
            // name exactly.
            if (jsonObject.has("parameter_type") && !jsonObject.isNull("parameter_type")) {

                ParameterType parameterType = ParameterType.valueOf(jsonObject.getString("parameter_type"));
                parameter.setParameterType(parameterType);

                if (parameterType.equals(ParameterType.binary)) {

                    // Gets status descriptions
                    ConfigsParameterAlarm configsParameterAlarm = new ConfigsParameterAlarm();

                    // Binary parameters get one config holding both status labels, and only when
                    // both are present; callers read those labels from config 0 to turn "0.00" and
                    // "1.00" into text.
                    if (jsonObject.has("status_0_label") && !jsonObject.isNull("status_0_label") &&
                            jsonObject.has("status_1_label") && !jsonObject.isNull("status_1_label")) {

                        ConfigParameterAlarm binaryConfig = new ConfigParameterAlarm();

                        binaryConfig.setStatusZero(jsonObject.getString("status_0_label"));
                        binaryConfig.setStatusOne(jsonObject.getString("status_1_label"));

                        configsParameterAlarm.getConfigs().add(binaryConfig);
                        parameter.setConfigsParameterAlarm(configsParameterAlarm);
                    }
                }
            }

            // favorite must read exactly "favorite"; anything else, or a missing key, sets false.
            if (jsonObject.has("favorite") && !jsonObject.isNull("favorite") &&
                    jsonObject.getString("favorite").equals("favorite"))
                parameter.setFavorite(true);
            else
                parameter.setFavorite(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return parameter;
    }

    /**
     * Copies a last-value object onto the parameter: the value or binary label, its color, the
     * date, the under-alarm flag with its icon, and the latest error event. Fields are set in that
     * order, and an exception stops at the failing step, keeping what was set before it.
     */
    private void getLastValue(Context context, Parameter lastParameterResponse, JSONObject parameterObject) {

        if (parameterObject != null) {

            try {

                // Value
                if (parameterObject.has("parameter_value") && !parameterObject.isNull("parameter_value") &&
                        !parameterObject.getString("parameter_value").equals("NA")) {

                    // Binary values prefer the server's binary_label_app. Otherwise "0.00" and
                    // "1.00" become the status labels from config 0, and any other text is kept.
                    if (lastParameterResponse.getParameterType().equals(ParameterType.binary)) {

                        if (parameterObject.has("binary_label_app") && !parameterObject.isNull("binary_label_app") &&
                                !parameterObject.getString("binary_label_app").equals("NA"))
                            lastParameterResponse.setLastValue(parameterObject.getString("binary_label_app"));

                        else if (parameterObject.getString("parameter_value").equals("0.00"))
                            lastParameterResponse.setLastValue(lastParameterResponse.getConfigsParameterAlarm().getConfigs().get(0).getStatusZero());

                        else if (parameterObject.getString("parameter_value").equals("1.00"))
                            lastParameterResponse.setLastValue(lastParameterResponse.getConfigsParameterAlarm().getConfigs().get(0).getStatusOne());

                        else
                            lastParameterResponse.setLastValue(parameterObject.getString("parameter_value"));

                        if (parameterObject.has("binary_color") && !parameterObject.isNull("binary_color") &&
                                !parameterObject.getString("binary_color").equals("NA"))
                            lastParameterResponse.setColorAlarmStatus(Color.parseColor(parameterObject.getString("binary_color")));

                    } else {

                        lastParameterResponse.setLastValue(parameterObject.getString("parameter_value"));

                        // A non-binary alarm color is applied only while the parameter is enabled,
                        // so a disabled parameter keeps its earlier color.
                        if (lastParameterResponse.isEnable() && parameterObject.has("color_alarm") &&
                                !parameterObject.isNull("color_alarm") && !parameterObject.getString("color_alarm").equals("NA"))
                            lastParameterResponse.setColorAlarmStatus(Color.parseColor(parameterObject.getString("color_alarm")));
                    }
                }

                // Date
                if (parameterObject.has("datetime") && !parameterObject.isNull("datetime") &&
                        !parameterObject.getString("datetime").equals("NA")) {

                    // Counters show a fixed resource text instead of a reading time, as elsewhere
                    // in this class.
                    if (lastParameterResponse.getParameterType() != ParameterType.counter)
                        lastParameterResponse.setLastDate(parameterObject.getString("datetime"));
                    else
                        lastParameterResponse.setLastDate(context.getString(R.string.counter_last_date));
                }

                // Alarm icon
                if (parameterObject.has("under_alarm") && !parameterObject.isNull("under_alarm") &&
                        parameterObject.getString("under_alarm").equals("yes")) {

                    // Only for binary parameters or parameters whose alarm color is not the primary color.
                    if (lastParameterResponse.getParameterType().equals(ParameterType.binary) ||
                            !lastParameterResponse.getColorAlarmStatus().equals(ContextCompat.getColor(context, R.color.colorPrimary))) {

                        // Set only when under_alarm is "yes" and the parameter is binary or its
                        // color differs from colorPrimary. The flag is never cleared here, so an
                        // earlier true stays.
                        lastParameterResponse.setUnderAlarm(true);

                        if (lastParameterResponse.isUnderAlarm() && parameterObject.has("icon_alarm") && !parameterObject.isNull("icon_alarm")) {

                            // The icon file name loses its extension, so "alarm_red.png" becomes
                            // "alarm_red".
                            String[] alarmIcon = parameterObject.getString("icon_alarm").split("\\.");
                            lastParameterResponse.setCurrentAlarmIcon(alarmIcon[0]);
                        }
                    }
                }

                // Events
                if (parameterObject.has("events") && !parameterObject.isNull("events")) {

                    JSONArray jsonArray = parameterObject.getJSONArray("events");
                    // Only the last event is checked. An empty array makes the index -1 and
                    // throws; the catch swallows it, and nothing is lost because events are the
                    // final step.
                    String lastEvent = jsonArray.getString(jsonArray.length() - 1);

                    if (!lastEvent.equals("NO_EVENTS")) {

                        // The entry is parsed from its text, so unless it is "NO_EVENTS" it must
                        // be a JSON object.
                        JSONObject jsonEvent = new JSONObject(lastEvent);

                        // Check if event is for the selected parameter.
                        if (jsonEvent.has("parameter_id") && !jsonEvent.isNull("parameter_id") &&
                                jsonEvent.getInt("parameter_id") == lastParameterResponse.getId() &&
                                jsonEvent.has("error_designation") && !jsonEvent.isNull("error_designation")) {

                            lastParameterResponse.setLastErrorEvent(context.getString
                                    (Utilities.manageErrorLabels(jsonEvent.getString("error_designation"))));
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String convertToDecimalFormat(String valueString) {

        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        double value = Double.parseDouble(valueString);

        return decimalFormat.format(value);
    }

    /**
     * Sorts in place by ascending id, so ids 7, 2, 5 become 2, 5, 7. Collections.sort is stable,
     * so equal ids keep their order. A null id throws, which is why callers drop parameters
     * without an id first.
     */
    private void sortParametersById(ArrayList<Parameter> parameters) {
        Collections.sort(parameters, (object1, object2) -> object1.getId().compareTo(object2.getId()));
    }
}

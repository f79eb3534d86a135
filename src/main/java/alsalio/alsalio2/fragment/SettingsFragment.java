/*
 * Runs a settings screen where the user picks a language, a region and time zone, a notification
 * ringtone, warning and critical tone switches and a lock option, then saves them to the server.
 * Each row opens a picker built by createOptionsDialog; a pick is held in a nullable edited field
 * and, when it differs from the stored UserSettings, is also copied into the static
 * userSettingsChanged with isDataChanged raised. Save skips the server when nothing differs;
 * otherwise it asks for the password if the user's audit is active and then calls saveDataChanged.
 * saveDataChanged sends only changed values and, on success, writes them into the User and
 * SharedPreferences and reopens DashboardActivity. onAttach must run before the view is built,
 * since the tone loaders and dialogs read the Activity it stores.
 */
package alsalio.alsalio2.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.account.AuditAuthentication;
import alsalio.alsalio2.adapter.PreferenceAdapter;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.user.UserSettings;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;
import alsalio.alsalio2.utils.Utilities;

/**
 * A null edited field means that setting is untouched; Save, saveDataChanged and the Close button
 * of the tone dialogs each compare these fields with the stored UserSettings, and none of them
 * reads isDataChanged.
 */
public class SettingsFragment extends Fragment {

    private ServerConnection serverConnection;

    /**
     * Static, so these outlive a single fragment instance and can be read from other classes; this
     * class raises isDataChanged whenever an edit differs from the stored value and lowers it only
     * after a successful save or a failed password check.
     */
    public static UserSettings userSettingsChanged = new UserSettings();
    public static boolean isDataChanged = false;
    /**
     * editedRingtone holds the text of the picked ringtone row, and originalRingtone the text
     * shown for the stored tone, so Save compares display texts rather than URIs.
     */
    private String editedLanguage, editedTimeZone, editedRingtone, originalRingtone;
    /**
     * Boolean objects rather than primitives so that null can stand for a switch the user never
     * touched.
     */
    private Boolean editedWarningTone, editedCriticalTone, editedLock;

    private User user;

    private ProgressBar progressBar;
    private LinearLayout layout_language, layout_zone, layout_timeZone, layout_ringtone, layout_notificationTones;
    private TextView txt_currentLanguage, txt_currentZone, txt_currentTimeZone, txt_currentRingtone;
    private ImageView img_notificationTones;

    /**
     * Maps each tone title to the string that is parsed into a Uri for playback; the keys fill the
     * ringtone list and the values are looked up by list position.
     */
    private Map<String, String> tones;
    private String optionSelected, currentOption;
    /**
     * Kept across openings of the tone dialog, so on/off toggles made before a Close are still
     * shown when it is reopened.
     */
    private String[] currentOptions = new String[2];
    /**
     * Region and city of an unsaved time zone edit, used to open the zone and time zone lists on
     * the edited pair; slot 0 stays null until a zone is picked.
     */
    private String[] tempTimeZone = new String [2];
    private List<String> optionsList;
    private PreferenceAdapter adapter;
    private Ringtone ringtone;
    /**
     * Alarm stream volume read when the ringtone dialog opens; zero means a preview raises it to
     * maximum and Close sets it back to zero.
     */
    private int currentAlarmVolume;

    /**
     * Set in onAttach, and used for the dialogs, the tone queries, toasts and the server call.
     */
    private Activity contextActivity;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        serverConnection = new ServerConnection();

        // Get user
        if (getArguments() != null) {
            // Every later settings read goes through this User, so the arguments are expected to
            // carry one serialized under the key "user".
            user = (User) getArguments().getSerializable("user");
        }
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        progressBar = rootView.findViewById(R.id.preference_progressbar);
        layout_language = rootView.findViewById(R.id.settings_language);
        txt_currentLanguage = rootView.findViewById(R.id.preference_language);
        layout_zone = rootView.findViewById(R.id.settings_zone);
        txt_currentZone = rootView.findViewById(R.id.preference_zone);
        layout_timeZone = rootView.findViewById(R.id.settings_time_zone);
        txt_currentTimeZone = rootView.findViewById(R.id.preference_time_zone);
        layout_ringtone = rootView.findViewById(R.id.settings_ringtone);
        txt_currentRingtone = rootView.findViewById(R.id.preference_ringtone);
        layout_notificationTones = rootView.findViewById(R.id.settings_notification_tone);
        img_notificationTones = rootView.findViewById(R.id.preference_notification_tone_status);
        CheckBox locked = rootView.findViewById(R.id.settings_locked);
        Button btn_save = rootView.findViewById(R.id.btn_save_preferences);

        // Original ringtone
        if (user.getUserSettings().getRingtone() != null) {
            // The stored ringtone is the default URI or a tone's title; the text shown to the user
            // is the tone's title, or the stored text itself when no tone opens or its title is empty.
            Uri defaultRingtoneURI = Uri.parse(user.getUserSettings().getRingtone());
            Ringtone defaultRingtone = RingtoneManager.getRingtone(getActivity(), defaultRingtoneURI);

            if (defaultRingtone == null || defaultRingtone.getTitle(getActivity()).isEmpty()) {
                originalRingtone = defaultRingtoneURI.toString();
            } else {
                originalRingtone = defaultRingtone.getTitle(getActivity());
            }
        }

        // Loaded up front so the ringtone dialog has a list at once; this reads contextActivity,
        // which onAttach has already set because a fragment is attached before its view is
        // created.
        tones = getDefaultNotificationTones();

        // Set current preferences data
        if (user.getUserSettings().getLanguage() != null) { txt_currentLanguage.setText(user.getUserSettings().getLanguage()); }
        if (user.getUserSettings().getTimeZone() != null) {
            // A stored value such as "Europe/Madrid" splits into ["Europe", "Madrid"]: the region
            // goes to the zone row and the full text to the time zone row.
            String[] timeZone = user.getUserSettings().getTimeZone().split("/");
            txt_currentZone.setText(timeZone[0]);
            txt_currentTimeZone.setText(user.getUserSettings().getTimeZone());
        }
        if (originalRingtone != null) { txt_currentRingtone.setText(originalRingtone); }
        if (getActivity() != null) {
            // The tones row shows a single on/off icon: on when either the critical or the warning
            // tone is enabled, with null counted as off.
            if ((user.getUserSettings().isCriticalToneEnable() != null && user.getUserSettings().isCriticalToneEnable())
                    || (user.getUserSettings().isWarningToneEnable() != null && user.getUserSettings().isWarningToneEnable())) {
                img_notificationTones.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_option_on));
            } else {
                img_notificationTones.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_option_off));
            }
        }
        // These calls come before the change listener is attached below, so setting the stored
        // state here is not recorded as an edit.
        if (user.getUserSettings().isLockActivated() != null && user.getUserSettings().isLockActivated()) { // Set lock value setting to the checkbox
            locked.setChecked(true);
        } else {
            locked.setChecked(false);
        }

        // Preferences layouts click listeners
        layout_language.setOnClickListener((View view) -> createOptionsDialog(layout_language.getId())); // Language
        // Each row passes its own view id, which createOptionsDialog compares against the row ids
        // to choose the title, the list and how a pick is handled.
        layout_zone.setOnClickListener((View view) -> createOptionsDialog(layout_zone.getId())); // Zone
        layout_timeZone.setOnClickListener((View view) -> createOptionsDialog(layout_timeZone.getId())); // Time Zone
        layout_ringtone.setOnClickListener((View view) -> { // Ringtone
            // Check permission
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The dialog opens here only when read access is already granted; otherwise the
                // request goes through the activity with DashboardActivity's request code.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        DashboardActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                createOptionsDialog(layout_ringtone.getId());
            }
        });
        layout_notificationTones.setOnClickListener((View view) -> { // Notification tones
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // From Android M the tone dialog needs notification policy access; without it the
                // system screen for granting that access is opened instead of the dialog. Earlier
                // versions open the dialog directly, and a null service opens nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (notificationManager.isNotificationPolicyAccessGranted()) { // Permission is granted
                        createOptionsDialog(layout_notificationTones.getId());
                    } else {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                    }
                } else {
                    createOptionsDialog(layout_notificationTones.getId());
                }
            }
        });

        // Listener 'PreventFromBlocking'
        locked.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The dashboard flag is updated at once, before Save, so it follows the checkbox even
            // if the change is never saved.
            editedLock = isChecked;
            DashboardActivity.isPreventFromBlocking = isChecked;

            // Only a value differing from the stored one is recorded; nothing recorded earlier is
            // undone when the box is toggled back.
            if (editedLock != user.getUserSettings().isLockActivated()) {
                isDataChanged = true;
                userSettingsChanged.setLockActivated(editedLock);
            }
        });

        // Save button listener
        btn_save.setOnClickListener((View v) -> {
            // Nothing to send when every edited field is null or equal to its stored value; the
            // ringtone is compared with originalRingtone because both hold display text.
            if ((editedLanguage == null || editedLanguage.equals(user.getUserSettings().getLanguage()))
                    && (editedTimeZone == null || editedTimeZone.equals(user.getUserSettings().getTimeZone()))
                    && (editedRingtone == null || editedRingtone.equals(originalRingtone))
                    && (editedWarningTone == null || editedWarningTone == user.getUserSettings().isWarningToneEnable())
                    && (editedCriticalTone == null || editedCriticalTone == user.getUserSettings().isCriticalToneEnable())
                    && (editedLock == null || editedLock == user.getUserSettings().isLockActivated())) {

                // No changes: go straight back to the dashboard with the same User.
                Intent intent = new Intent(getActivity(), DashboardActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);

            } else { // changed
                progressBar.setVisibility(View.VISIBLE);

                // Audit Authentication
                if (user.isAuditActive()) {
                    // With audit active, the save runs only after AuditAuthentication reports the
                    // password as confirmed.
                    AuditAuthentication.confirmPassword(getActivity(), password_check -> {
                        if (password_check) {
                            saveDataChanged();
                        } else { // Set default preferences data
                            // A failed check puts the stored values back on screen. Only the
                            // display is reset: editedLanguage, editedTimeZone, editedRingtone and
                            // the tone fields keep their values, while setChecked below fires the
                            // lock listener, which sets editedLock and the dashboard flag back
                            // when the box changes state.
                            txt_currentLanguage.setText(user.getUserSettings().getLanguage());
                            // Falls back to an empty region when no time zone is stored, so index
                            // 0 exists for the zone row.
                            String[] timeZone = user.getUserSettings().getTimeZone() != null ? user.getUserSettings().getTimeZone().split("/") : new String[]{""};
                            txt_currentZone.setText(timeZone[0]);
                            txt_currentTimeZone.setText(user.getUserSettings().getTimeZone());
                            txt_currentRingtone.setText(originalRingtone);
                            if ((user.getUserSettings().isCriticalToneEnable() != null && user.getUserSettings().isCriticalToneEnable())
                                    || (user.getUserSettings().isWarningToneEnable() != null && user.getUserSettings().isWarningToneEnable())) {
                                img_notificationTones.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_option_on));
                            } else {
                                img_notificationTones.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.ic_option_off));
                            }
                            if (user.getUserSettings().isLockActivated() != null && user.getUserSettings().isLockActivated()) { // Set lock value setting to the checkbox
                                locked.setChecked(true);
                            } else {
                                locked.setChecked(false);
                            }
                            isDataChanged = false;
                        }
                        // Hidden once the password dialog reports back, whether or not the save
                        // was started.
                        progressBar.setVisibility(View.GONE);
                    });
                } else { // Change without password confirmation
                    // The bar is hidden as soon as saveDataChanged returns; the success branch of
                    // its server callback also hides it.
                    saveDataChanged();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        return rootView;
    }

    /**
     * Opens a dialog on screen to choose the preferences data
     */
    public void createOptionsDialog(int layoutID) {

        // Needed only by the ringtone branch, which reads and may change the alarm stream volume.
        AudioManager audioManager = (AudioManager) contextActivity.getSystemService(Context.AUDIO_SERVICE);

        final Dialog dialog = new Dialog(contextActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar

        dialog.setContentView(R.layout.dialog_preference_options_list);
        TextView txt_title = dialog.findViewById(R.id.title_preferences_list);
        LinearLayout layout = dialog.findViewById(R.id.preferences_ringtone);
        ListView options_list = dialog.findViewById(R.id.preferences_list);
        Button close = dialog.findViewById(R.id.close_preference_dialog);

        // Only the tone and ringtone dialogs get a Close button; the single-choice dialogs close
        // themselves when an item is picked.
        if (layoutID == layout_notificationTones.getId() || layoutID == layout_ringtone.getId() || layoutID == 0) {
            close.setVisibility(View.VISIBLE); // Show close button
        }

        // Get user original region (none, as empty texts, when no time zone is stored)
        String[] timeZone = user.getUserSettings().getTimeZone() != null ? user.getUserSettings().getTimeZone().split("/") : new String[]{"", ""};

        // TimeZone has been changed, but wasn't saved yet
        if (tempTimeZone[0] != null && !tempTimeZone[0].equals(timeZone[0])) {
            // The edited pair replaces the stored one only when both region and city differ.
            // Example: with "Europe/Madrid" stored, picking zone Asia sets tempTimeZone to the
            // first Asia entry, so the lists open on that pair; a pick that only changes the city
            // keeps the stored pair.
            if (tempTimeZone[1] != null && !tempTimeZone[1].equals(timeZone[1])) {
                timeZone = tempTimeZone;
            }
        }

        if (layoutID == layout_language.getId()) {
            txt_title.setText(R.string.choose_language);
            // The highlighted language is the stored one, not an unsaved edit.
            optionsList = Arrays.asList(getResources().getStringArray(R.array.languages));
            currentOption = user.getUserSettings().getLanguage();
        } else if (layoutID == layout_zone.getId()) {
            txt_title.setText(R.string.zone);
            optionsList = Arrays.asList(getResources().getStringArray(R.array.zones));
            // The zone and time zone lists highlight the pair chosen above, edited or stored.
            currentOption =  timeZone[0];
        } else if (layoutID == layout_timeZone.getId()) {
            txt_title.setText(R.string.choose_time_zone);
            currentOption = timeZone[0] + "/" + timeZone[1];

            String[] zones = getResources().getStringArray(R.array.zones);
            int i = 0;
            // Without a zone (no time zone stored) the list is the "other" time zones.
            optionsList = defineTimeZoneOptions(0);

            // Positions in R.array.zones are counted from 1 and passed to defineTimeZoneOptions,
            // whose cases 1 to 11 pick the per-region arrays, so this array's order has to match
            // those cases. A region not found in it keeps the list set above.
            for (String z : zones) { // check zone
                int id = ++i;
                if (z.equals(timeZone[0])) {
                    optionsList = defineTimeZoneOptions(id);
                    break;
                }
            }
        } else if (layoutID == layout_notificationTones.getId()) {
            txt_title.setText(R.string.allow_notification_sound);
            // Two toggle rows; which ones are on reaches the adapter through currentOptions rather
            // than currentOption.
            optionsList = Arrays.asList(getString(R.string.warning), getString(R.string.critical));

            // Each slot of currentOptions holds the label when that tone is on and null when off;
            // index 0 is warning, index 1 is critical. The stored value (null counts as off) fills a
            // slot only while that tone is unedited; after an edit the slot keeps the edited state.
            if (editedWarningTone == null && user.getUserSettings().isWarningToneEnable() != null && user.getUserSettings().isWarningToneEnable()) { currentOptions[0] = getString(R.string.warning); }
            if (editedCriticalTone == null && user.getUserSettings().isCriticalToneEnable() != null && user.getUserSettings().isCriticalToneEnable()) { currentOptions[1] = getString(R.string.critical); }
        } else if (layoutID == layout_ringtone.getId() || layoutID == 0) { // Ringtone

            // The ringtone dialog shows an extra bar with buttons that switch the list between
            // system notification tones and music files.
            layout.setVisibility(View.VISIBLE);
            optionsList = new ArrayList<>();
            txt_title.setText(R.string.allow_notification_sound);
            // Highlights the stored tone's display text, so a row is marked only when that text
            // matches a title in the list.
            currentOption = originalRingtone;
            // Check sound/alarm volume before any preview of this dialog raises it
            currentAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            // List order is the HashMap's key order; the item click handler relies on values() of
            // the same unchanged map following that order.
            optionsList.addAll(tones.keySet());

            Button btn_default = dialog.findViewById(R.id.preferences_ringtone_default);
            Button btn_music = dialog.findViewById(R.id.preferences_ringtone_music);

            btn_default.setOnClickListener((View v) -> {
                // The old map is cleared before a fresh query replaces it; optionsList is emptied
                // and refilled rather than replaced, then the current adapter is asked to redraw.
                tones.clear();
                tones = getDefaultNotificationTones();
                optionsList.clear();
                optionsList.addAll(tones.keySet());
                options_list.invalidate();
                adapter.notifyDataSetChanged();
            });
            btn_music.setOnClickListener((View v) -> {
                // Check permission
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Music files need read access to external storage; without it the permission
                    // is requested and the list is left as it is.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            DashboardActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    tones.clear();
                    // Music titles map to file paths from the DATA column, replacing the system
                    // tones in both tones and the list.
                    tones = getMusicNotificationTones();
                    optionsList.clear();
                    optionsList.addAll(tones.keySet());
                    options_list.invalidate();
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if (layoutID == layout_notificationTones.getId()) { // For Notification
            // The tone dialog's adapter gets the two-slot array, so several rows can be marked at
            // once; the other dialogs mark a single current option.
            adapter = new PreferenceAdapter(contextActivity, currentOptions, optionsList);
        } else { // For others
            adapter = new PreferenceAdapter(contextActivity, currentOption, optionsList);
        }
        options_list.setAdapter(adapter);

        options_list.setOnItemClickListener((AdapterView<?> parent, View item, int position, long rowId) -> {

            // optionSelected is a field shared by every dialog, so it also keeps the last pick
            // made in any earlier dialog.
            optionSelected = parent.getItemAtPosition(position).toString();

            if (layoutID == layout_language.getId()) { // Set language

                // Compared with the stored language, so picking the stored one after another edit
                // leaves that earlier edit in place.
                if (!optionSelected.equals(user.getUserSettings().getLanguage())) { // Option has been changed
                    isDataChanged = true;
                    editedLanguage = optionSelected;
                    txt_currentLanguage.setText(editedLanguage);
                    userSettingsChanged.setLanguage(editedLanguage);
                }
            } else if (layoutID == layout_zone.getId()) { // Set zone

                // Falls back to an empty region when none is stored, so any real zone counts as a
                // change.
                String[] defaultTimeZone = user.getUserSettings().getTimeZone() != null ? user.getUserSettings().getTimeZone().split("/") : new String[]{""};

                // A new region also sets the time zone to that region's first entry, shown on the
                // time zone row and recorded as the edited value.
                if (!optionSelected.equals(defaultTimeZone[0])) {
                    isDataChanged = true;
                    txt_currentZone.setText(optionSelected);
                    String[] zones = getResources().getStringArray(R.array.zones);
                    int i = 0;

                    // Same 1-based lookup as when the time zone list is built.
                    for (String z : zones) { // check zone
                        int id = ++i;
                        if (z.equals(optionSelected)) {
                            List<String> list = defineTimeZoneOptions(id);
                            txt_currentTimeZone.setText(list.get(0));
                            editedTimeZone = list.get(0); // 1st timezone that belongs to this zone
                            userSettingsChanged.setTimeZone(editedTimeZone);
                            // Keeps region and city of the new value so the next zone or time zone
                            // dialog opens on this pair.
                            tempTimeZone = editedTimeZone.split("/"); // Reset temp timezone with the new edited one
                            break;
                        }
                    }
                }
            } else if (layoutID == layout_timeZone.getId()) { // Set time zone

                // The whole option text, such as "Europe/Paris", is compared with and stored as
                // the time zone.
                if (!optionSelected.equals(user.getUserSettings().getTimeZone())) {
                    isDataChanged = true;
                    editedTimeZone = optionSelected;
                    txt_currentTimeZone.setText(editedTimeZone);
                    userSettingsChanged.setTimeZone(editedTimeZone);
                    // Only the city part of the option is kept; its region is the zone the list
                    // was opened on.
                    tempTimeZone[1] = optionSelected.split("/")[1]; // Changes temp zone
                }
            } else if (layoutID == layout_notificationTones.getId()) { // Notification sound

                // Each tap flips one tone: the slot's label marks it on, null marks it off, and
                // the edited Boolean follows. Example: with warning stored on, the first tap
                // clears slot 0 and sets editedWarningTone to false.
                if (optionSelected.equals(getString(R.string.warning))) { // Warning is selected
                    if (currentOptions[0] != null) { // Check if its already enable
                        currentOptions[0] = null;
                        editedWarningTone = false;
                    } else {
                        currentOptions[0] = getString(R.string.warning);
                        editedWarningTone = true;
                    }
                } else if (optionSelected.equals(getString(R.string.critical))) { // Critical is selected
                    if (currentOptions[1] != null) // Check if its already enable
                    {
                        currentOptions[1] = null;
                        editedCriticalTone = false;
                    } else {
                        currentOptions[1] = getString(R.string.critical);
                        editedCriticalTone = true;
                    }
                }

                // Reset adapter with new options selected
                adapter.notifyDataSetChanged();
            } else if (layoutID == layout_ringtone.getId() || layoutID == 0) { // Play ringtone
                // Values of the same HashMap iterate in the same order as its keys, which built
                // optionsList, so the clicked position finds the string stored for that title.
                List<String> uriList = new ArrayList<>(tones.values());
                String uri = uriList.get(position);

                // A muted alarm stream (as the dialog opened) is raised to its maximum so the
                // preview is heard; Close restores it only in this case.
                if (currentAlarmVolume == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
                }

                // Play selected ringtone
                Uri ringtoneTest = Uri.parse(uri);
                if (ringtone != null) {
                    // Stops the previous preview so only one tone plays at a time.
                    ringtone.stop();
                }
                ringtone = RingtoneManager.getRingtone(contextActivity, ringtoneTest);
                // Plays with alarm usage, matching the alarm stream whose volume was checked when
                // the dialog opened.
                ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
                ringtone.play();
                currentOption = optionSelected;
                // A new adapter marks the clicked row as current; the default and music buttons
                // then refresh this adapter, since they read the field.
                adapter = new PreferenceAdapter(contextActivity, currentOption, optionsList);
                editedRingtone = optionSelected;
                options_list.setAdapter(adapter);
            }

            // Language, zone and time zone dialogs close on the first pick; the tone and ringtone
            // dialogs stay open until Close.
            if (layoutID != layout_notificationTones.getId() && layoutID != layout_ringtone.getId() && layoutID != 0) {
                options_list.invalidate();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        // The only way out of the tone and ringtone dialogs, as they cannot be cancelled; it is
        // also where their edits are recorded.
        close.setOnClickListener((View view) -> {  // Close or Save

            // Ringtone
            if ((layoutID == layout_ringtone.getId() || layoutID == 0) && optionSelected != null) {
                // Display ringtone selected
                txt_currentRingtone.setText(editedRingtone);
                // Reset volume
                if (currentAlarmVolume == 0) {
                    // Only a stream that was muted when the dialog opened is set back to zero;
                    // otherwise the volume was never changed.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentAlarmVolume, 0);
                }
                // Stop ringtone
                if (ringtone != null && ringtone.isPlaying()) {
                    ringtone.stop();
                }
                // Save option selected
                if (editedRingtone != null && !editedRingtone.equals(user.getUserSettings().getRingtone())) {
                    // Here the edit is compared with the raw stored ringtone value, while Save
                    // compares it with originalRingtone.
                    this.isDataChanged = true;
                    userSettingsChanged.setRingtone(editedRingtone);
                }
            } else if (layoutID == layout_notificationTones.getId()) { // Notification sound
                // The row icon is on while either slot is marked.
                if (currentOptions[0] != null || currentOptions[1] != null) {
                    img_notificationTones.setImageDrawable(ContextCompat.getDrawable(contextActivity, R.mipmap.ic_option_on));
                } else {
                    img_notificationTones.setImageDrawable(ContextCompat.getDrawable(contextActivity, R.mipmap.ic_option_off));
                }

                // Each tone is recorded only when its edit differs from the stored value.
                if (editedWarningTone != null && editedWarningTone != user.getUserSettings().isWarningToneEnable()) {
                    this.isDataChanged = true;
                    userSettingsChanged.setWarningToneEnable(editedWarningTone);
                }
                if (editedCriticalTone != null && editedCriticalTone != user.getUserSettings().isCriticalToneEnable()) {
                    this.isDataChanged = true;
                    userSettingsChanged.setCriticalToneEnable(editedCriticalTone);
                }
            }

            dialog.dismiss();
        });

        // With no cancel path, leaving these dialogs goes through Close, which stops any preview
        // and restores a muted alarm volume.
        if (layoutID == layout_notificationTones.getId() || layoutID == layout_ringtone.getId() || layoutID == 0) {
            dialog.setCanceledOnTouchOutside(false); // can't dismiss by touching outside the dialog layout
            dialog.setCancelable(false); // nor with the back key
        }
        dialog.show();

        Window window = dialog.getWindow();
        // Stretches the dialog to the screen width, with its height fitting the content.
        if (window != null)
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Return a list of TimeZone selected
     *
     * @param id region
     * @return list of time zones for each region
     */
    private List<String> defineTimeZoneOptions(int id) {
        List<String> list;

        // Cases 1 to 11 follow the 1-based positions in R.array.zones; 0 or any other id falls
        // back to the "other" list, the same array as case 10.
        switch (id) {
            case 1:
                list = Arrays.asList(getResources().getStringArray(R.array.africa_time_zones));
                break;
            case 2:
                list = Arrays.asList(getResources().getStringArray(R.array.america_time_zones));
                break;
            case 3:
                list = Arrays.asList(getResources().getStringArray(R.array.antarctica_time_zones));
                break;
            case 4:
                list = Arrays.asList(getResources().getStringArray(R.array.arctic_time_zones));
                break;
            case 5:
                list = Arrays.asList(getResources().getStringArray(R.array.asia_time_zones));
                break;
            case 6:
                list = Arrays.asList(getResources().getStringArray(R.array.atlantic_time_zones));
                break;
            case 7:
                list = Arrays.asList(getResources().getStringArray(R.array.australia_time_zones));
                break;
            case 8:
                list = Arrays.asList(getResources().getStringArray(R.array.europe_time_zones));
                break;
            case 9:
                list = Arrays.asList(getResources().getStringArray(R.array.indian_time_zones));
                break;
            case 10:
                list = Arrays.asList(getResources().getStringArray(R.array.other_time_zones));
                break;
            case 11:
                list = Arrays.asList(getResources().getStringArray(R.array.pacific_time_zones));
                break;
            default:
                list = Arrays.asList(getResources().getStringArray(R.array.other_time_zones));
                break;
        }
        return list;
    }

    /**
     * Sends only real changes: string edits equal to the stored value are cleared to null, and
     * Boolean edits become "Y" or "N" only when they differ; a null argument marks a setting as
     * unchanged here.
     */
    private void saveDataChanged() {

        // Double-check on settings changed
        if (editedLanguage != null && editedLanguage.equals(user.getUserSettings().getLanguage())) {
            editedLanguage = null;
        }
        if (editedTimeZone != null && editedTimeZone.equals(user.getUserSettings().getTimeZone())) {
            editedTimeZone = null;
        }
        if (editedRingtone != null && editedRingtone.equals(originalRingtone)) {
            editedRingtone = null;
        }
        // Y or N format for the server
        String srv_warningTone = null;
        String srv_criticalTone = null;
        String srv_lockActivated = null;

        // Unlike the strings above, the Boolean edit fields are not cleared, so the success branch
        // below still writes them locally even when they match the stored value.
        if (editedWarningTone != null && editedWarningTone != user.getUserSettings().isWarningToneEnable()) {
            // Example: editedWarningTone true against a stored false gives "Y"; a value equal to
            // the stored one leaves null.
            srv_warningTone = editedWarningTone ? "Y" : "N";
        }
        if (editedCriticalTone != null && editedCriticalTone != user.getUserSettings().isCriticalToneEnable()) {
            srv_criticalTone = editedCriticalTone ? "Y" : "N";
        }
        if (editedLock != null && editedLock != user.getUserSettings().isLockActivated()) {
            srv_lockActivated = editedLock ? "Y" : "N";
        }

        // The callback receives a result code; everything after the request, including reopening
        // the dashboard, happens inside it.
        serverConnection.updateSettings(contextActivity, user, editedLanguage, editedTimeZone, editedRingtone,
                srv_warningTone, srv_criticalTone, srv_lockActivated,
                result -> {

                    // Null or any code other than REQUEST_RESULT_OK goes to the error branch,
                    // which passes that code to ErrorMessage.
                    if (result != null && result == DashboardActivity.REQUEST_RESULT_OK) { // Settings updated successfully

                        // Save preferences data
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();

                        // Check if changes has been made
                        if (editedLanguage != null) {
                            // The language goes to Utilities.updateLanguage instead of being
                            // written to the preferences here.
                            Utilities.updateLanguage(getActivity(), editedLanguage, user);
                        }
                        if (editedTimeZone != null) {
                            user.getUserSettings().setTimeZone(editedTimeZone);
                            // Each changed value updates the in-memory User and one preference
                            // key; commit writes synchronously, once per changed value.
                            preferenceEditor.putString("TimeZone", editedTimeZone);
                            preferenceEditor.commit();
                        }
                        if (editedRingtone != null) {
                            user.getUserSettings().setRingtone(editedRingtone);
                            preferenceEditor.putString("Ringtone", editedRingtone);
                            preferenceEditor.commit();
                        }
                        if (editedWarningTone != null) {
                            user.getUserSettings().setWarningToneEnable(editedWarningTone);
                            preferenceEditor.putBoolean("WarningNotificationTone", editedWarningTone);
                            preferenceEditor.commit();
                        }
                        if (editedCriticalTone != null) {
                            user.getUserSettings().setCriticalToneEnable(editedCriticalTone);
                            preferenceEditor.putBoolean("CriticalNotificationTone", editedCriticalTone);
                            preferenceEditor.commit();
                        }
                        if (editedLock != null) {
                            user.getUserSettings().setLockActivated(editedLock);
                            preferenceEditor.putBoolean("PreventBlocking", editedLock);
                            preferenceEditor.commit();
                        }
                        // Pending changes are saved, so the flag drops; userSettingsChanged keeps
                        // its entries.
                        isDataChanged = false;

                        Toast.makeText(contextActivity, getString(R.string.settings_updated), Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        // Reopens the dashboard with the updated User, as the no-change path of
                        // Save does.
                        Intent intent = new Intent(contextActivity, DashboardActivity.class);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    } else { // Error during saving process
                        ErrorMessage.showErrorMessage(contextActivity, result, getString(R.string.error_update_settings));
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Returns all notification tones from ringtone manager
     *
     * @return list of tones
     */
    private Map<String, String> getDefaultNotificationTones() {

        // Lists notification tones known to RingtoneManager, keyed by title; a later tone with the
        // same title overwrites an earlier one.
        RingtoneManager ringtoneManager = new RingtoneManager(contextActivity);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor cursor = ringtoneManager.getCursor();
        Map<String, String> tones = new HashMap<>();

        while (cursor.moveToNext()) {

            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            String uri_folder = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
            // The row id is appended to the URI column's value; for example a base F and _ID 27
            // give F/27.
            int uri_idx = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

            tones.put(title, uri_folder + "/" + uri_idx);
        }
        return tones;
    }

    /**
     * Returns all audios notification from user's phone
     *
     * @return list of sounds
     */
    private Map<String, String> getMusicNotificationTones() {
        // Lists audio files from external storage, keyed by title with the file path as value; an
        // empty map comes back when there is no Activity or the query gives no cursor, and
        // duplicate titles keep the last file.
        Map<String, String> musicsList = new HashMap<>();

        if (contextActivity != null) {

            ContentResolver contentResolver = contextActivity.getContentResolver();
            Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Null projection, selection and sort order: every column of every external audio row
            // is read.
            Cursor songCursor = contentResolver.query(songUri, null, null, null, null);

            if (songCursor != null) {
                while (songCursor.moveToNext()) {
                    String title = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String data = songCursor.getString(songCursor.getColumnIndex((MediaStore.Audio.Media.DATA)));

                    musicsList.put(title, data);
                }
                songCursor.close();
            }
        }
        return musicsList;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Kept only when the host is an Activity; the dialog and tone code reads this field.
        if (context instanceof Activity) {
            this.contextActivity = (Activity) context;
        }
    }
}

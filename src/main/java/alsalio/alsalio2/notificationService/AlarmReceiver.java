/*
 * Plays a notification tone as an alarm when a broadcast arrives, using settings read from the
 * default shared preferences. It plays only when both the critical and warning tone preferences
 * are true and the ringer mode is silent or vibrate. The stored ringtone title is matched first
 * against the system notification tones, then against the external audio library if read-storage
 * permission is held, and falls back to the default notification tone.
 */
package alsalio.alsalio2.notificationService;

import android.Manifest;
import android.content.BroadcastReceiver;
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
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Resolved sound location as a string; it stays null until a lookup match or the default
     * fallback sets it.
     */
    private String uriChosen;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean criticalToneEnabled = preferences.getBoolean("CriticalNotificationTone", false),
                warningToneEnabled = preferences.getBoolean("WarningNotificationTone", false);
        String selectedRingtone = preferences.getString("Ringtone", null);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(criticalToneEnabled && warningToneEnabled) {
            if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                RingtoneManager ringtoneManager = new RingtoneManager(context);
                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                if (selectedRingtone != null && !selectedRingtone.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())) {
                    Cursor cursor = ringtoneManager.getCursor();
                    // Positions before the first row so the first moveToNext lands on row 0.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                        String ringtoneURI = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                        int notificationID = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        if (notificationTitle.equals(selectedRingtone)) {
                            // Builds the playable URI from the row's base URI plus its id, so a
                            // base URI with id 42 becomes that base followed by "/42".
                            uriChosen = ringtoneURI + "/" + notificationID;
                            break;
                        }
                    }
                    cursor.close();
                    // The external library is searched only when no system tone matched and
                    // READ_EXTERNAL_STORAGE is granted; otherwise the default tone is used.
                    if (uriChosen == null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        ContentResolver contentResolver = context.getContentResolver();
                        Cursor externalCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        // The query may return null, in which case no external match is made.
                        if(externalCursor != null) {
                            externalCursor.moveToPosition(-1);
                            while (externalCursor.moveToNext()) {
                                String notificationTitle = externalCursor.getString(externalCursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
                                String filePath = externalCursor.getString(externalCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                                if (notificationTitle.equals(selectedRingtone)) {
                                    uriChosen = filePath;
                                    break;
                                }
                            }
                            externalCursor.close();
                        }
                    }
                }
                if(uriChosen == null){
                    uriChosen = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                }
                Ringtone r = RingtoneManager.getRingtone(context, Uri.parse(uriChosen));
                // Alarm usage makes the tone play as an alarm sound rather than as a notification.
                r.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
                r.play();
            }
        }
    }
}

/*
 * Reads and writes the app's alarm and notification settings in the default SharedPreferences
 * file. Most keys come from string resources; a few fixed literal keys hold timestamps and flags.
 * setupPreferences runs on the first launch: it writes a default for each setting, then stores a
 * "launched" marker so that later calls skip it. Each getter supplies its own fallback for a
 * missing key, and the timestamp getters turn a missing value into the epoch. Setters use apply,
 * so writes reach disk asynchronously, while reads in the same process see them at once.
 */
package com.si.pillbox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.si.pillbox.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Preferences {
    private static final String TAG = Preferences.class.getSimpleName();

    public static void setupPreferences(Context context) {
        Logger.debug(TAG, "Setup preferences started.");

        // The marker is written after all the defaults, so if the process dies partway through,
        // the marker is absent and the defaults are written again on the next start.
        if (isFirstLaunch(context)) {
            Logger.debug(TAG, "First launch detected... Creating default values for all preferences.");

            SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
            Uri alarmUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
            // getActualDefaultRingtoneUri returns null when no default alarm sound is set, so the
            // system's default-alarm alias is stored instead.
            if (alarmUri == null) {
                alarmUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            }

            // The volume default is the alarm stream's maximum on this device, not a fixed number.
            int maxVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_ALARM);

            setVolume(context, maxVolume);
            setRepeatingPeriod(context, 10);
            setAutoOff(context, 1);
            setSilent(context, true);
            setPriority(context, context.getString(R.string.pref_priority_high_key));
            setVolumeButtons(context, context.getString(R.string.postpone));
            setAutoRepeating(context, 3);
            setMelody(context, alarmUri.toString());
            setAlarmType(context, context.getString(R.string.pref_alarm_type_swipe_key));
            setDefaultNotifications(context);
            setLastAdvDate(context, new Date());

            // commit writes synchronously, unlike the apply calls above, so the marker is on disk
            // before this method returns.
            spref.edit().putBoolean("launched", true).commit();
        }
    }

    public static void setVolume(Context context, int volume) {
        getPreferences(context).edit().putInt(context.getString(R.string.pref_key_volume), volume).apply();
    }

    public static void setPriority(Context context, String priorityKey) {
        getPreferences(context).edit().putString(context.getString(R.string.pref_key_priority), priorityKey).apply();
    }

    public static void setSilent(Context context, boolean silent) {
        getPreferences(context).edit().putBoolean(context.getString(R.string.pref_key_silent), silent).apply();
    }

    public static void setVolumeButtons(Context context, String action) {
        getPreferences(context).edit().putString(context.getString(R.string.pref_key_volume_buttons), action).apply();
    }

    public static void setMelody(Context context, String melodySource) {
        getPreferences(context).edit().putString(context.getString(R.string.pref_key_melody), melodySource).apply();
    }

    public static int getVolume(Context context) {
        // Until setupPreferences or a setter has stored a value, each getter returns its built-in
        // fallback; here the fallback volume is 5.
        return getPreferences(context).getInt(context.getString(R.string.pref_key_volume), 5);
    }

    public static String getAlarmType(Context context) {
        return getPreferences(context).getString(context.getString(R.string.pref_key_alarm_type), context.getString(R.string.pref_alarm_type_swipe_key));
    }

    public static void setAlarmType(Context context, String alarmType) {
        getPreferences(context).edit().putString(context.getString(R.string.pref_key_alarm_type), alarmType).apply();
    }

    public static String getPriority(Context context) {
        return getPreferences(context).getString(context.getString(R.string.pref_key_priority), context.getString(R.string.pref_priority_high_key));
    }

    public static boolean isSilent(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_key_silent), true);
    }

    public static String getVolumeButtons(Context context) {
        return getPreferences(context).getString(context.getString(R.string.pref_key_volume_buttons), context.getString(R.string.postpone));
    }

    public static void setAutoOff(Context context, int autoOffPeriod) {
        getPreferences(context).edit().putInt(context.getString(R.string.pref_key_auto_off), autoOffPeriod).apply();
    }

    public static int getRepeatingPeriod(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.pref_key_repeating_period), 10);
    }

    public static void setRepeatingPeriod(Context context, int repeatingPeriod) {
        getPreferences(context).edit().putInt(context.getString(R.string.pref_key_repeating_period), repeatingPeriod).apply();
    }

    public static int getAutoOff(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.pref_key_auto_off), 10);
    }

    public static int getAutoRepeating(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.pref_key_auto_repeating), 3);
    }

    public static void setAutoRepeating(Context context, int autoRepeating) {
        getPreferences(context).edit().putInt(context.getString(R.string.pref_key_auto_repeating), autoRepeating).apply();
    }

    public static void setLastReminderNotification(Context context, Date date) {
        getPreferences(context).edit().putLong("last_reminder_notification", date.getTime()).apply();
    }

    public static void setLastDrugNotification(Context context, Date date) {
        getPreferences(context).edit().putLong("last_drug_notification", date.getTime()).apply();
    }

    public static Date getLastReminderNotification(Context context) {
        // A missing key yields new Date(0), the 1970 epoch, so any comparison treats the last
        // notification as long past.
        long value = getPreferences(context).getLong("last_reminder_notification", 0);
        return new Date(value);
    }

    public static Date getLastDrugNotification(Context context) {
        long value = getPreferences(context).getLong("last_drug_notification", 0);
        return new Date(value);
    }

    public static void setLastRebuild(Context context, Date date) {
        // The stored value is ten milliseconds past the given time, so 1000 becomes 1010, and
        // getLastRebuild returns that shifted value.
        getPreferences(context).edit().putLong("last_rebuild", date.getTime() + 10L).apply();
    }

    public static Date getLastRebuild(Context context) {
        long value = getPreferences(context).getLong("last_rebuild", 0);
        return new Date(value);
    }

    public static Date getLastAdvDate(Context context) {
        long val = getPreferences(context).getLong("last_adv_date", 0);
        return new Date(val);
    }

    public static void setLastAdvDate(Context context, Date date) {
        getPreferences(context).edit().putLong("last_adv_date", date.getTime()).apply();
    }

    public static void setDefaultNotifications(Context context) {
        // Both notification kinds start out enabled.
        Set<String> selections = new HashSet<>();
        selections.add(context.getString(R.string.pref_notification_reminder_key));
        selections.add(context.getString(R.string.pref_notification_drug_key));

        getPreferences(context).edit().putStringSet(context.getString(R.string.pref_key_notifications), selections).apply();
    }

    public static boolean isNotificationEnabled(Context context, int id) {
        Set<String> selections = getPreferences(context).getStringSet(context.getString(R.string.pref_key_notifications), null);
        // With no stored set, every id counts as enabled, including unknown ones. Once a set
        // exists, only ids 1 (reminder) and 2 (drug) can return true, and any other id returns
        // false.
        if (selections == null) {
            return true;
        }
        boolean enabled = false;
        switch (id) {
            case 1:
                enabled = selections.contains(context.getString(R.string.pref_notification_reminder_key));
                break;
            case 2:
                enabled = selections.contains(context.getString(R.string.pref_notification_drug_key));
                break;
            default:
                break;
        }

        return enabled;
    }

    public static void setOldPrem(Context context, boolean isOldPrem) {
        // Goes through the application context but reaches the same default preferences file as
        // getPreferences.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean("old_prem", isOldPrem).apply();
    }

    public static boolean isOldPrem(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean("old_prem", false);
    }


    private static boolean isFirstLaunch(Context context) {
        // Only the key's presence matters; its stored value is never read.
        return !PreferenceManager.getDefaultSharedPreferences(context).contains("launched");
    }

    private static SharedPreferences getPreferences(Context context) {
        // Each call looks up the default preferences for the context's package, so resource keys
        // and literal keys all share this one file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}

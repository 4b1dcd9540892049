/*
 * Reacts to a change of the collection interval by rescheduling the repeating broadcast to
 * LicenceServiceReceiver, using the newly chosen value in seconds.
 */
package uk.org.galrivio.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import java.util.Calendar;

import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.xmds.XmdsSettings;

class CollectIntervalListener implements Preference.OnPreferenceChangeListener {
    private final SettingsFragment settingsFragment;

    CollectIntervalListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Check if new value is different
        if (Integer.parseInt(newValue.toString()) * 1000 != XmdsSettings.getCollectIntervalMs()) {

            Intent intent = new Intent(settingsFragment.getActivity(), LicenceServiceReceiver.class); 
            // Request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent to one made
            // earlier for this receiver with the same code, so AlarmManager replaces that alarm
            // rather than adding a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(settingsFragment.getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); 
            AlarmManager am = (AlarmManager)settingsFragment.getActivity().getSystemService(Context.ALARM_SERVICE);

            // The new value is in seconds and is scaled to milliseconds, so 60 repeats every 60000
            // ms, starting now.
            am.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), Integer.parseInt(newValue.toString()) * 1000, pendingIntent); 
        }

        // Returning true lets the preference save the new value whether or not the alarm was
        // rescheduled.
        return true;
    }
}

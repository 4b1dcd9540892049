/*
 * Clears the licensed flag when the email address preference changes to an address that differs
 * case-insensitively from the current one, then accepts the change by returning true.
 */
package uk.org.galrivio.player;

import android.preference.Preference;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsSettings;

class EmailChangeListener implements Preference.OnPreferenceChangeListener {
    private final SettingsFragment settingsFragment;

    EmailChangeListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Check if new value is different
        if (!newValue.toString().equalsIgnoreCase(XmdsSettings.getEmailAddress())) {
            AppSettings.setLicensed(settingsFragment.getActivity(), false);
        }

        return true;
    }
}

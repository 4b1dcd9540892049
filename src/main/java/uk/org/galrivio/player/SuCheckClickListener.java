package uk.org.galrivio.player;

import android.preference.Preference;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.event.SuCheckEvent;

/**
 * Starts the su check. The SuCheckEvent is handled by SettingsFragment.onEventAsync.
 */
class SuCheckClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsFragment settingsFragment;

    SuCheckClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new SuCheckEvent());

        // We handled this
        return true;
    }
}

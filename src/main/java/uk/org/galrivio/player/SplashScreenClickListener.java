package uk.org.galrivio.player;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens an image picker. The picked image comes back to SettingsFragment.onActivityResult under
 * request code 1.
 */
class SplashScreenClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsFragment settingsFragment;

    SplashScreenClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        settingsFragment.startActivityForResult(intent, 1);

        // We handled this
        return true;
    }
}

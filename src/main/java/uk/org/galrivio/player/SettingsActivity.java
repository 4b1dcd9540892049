/*
 * Hosts SettingsFragment and applies changed preferences to XmdsSettings. It listens to the
 * default shared preferences from onCreate until onDestroy: a change to externalStorageLocation
 * reloads settings at once, while any other key only sets settingsChanged, which onStop uses to
 * reload once. onStart clears the flag, and onResume and onPause keep Xibo's active flag in step
 * with this screen.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.XmdsSettings;

public class SettingsActivity extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private boolean settingsChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Registered here and removed in onDestroy, so changes are seen for the whole life of the
		// activity.
		sharedPref.registerOnSharedPreferenceChangeListener(this);

		// The fragment replaces the whole content area, so no layout file is needed.
		getFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();

		Xibo.setActive(true);
	}

	@Override
	protected void onStart() {
		// A fresh start begins with no pending changes.
		this.settingsChanged = false;
		super.onStart();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Always apply the external storage location immediately.
		if (key.equals("externalStorageLocation")) {

            // Storage location is applied right away, not deferred to onStop like other keys.
            XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);

		} else {
			// Trigger these settings on stop.
			this.settingsChanged = true;
		}
	}

	@Override
	protected void onStop() {
		// Apply the shared preference values on activity stop.
		if (this.settingsChanged) {

            // Several changes made in one visit cause a single reload here; the flag is then
            // cleared.
            XmdsSettings.load(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
            settingsChanged = false;
        }
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back in the foreground, e.g. after a brief visit elsewhere.
		Xibo.setActive(true);
	}

	@Override
	protected void onPause() {
		// Cleared while paused so Xibo.isActive reports false while this screen is away.
		Xibo.setActive(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs the registration in onCreate so the listener no longer receives changes once the
		// activity is destroyed.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
}

/*
 * Builds the player settings screen and runs the background work its preferences trigger. onCreate
 * loads one of two preference XMLs by XMDS version, 4 and up or lower, then removes each
 * preference whose enabled flag resource is false and attaches listeners to some kept ones. The
 * fragment is registered on the default EventBus from onCreate to onDestroy, so events such as the
 * SuCheckEvent posted by SuCheckClickListener reach the onEvent methods, which run on background
 * or main threads as their names select. onActivityResult takes a picked splash image, copies it
 * into the file store, records it in the manifest and stores its name in shared preferences.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import de.greenrobot.event.EventBus;
import uk.org.galrivio.event.ClearStatsAndLogsEvent;
import uk.org.galrivio.event.FolderMoveEvent;
import uk.org.galrivio.event.SuCheckEvent;
import uk.org.galrivio.event.SuCheckResultEvent;
import uk.org.galrivio.database.LogClearer;
import uk.org.galrivio.database.LogWriter;
import uk.org.galrivio.database.StatClearer;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.TaskExecutor;
import uk.org.galrivio.xmds.XmdsSettings;

public class SettingsFragment extends PreferenceFragment {

    /**
     * Used as the tag of the log entry written when saving a splash file fails.
     */
    private final String fragmentTag = "SettingsFragment";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this registration none of the onEvent methods below would be called; onDestroy
        // undoes it.
        EventBus.getDefault().register(this);

        Resources res = getResources();
        
        // The returned version selects the preference layout: 4 or higher loads preferences_v4,
        // anything lower loads the older preferences XML, whose license and CMS categories are
        // pruned in this branch.
        int version = AppSettings.getXmdsVersion(getActivity().getApplicationContext(), true);

        // For example version 3 takes the else branch and later also the version == 3 debug
        // removals, while version 5 loads preferences_v4 and skips both.
        if (version >= 4) {
            addPreferencesFromResource(XmlResourceIds.preferences_v4);
        } else {
            // Load the preferences from an XML resource
            addPreferencesFromResource(XmlResourceIds.preferences);

            // Each check below removes a preference from its category when its enabled flag
            // resource is false, and may attach a listener to it otherwise; keys must match those
            // in the loaded XML.
            PreferenceCategory pref_cat_license = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_lic");

            if (! res.getBoolean(PreferenceIds.prefs_email_address_enabled)) {
                pref_cat_license.removePreference(getPreferenceScreen().findPreference("emailAddress"));
            }
            else {
                EditTextPreference emailPref = (EditTextPreference)getPreferenceManager().findPreference("emailAddress"); 
                // EmailChangeListener clears the licensed flag when the address changes.
                emailPref.setOnPreferenceChangeListener(new EmailChangeListener(this)); 
            }

            if (! res.getBoolean(PreferenceIds.prefs_password_enabled)) {
                pref_cat_license.removePreference(getPreferenceScreen().findPreference("settingsPassword"));
            }

            PreferenceCategory pref_cat_cms = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_cms");
            
            if (! res.getBoolean(PreferenceIds.prefs_display_name_enabled)) {
                pref_cat_cms.removePreference(getPreferenceScreen().findPreference("displayName"));
            }
            else {
                EditTextPreference edit_displayName = (EditTextPreference)getPreferenceScreen().findPreference("displayName");
                // A blank or unset display name is set to Build.MODEL each time the screen is
                // built, so the field shows the device model until the user enters a name.
                if (Strings.isNullOrEmpty(edit_displayName.getText())) {
                    edit_displayName.setText(Build.MODEL);
                }
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_collection_interval_enabled)) {
                pref_cat_cms.removePreference(getPreferenceScreen().findPreference("collectInterval"));
            }
            else {
                ListPreference listPref = (ListPreference)getPreferenceManager().findPreference("collectInterval"); 
                // CollectIntervalListener reschedules the licence alarm when the chosen interval
                // differs from the current one.
                listPref.setOnPreferenceChangeListener(new CollectIntervalListener(this)); 
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_cms_address_enabled)) {
                pref_cat_cms.removePreference(getPreferenceScreen().findPreference("serverAddress"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_cms_key_enabled)) {
                pref_cat_cms.removePreference(getPreferenceScreen().findPreference("serverKey"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_cms_hardware_key_enabled)) {
                pref_cat_cms.removePreference(getPreferenceScreen().findPreference("hardwareKey"));
            }

            if (! res.getBoolean(PreferenceIds.prefs_stats_enabled_enabled)) {
                pref_cat_cms.removePreference(getPreferenceScreen().findPreference("statsEnabled"));
            }
        }
        
        // This storage category is looked up for every version, unlike the license and CMS
        // categories above.
        PreferenceCategory pref_cat_store = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_store");
        
        if (! res.getBoolean(PreferenceIds.prefs_external_storage_location_enabled)) {
            pref_cat_store.removePreference(getPreferenceScreen().findPreference("externalStorageLocation"));
        }
        else {
            // The location list is rebuilt first, so the choices reflect current mounts and free
            // space; labels come from getEntries and the stored paths from getEntryValues, in
            // matching order.
            StorageOptions.refreshLocations(getActivity().getApplicationContext());

            ListPreference externalStoragePref = (ListPreference)getPreferenceScreen().findPreference("externalStorageLocation");            
            externalStoragePref.setEntries(StorageOptions.getEntries());
            externalStoragePref.setEntryValues(StorageOptions.getEntryValues());
        }
        
        if (! res.getBoolean(PreferenceIds.prefs_replace_splash_enabled)) {
            pref_cat_store.removePreference(getPreferenceScreen().findPreference("splashScreenReplacement"));
        }
        else {
            Preference splashPref = getPreferenceManager().findPreference("splashScreenReplacement");
            splashPref.setOnPreferenceClickListener(new SplashScreenClickListener(this)); 
        }
        
        if (version >= 4) {
            // In the version 4 layout the hardware key item sits in the storage category, whereas
            // the older layout removes it from the CMS category above.
            if (! res.getBoolean(PreferenceIds.prefs_cms_hardware_key_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("hardwareKey"));
            }
        }
        else {
            // These items are pruned only for versions below 4, the case that loaded the older
            // XML.
            if (! res.getBoolean(PreferenceIds.prefs_orientation_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("orientation"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_start_on_boot_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("startOnBoot"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_action_bar_mode_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("actionBarMode"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_action_bar_duration_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("actionBarDisplayDuration"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_prefs_screen_dimensions_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("screenDimensions"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_expire_modified_layouts_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("expireModifiedLayouts"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_update_start_time_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("updateStartWindow"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_update_end_time_enabled)) {
                pref_cat_store.removePreference(getPreferenceScreen().findPreference("updateEndWindow"));
            }
        }
        
        // The debug category is handled for every version.
        PreferenceCategory pref_cat_debug = (PreferenceCategory)getPreferenceScreen().findPreference("pref_cat_debug");

        if (! res.getBoolean(PreferenceIds.prefs_check_su_enabled)) {
            pref_cat_debug.removePreference(getPreferenceScreen().findPreference("checkSu"));
        }
        else {
            // Clicking posts a SuCheckEvent, answered by onEventAsync and shown by
            // onEventMainThread.
            Preference suCheck = findPreference("checkSu");
            
            suCheck.setOnPreferenceClickListener(new SuCheckClickListener(this));
        }
        
        if (! res.getBoolean(PreferenceIds.prefs_install_with_adb_enabled)) {
            pref_cat_debug.removePreference(getPreferenceScreen().findPreference("installWithAdb"));
        }
        
        if (version == 3) {
            // Only exactly version 3 prunes these debug items; versions below 3 keep whatever the
            // older XML defines, and version 4 and up keep the v4 layout as loaded.
            if (! res.getBoolean(PreferenceIds.prefs_auto_restart_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("autoRestart"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_start_on_boot_delay_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("startOnBootDelay"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_debug_blacklist_video_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("blacklistVideo"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_store_html_on_internal_storage_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("storeHtmlOnInternal"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_max_log_age_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("maxLogAge"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_screenshot_intent_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("screenShotIntent"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_webview_plugin_state_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("webViewPluginState"));
            }
            
            if (! res.getBoolean(PreferenceIds.prefs_hardware_accelerate_webview_state_enabled)) {
                pref_cat_debug.removePreference(getPreferenceScreen().findPreference("hardwareAccelerateWebViewMode"));
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops further event deliveries to this fragment,
        // including a su result that arrives after the screen closes.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on a background thread. The checks may block, so the result is posted as a
     * SuCheckResultEvent and shown by onEventMainThread.
     */
    public void onEventAsync(SuCheckEvent check) {
        Resources res = getResources();
        // A build flagged to run with the system uid reports sh as available without probing su at
        // all.
        if (res.getBoolean(PreferenceIds.is_system_uid)) {  
            EventBus.getDefault().post(new SuCheckResultEvent(getString(StringResourceIds.pref_sh_available)));
        }
        else {
            // Otherwise libsuperuser's Shell.SU.available decides between the available and
            // not-available messages; either way exactly one result event is posted.
            if (eu.chainfire.libsuperuser.Shell.SU.available()) {
                EventBus.getDefault().post(new SuCheckResultEvent(getString(StringResourceIds.pref_su_available)));
            }
            else {
                EventBus.getDefault().post(new SuCheckResultEvent(getString(StringResourceIds.pref_su_not_available)));
            }
        }
    }

    /**
     * Runs on the UI thread, where preference summaries may be changed, and shows the message
     * chosen in onEventAsync under the checkSu item; if that item was removed, findPreference
     * gives null and the catch skips the update.
     */
    public void onEventMainThread(SuCheckResultEvent result) {
        try {
            Preference suCheck = findPreference("checkSu");
            suCheck.setSummary(result.text);
        }
        catch (NullPointerException e) {
            // The preference is not present
        }
    }

    /**
     * A ClearStatsAndLogsEvent triggers stat and log clean-up, queued on TaskExecutor off the main
     * thread.
     */
    public void onEventBackgroundThread(ClearStatsAndLogsEvent clear) {
        // Store maintenance
        TaskExecutor.submit(new StatClearer(this.getActivity().getApplicationContext()));
        // Both clearers receive the application context and are queued one after the other, one
        // for stats and one for logs.
        TaskExecutor.submit(new LogClearer(this.getActivity().getApplicationContext()));
    }
    
    @SuppressWarnings("ConstantConditions")
    public void onEventBackgroundThread(final FolderMoveEvent folderMoveEvent) {
        // Source and destination are path strings from the event; each file keeps its name in the
        // destination folder.
        File source = new File(folderMoveEvent.getSource());
        
        // Names starting with a dot are filtered out, so hidden files stay in the source folder.
        File[] list = source.listFiles(new HiddenFileFilter(SettingsFragment.this));
        // A source folder that is missing or can't be read has nothing to move
        if (list == null)
            list = new File[0];
        
        // Move
        int moved = 0;
        
        // A file counts as moved only when the copy succeeds and the source delete returns true.
        for (File file : list) {
            File targetFile = new File(folderMoveEvent.getDestination(), file.getName());
            
            boolean isSuccess = false;

            // If the copy throws, the delete is skipped and the source stays; if the copy works
            // but the delete fails, the file ends up in both folders and still counts as a
            // failure.
            try {
                // Copy to new location
                Files.copy(file, targetFile);
                
                // Delete the file
                isSuccess = file.delete();
            } catch (IOException ignored) { }
            
            // Count the files that could not be moved
            if (!isSuccess)
                moved++;
        }
        
        // The message gives the number of files tried, then the failures: 5 files with 1 failure
        // logs "Library move moved 5,1 failures.".
        TaskExecutor.submitLog(new LogWriter(getActivity().getApplicationContext(), LogWriter.TYPE_AUDIT, "setStorageLocation", "Library move moved " + list.length + "," + moved + " failures."));
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 is handled, the result of choosing a splash image; other results are
        // ignored.
        if (requestCode == 1) {
            try {
                // A cancelled or failed pick stores an empty splashScreenReplacement, leaving no
                // replacement set; commit writes it before returning.
                if (resultCode != Activity.RESULT_OK) {
                    // No file returned
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("splashScreenReplacement", "");
                    editor.commit();
                }
                else {
                    // A null data intent or URI throws NullPointerException here, caught by the
                    // outer handler so the result is dropped.
                    Uri returnedUri = data.getData();
                    // The raw URI path is the fallback when the MediaStore lookup returns null.
                    String filePath = returnedUri.getPath();

                    // Try to get the path from a conversion
                    String convertedPath = getPathFromUri(returnedUri);
                    if (convertedPath != null)
                        filePath = convertedPath;
                    
                    // Copy the file the user selected to the splash file
                    try {
                        Context context = getActivity().getApplicationContext();
                        FileManager fileStore = FileManager.getInstance(context);
                        
                        // Only the file name is kept: the image is copied into the FileManager
                        // store under that name, overwriting any file already there with it.
                        File sourceFile = new File(filePath);
                        String fileName = sourceFile.getName();
                        
                        File targetFile = FileManager.getFile(context, fileName);
                        
                        Files.copy(sourceFile, targetFile);
                        
                        // Remove the existing image, once the new one is in place under another name
                        if (! XmdsSettings.getSplashScreenReplacement().equals("") && ! XmdsSettings.getSplashScreenReplacement().equals(fileName)) {
                            // The previous image is deleted and its manifest entry removed only
                            // when a different name was set before, e.g. old logo.png with new
                            // splash.jpg; choosing a file with the current name just overwrites
                            // it.
                            File target = FileManager.getFile(context, XmdsSettings.getSplashScreenReplacement());
                            target.delete();
                            
                            // Remove from the manifest
                            fileStore.removeEntry(target.getName());
                        }
                        
                        // The manifest gets the new name with its MD5 and is saved before the
                        // preference changes, so a failure here leaves the preference unchanged.
                        fileStore.putPath(fileName, RequiredFile.md5Of(targetFile));
                        fileStore.save(context);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("splashScreenReplacement", fileName);
                        editor.commit();
                    } catch (Exception e) {
                        // Any failure while copying or updating the manifest is logged and the
                        // preference keeps its previous value.
                        TaskExecutor.submitLog(new LogWriter(getActivity().getApplicationContext(), fragmentTag, "Unable to save splash screen file"));
                    }
                }
            } catch (NullPointerException ignored) {
                
            }
            catch (IllegalArgumentException ignored) {
                
            } catch (Exception ignored) {
                
            }
        }
    }

    /**
     * Returns the MediaStore DATA column for the URI. Returns null when the resolver gives no
     * cursor or an empty one.
     */
    public String getPathFromUri(Uri contentUri) {
        String filePath = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().getContentResolver().query(contentUri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // DATA column; finally still closes the cursor and onActivityResult catches the
                // exception.
                int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read.
                if (cursor.moveToFirst())
                    filePath = cursor.getString(column);
            } finally {
                cursor.close();
            }
        }
        return filePath;
    }
}

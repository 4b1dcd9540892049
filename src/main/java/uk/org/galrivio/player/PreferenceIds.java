/*
 * Named int constants for settings. Most prefs_ settings come as an _enabled and _focusable pair,
 * and some add a _default. Entries are sorted by name, and values rise down the list. Each field
 * is a static final int set from a literal, so it is a compile-time constant. Code that reads it
 * gets the value copied in when it compiles and must be rebuilt if a value changes. No two entries
 * share a value, so any of them can be a case label in the same switch.
 */
package uk.org.galrivio.player;

/**
 * Final, so it cannot be subclassed; callers read its fields statically as PreferenceIds.name.
 */
public final class PreferenceIds {
    /**
     * The two is_ entries and the six menu_button_ entries stand alone, without the _enabled and
     * _focusable pairing used by the prefs_ entries below.
     */
    public static final int is_system_uid = 2131296256;
    public static final int is_white_label = 2131296257;
    public static final int menu_button_about_visible = 2131296258;
    public static final int menu_button_hide_visible = 2131296259;
    public static final int menu_button_licence_visible = 2131296260;
    public static final int menu_button_settings_visible = 2131296261;
    public static final int menu_button_status_visible = 2131296262;
    public static final int menu_button_system_visible = 2131296263;
    public static final int prefs_action_bar_duration_enabled = 2131296264;
    public static final int prefs_action_bar_duration_focusable = 2131296265;
    public static final int prefs_action_bar_intent_enabled = 2131296266;
    public static final int prefs_action_bar_intent_focusable = 2131296267;
    public static final int prefs_action_bar_mode_enabled = 2131296268;
    public static final int prefs_action_bar_mode_focusable = 2131296269;
    /**
     * A three-part group: _default sorts ahead of _enabled and _focusable, so it comes first and
     * takes the lowest value of the three.
     */
    public static final int prefs_auto_restart_default = 2131296270;
    public static final int prefs_auto_restart_enabled = 2131296271;
    public static final int prefs_auto_restart_focusable = 2131296272;
    public static final int prefs_check_su_enabled = 2131296273;
    public static final int prefs_check_su_focusable = 2131296274;
    public static final int prefs_cms_address_enabled = 2131296275;
    public static final int prefs_cms_address_focusable = 2131296276;
    public static final int prefs_cms_hardware_key_enabled = 2131296277;
    public static final int prefs_cms_hardware_key_focusable = 2131296278;
    public static final int prefs_cms_key_enabled = 2131296279;
    public static final int prefs_cms_key_focusable = 2131296280;
    public static final int prefs_collection_interval_enabled = 2131296281;
    public static final int prefs_collection_interval_focusable = 2131296282;
    public static final int prefs_debug_blacklist_video_default = 2131296283;
    public static final int prefs_debug_blacklist_video_enabled = 2131296284;
    public static final int prefs_debug_blacklist_video_focusable = 2131296285;
    public static final int prefs_display_name_enabled = 2131296286;
    public static final int prefs_display_name_focusable = 2131296287;
    public static final int prefs_email_address_enabled = 2131296288;
    public static final int prefs_email_address_focusable = 2131296289;
    public static final int prefs_expire_modified_layouts_default = 2131296290;
    public static final int prefs_expire_modified_layouts_enabled = 2131296291;
    public static final int prefs_expire_modified_layouts_focusable = 2131296292;
    /**
     * Values step by four here, from 2131296292 to 2131296296. Everywhere else in this class,
     * neighbouring entries differ by exactly one.
     */
    public static final int prefs_external_storage_location_enabled = 2131296296;
    public static final int prefs_external_storage_location_focusable = 2131296297;
    public static final int prefs_hardware_accelerate_webview_state_enabled = 2131296298;
    public static final int prefs_hardware_accelerate_webview_state_focusable = 2131296299;
    public static final int prefs_install_with_adb_default = 2131296300;
    public static final int prefs_install_with_adb_enabled = 2131296301;
    public static final int prefs_install_with_adb_focusable = 2131296302;
    public static final int prefs_max_log_age_enabled = 2131296303;
    public static final int prefs_max_log_age_focusable = 2131296304;
    public static final int prefs_orientation_enabled = 2131296305;
    public static final int prefs_orientation_focusable = 2131296306;
    public static final int prefs_password_enabled = 2131296307;
    public static final int prefs_password_focusable = 2131296308;
    public static final int prefs_prefs_screen_dimensions_enabled = 2131296309;
    public static final int prefs_prefs_screen_dimensions_focusable = 2131296310;
    public static final int prefs_replace_splash_enabled = 2131296311;
    public static final int prefs_replace_splash_focusable = 2131296312;
    public static final int prefs_screenshot_intent_enabled = 2131296313;
    public static final int prefs_screenshot_intent_focusable = 2131296314;
    public static final int prefs_start_on_boot_default = 2131296315;
    /**
     * start_on_boot_delay sorts between start_on_boot_default and start_on_boot_enabled, so the
     * three start_on_boot constants are not adjacent.
     */
    public static final int prefs_start_on_boot_delay_enabled = 2131296316;
    public static final int prefs_start_on_boot_delay_focusable = 2131296317;
    public static final int prefs_start_on_boot_enabled = 2131296318;
    public static final int prefs_start_on_boot_focusable = 2131296319;
    public static final int prefs_stats_enabled_default = 2131296320;
    public static final int prefs_stats_enabled_enabled = 2131296321;
    public static final int prefs_stats_enabled_focusable = 2131296322;
    public static final int prefs_store_html_on_internal_storage_default = 2131296323;
    public static final int prefs_store_html_on_internal_storage_enabled = 2131296324;
    public static final int prefs_store_html_on_internal_storage_focusable = 2131296325;
    public static final int prefs_update_end_time_enabled = 2131296326;
    public static final int prefs_update_end_time_focusable = 2131296327;
    public static final int prefs_update_start_time_enabled = 2131296328;
    public static final int prefs_update_start_time_focusable = 2131296329;
    public static final int prefs_use_surfaceview_default = 2131296330;
    public static final int prefs_use_surfaceview_enabled = 2131296331;
    public static final int prefs_use_surfaceview_focusable = 2131296332;
    public static final int prefs_web_cache_enabled_default = 2131296333;
    public static final int prefs_web_cache_enabled_enabled = 2131296334;
    public static final int prefs_web_cache_enabled_focusable = 2131296335;
    public static final int prefs_webview_plugin_state_enabled = 2131296336;
    /**
     * Last entry. Values in this class span 2131296256 to 2131296337, a range that does not
     * overlap the values in LayoutIds, MenuIds or ViewIds.
     */
    public static final int prefs_webview_plugin_state_focusable = 2131296337;
}

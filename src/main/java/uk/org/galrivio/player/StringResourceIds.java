/*
 * Holds a flat table of named int constants, one per string identifier, with no methods and no
 * state beyond them. Callers read the fields directly. Each field is static, final and set from a
 * literal, so the compiler copies its value into every class that uses it. Changing a number here
 * therefore has no effect on already compiled callers until they are rebuilt. The fields do not
 * depend on one another and need no set-up or call order.
 */
package uk.org.galrivio.player;

/**
 * Final, so it cannot be subclassed. Every field is a constant expression, so each can also be
 * used as a case label in a switch; two fields with equal values in one switch would be a compile
 * error.
 */
public final class StringResourceIds {
    /**
     * Declaration order does not follow numeric order. This field is 2131165188, while about_text
     * on the next line jumps to 2131165366, so code must not assume that neighbouring names have
     * neighbouring values.
     */
    public static final int about_dialog_heading = 2131165188;
    public static final int about_text = 2131165366;
    public static final int app_name = 2131165367;
    /**
     * These five cms_status fields take the consecutive values 2131165189 through 2131165193,
     * continuing on directly from about_dialog_heading.
     */
    public static final int cms_status_config_not_initialised = 2131165189;
    public static final int cms_status_connection_not_available = 2131165190;
    public static final int cms_status_not_licenced = 2131165191;
    public static final int cms_status_schedule_error = 2131165192;
    public static final int cms_status_schedule_utd = 2131165193;
    public static final int connectWizard = 2131165194;
    public static final int connectWizardCondensed = 2131165195;
    public static final int connectWizardShowPassword = 2131165196;
    public static final int count_failed_xmds_connection = 2131165197;
    public static final int infoscreen_dialog_heading = 2131165198;
    public static final int infoscreen_dialog_licence_error = 2131165199;
    public static final int infoscreen_dialog_register_error = 2131165200;
    public static final int install_service = 2131165201;
    public static final int install_service_file_not_ready = 2131165202;
    public static final int install_service_new_update_ready = 2131165203;
    public static final int install_service_started = 2131165204;
    public static final int install_service_status = 2131165205;
    public static final int install_service_up_to_date = 2131165206;
    public static final int install_service_update_window = 2131165207;
    public static final int install_service_version_information = 2131165208;
    /**
     * The four joda_time_android fields hold the lowest values in the table, 2131165184 to
     * 2131165187, even though they sit partway down the list.
     */
    public static final int joda_time_android_date_time = 2131165184;
    public static final int joda_time_android_preposition_for_date = 2131165185;
    public static final int joda_time_android_preposition_for_time = 2131165186;
    public static final int joda_time_android_relative_time = 2131165187;
    public static final int lic_service_name = 2131165368;
    public static final int licence_dialog_check_message = 2131165209;
    /**
     * The three currentstate fields jump to 2131165369 through 2131165371, away from the
     * surrounding licence_dialog values near 2131165209.
     */
    public static final int licence_dialog_currentstate_licenced = 2131165369;
    public static final int licence_dialog_currentstate_not_licenced = 2131165370;
    public static final int licence_dialog_currentstate_trial = 2131165371;
    /**
     * licence_dialog_failed_post_trial (2131165213) and licence_dialog_failed_trial (2131165214)
     * are declared before the explaination, email and heading fields, whose values of 2131165210
     * to 2131165212 are lower. This is another place where list order and value order differ.
     */
    public static final int licence_dialog_failed_post_trial = 2131165213;
    public static final int licence_dialog_failed_trial = 2131165214;
    public static final int licence_dialog_explaination_text_content = 2131165210;
    public static final int licence_dialog_email_in_cms = 2131165212;
    public static final int licence_dialog_heading = 2131165211;
    public static final int licence_dialog_success = 2131165215;
    public static final int menu_button_about = 2131165216;
    public static final int menu_button_hide = 2131165217;
    public static final int menu_button_licence = 2131165218;
    public static final int menu_button_licence_small = 2131165219;
    public static final int menu_button_status = 2131165220;
    public static final int menu_button_system = 2131165372;
    public static final int password_hint = 2131165221;
    public static final int password_text = 2131165222;
    public static final int pref_sh_available = 2131165223;
    public static final int pref_su_available = 2131165224;
    public static final int pref_su_not_available = 2131165225;
    /**
     * Within the prefs fields, each _default variant sits in a high block starting at 2131165373,
     * while the base and _desc variants stay in the lower run. For example,
     * prefs_action_bar_duration is 2131165226, its _desc is 2131165227 and its _default is
     * 2131165373.
     */
    public static final int prefs_action_bar_duration = 2131165226;
    public static final int prefs_action_bar_duration_default = 2131165373;
    public static final int prefs_action_bar_duration_desc = 2131165227;
    /**
     * prefs_action_bar_intent is the exception to that split: its base, _default and _desc fields
     * all sit in the high block, at 2131165374 to 2131165376.
     */
    public static final int prefs_action_bar_intent = 2131165374;
    public static final int prefs_action_bar_intent_default = 2131165375;
    public static final int prefs_action_bar_intent_desc = 2131165376;
    public static final int prefs_action_bar_mode = 2131165228;
    public static final int prefs_action_bar_mode_default = 2131165377;
    public static final int prefs_action_bar_mode_desc = 2131165229;
    /**
     * From prefs_auto_restart through prefs_cms_key_desc_extended, the values run from 2131165230
     * to 2131165246 with no gaps. The only fields left out are the _default partners, which sit in
     * the high block.
     */
    public static final int prefs_auto_restart = 2131165230;
    public static final int prefs_auto_restart_desc = 2131165231;
    public static final int prefs_cancel = 2131165232;
    public static final int prefs_cat_cms = 2131165233;
    public static final int prefs_cat_debugging = 2131165234;
    public static final int prefs_cat_licence = 2131165235;
    public static final int prefs_cat_local_settings = 2131165236;
    public static final int prefs_check_su = 2131165237;
    public static final int prefs_check_su_desc = 2131165238;
    public static final int prefs_cms_address = 2131165239;
    public static final int prefs_cms_address_default = 2131165378;
    public static final int prefs_cms_address_desc = 2131165240;
    public static final int prefs_cms_desc_extended = 2131165241;
    public static final int prefs_cms_hardware_key = 2131165242;
    public static final int prefs_cms_hardware_key_default = 2131165379;
    public static final int prefs_cms_hardware_key_desc = 2131165243;
    public static final int prefs_cms_key = 2131165244;
    public static final int prefs_cms_key_default = 2131165380;
    public static final int prefs_cms_key_desc = 2131165245;
    public static final int prefs_cms_key_desc_extended = 2131165246;
    public static final int prefs_collection_interval = 2131165247;
    public static final int prefs_collection_interval_default = 2131165381;
    public static final int prefs_collection_interval_desc = 2131165248;
    public static final int prefs_debug_blacklist_video = 2131165249;
    public static final int prefs_debug_blacklist_video_desc = 2131165250;
    public static final int prefs_debug_store_html_on_internal = 2131165251;
    public static final int prefs_debug_store_html_on_internal_desc = 2131165252;
    public static final int prefs_display_name = 2131165253;
    public static final int prefs_display_name_default = 2131165382;
    public static final int prefs_display_name_desc = 2131165254;
    public static final int prefs_email_address = 2131165255;
    public static final int prefs_email_address_default = 2131165383;
    public static final int prefs_email_desc = 2131165256;
    public static final int prefs_expire_modified_layouts = 2131165257;
    public static final int prefs_expire_modified_layouts_desc = 2131165258;
    public static final int prefs_external_storage_location = 2131165259;
    public static final int prefs_external_storage_location_default = 2131165384;
    public static final int prefs_external_storage_location_desc = 2131165260;
    /**
     * prefs_hardware_accelerate_mode has only this one field, at 2131165385 in the high block. The
     * prefs_values_hardware_accelerate_mode fields further down sit in the lower run at 2131165292
     * to 2131165294.
     */
    public static final int prefs_hardware_accelerate_mode = 2131165385;
    public static final int prefs_hardware_accelerate_webview = 2131165261;
    public static final int prefs_hardware_accelerate_webview_desc = 2131165262;
    public static final int prefs_install_with_adb = 2131165263;
    public static final int prefs_install_with_adb_desc = 2131165264;
    public static final int prefs_local_screen_dimensions = 2131165265;
    public static final int prefs_local_screen_dimensions_desc = 2131165266;
    public static final int prefs_max_log_age = 2131165267;
    public static final int prefs_max_log_age_default = 2131165386;
    public static final int prefs_max_log_age_desc = 2131165268;
    public static final int prefs_orientation = 2131165269;
    public static final int prefs_orientation_default = 2131165387;
    public static final int prefs_orientation_desc = 2131165270;
    public static final int prefs_password = 2131165271;
    public static final int prefs_password_default = 2131165388;
    public static final int prefs_password_desc = 2131165272;
    public static final int prefs_replace_splash = 2131165273;
    public static final int prefs_replace_splash_desc = 2131165274;
    public static final int prefs_screen_dimensions_default = 2131165389;
    public static final int prefs_screenshot_intent = 2131165275;
    public static final int prefs_screenshot_intent_default = 2131165390;
    public static final int prefs_screenshot_intent_desc = 2131165276;
    public static final int prefs_set = 2131165277;
    public static final int prefs_start_on_boot = 2131165278;
    public static final int prefs_start_on_boot_delay = 2131165279;
    public static final int prefs_start_on_boot_delay_default = 2131165391;
    public static final int prefs_start_on_boot_delay_desc = 2131165280;
    public static final int prefs_start_on_boot_desc = 2131165281;
    public static final int prefs_stats_enabled = 2131165282;
    public static final int prefs_stats_enabled_desc = 2131165283;
    public static final int prefs_update_end_time = 2131165284;
    public static final int prefs_update_end_time_desc = 2131165285;
    public static final int prefs_update_start_time = 2131165286;
    public static final int prefs_update_start_time_desc = 2131165287;
    public static final int prefs_use_surfaceview = 2131165288;
    public static final int prefs_use_surfaceview_desc = 2131165289;
    public static final int prefs_values_action_bar_hide = 2131165290;
    public static final int prefs_values_action_bar_timed = 2131165291;
    public static final int prefs_values_hardware_accelerate_mode_off = 2131165292;
    public static final int prefs_values_hardware_accelerate_mode_on = 2131165293;
    public static final int prefs_values_hardware_accelerate_mode_transparent = 2131165294;
    /**
     * The interval values follow name order, not duration. For example, 10_minutes is 2131165295,
     * 1_minute is 2131165298 and 5_minutes is 2131165301, so these ids cannot be compared to rank
     * the intervals they name.
     */
    public static final int prefs_values_interval_10_minutes = 2131165295;
    public static final int prefs_values_interval_12_hours = 2131165296;
    public static final int prefs_values_interval_1_hour = 2131165297;
    public static final int prefs_values_interval_1_minute = 2131165298;
    public static final int prefs_values_interval_30_minutes = 2131165299;
    public static final int prefs_values_interval_4_hours = 2131165300;
    public static final int prefs_values_interval_5_minutes = 2131165301;
    public static final int prefs_values_orientation_landscape = 2131165302;
    public static final int prefs_values_orientation_portrait = 2131165303;
    public static final int prefs_values_orientation_reverse_landscape = 2131165304;
    public static final int prefs_values_orientation_reverse_portrait = 2131165305;
    public static final int prefs_values_plugin_state_off = 2131165306;
    public static final int prefs_values_plugin_state_on = 2131165307;
    public static final int prefs_values_plugin_state_on_demand = 2131165308;
    public static final int prefs_web_cache_enabled = 2131165309;
    public static final int prefs_web_cache_enabled_desc = 2131165310;
    public static final int prefs_webview_plugin_state = 2131165311;
    public static final int prefs_webview_plugin_state_default = 2131165392;
    public static final int prefs_webview_plugin_state_desc = 2131165312;
    public static final int service_name = 2131165393;
    public static final int settingsButton = 2131165313;
    public static final int status_all_layouts = 2131165314;
    public static final int status_blacklist = 2131165315;
    public static final int status_cms_not_active = 2131165316;
    public static final int status_cms_status = 2131165317;
    public static final int status_code_version = 2131165318;
    public static final int status_content_management_system = 2131165319;
    public static final int status_current_layout = 2131165320;
    /**
     * status_date, status_logs_backlog, status_next_schedule_update and status_stats_backlog form
     * their own run at 2131165362 to 2131165365. That run sits just below about_text at
     * 2131165366.
     */
    public static final int status_date = 2131165362;
    public static final int status_display_name = 2131165321;
    public static final int status_download_window = 2131165322;
    public static final int status_error = 2131165323;
    public static final int status_general_information = 2131165324;
    /**
     * status_heartbeat (2131165394) and status_skipped (2131165395) are the two largest values in
     * the table. They sit above service_name at 2131165393, even though they are declared among
     * the much lower status fields.
     */
    public static final int status_heartbeat = 2131165394;
    public static final int status_invalid_layouts = 2131165325;
    public static final int status_licenced = 2131165326;
    public static final int status_log_messages = 2131165327;
    public static final int status_logs_backlog = 2131165363;
    public static final int status_memory_allocation = 2131165328;
    public static final int status_memory_image_cache = 2131165329;
    public static final int status_memory_limit = 2131165330;
    public static final int status_missing_global_dependencies = 2131165331;
    public static final int status_network_pending = 2131165332;
    public static final int status_next_schedule_update = 2131165364;
    public static final int status_register = 2131165333;
    public static final int status_register_config_checked_at = 2131165334;
    public static final int status_register_config_init = 2131165335;
    public static final int status_register_error = 2131165336;
    public static final int status_register_general_error = 2131165337;
    public static final int status_registered = 2131165338;
    public static final int status_required_files = 2131165339;
    public static final int status_required_files_pending = 2131165340;
    public static final int status_schedule = 2131165341;
    public static final int status_schedule_status = 2131165342;
    public static final int status_scheduled_layouts = 2131165343;
    public static final int status_screen_shot_request_interval = 2131165344;
    public static final int status_screen_size = 2131165345;
    public static final int status_skipped = 2131165395;
    public static final int status_stats_backlog = 2131165365;
    public static final int status_storage_not_available = 2131165346;
    public static final int status_storage_selected = 2131165347;
    public static final int status_trial_days_remaining = 2131165348;
    public static final int status_use_surface_view = 2131165349;
    public static final int status_valid_layouts = 2131165350;
    public static final int status_version = 2131165351;
    public static final int title_activity_cms_connect = 2131165352;
    public static final int wizard_action_connect = 2131165353;
    public static final int wizard_action_connect_short = 2131165354;
    public static final int wizard_action_licence = 2131165355;
    public static final int wizard_action_licence_main_heading = 2131165356;
    public static final int wizard_action_licence_short = 2131165357;
    public static final int wizard_action_main_heading = 2131165358;
    public static final int wizard_action_skip = 2131165359;
    public static final int wizard_error_field_required = 2131165360;
    /**
     * The title and wizard fields close the lower run, ending here at 2131165361, one below
     * status_date.
     */
    public static final int wizard_error_incorrect_url = 2131165361;
}

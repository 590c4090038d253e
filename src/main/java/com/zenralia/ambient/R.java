package com.zenralia.ambient;

/**
 * Resource ids of the SDK, as nested tables of the one resource table.
 */
public final class R {
    /**
     * Resource ids for strings. Each value is the key used to look up text in the packaged resource
     * table. Editing one by hand makes its name fetch a different string, or fail with a not-found
     * error.
     */
    public static final class string {
        /**
         * The fields are in name order, not value order. A new id cannot be inferred from the fields
         * around it.
         */
        public static final int abc_action_bar_home_description = 2131361872;
        public static final int abc_action_bar_home_description_format = 2131361876;
        public static final int abc_action_bar_home_subtitle_description_format = 2131361877;
        public static final int abc_action_bar_up_description = 2131361873;
        public static final int abc_action_menu_overflow_description = 2131361874;
        public static final int abc_action_mode_done = 2131361871;
        public static final int abc_activity_chooser_view_see_all = 2131361885;
        public static final int abc_activitychooserview_choose_application = 2131361884;
        public static final int abc_capital_off = 2131361890;
        public static final int abc_capital_on = 2131361889;
        public static final int abc_search_hint = 2131361879;
        public static final int abc_searchview_description_clear = 2131361881;
        public static final int abc_searchview_description_query = 2131361880;
        public static final int abc_searchview_description_search = 2131361878;
        public static final int abc_searchview_description_submit = 2131361882;
        public static final int abc_searchview_description_voice = 2131361883;
        public static final int abc_shareactionprovider_share_with = 2131361887;
        public static final int abc_shareactionprovider_share_with_application = 2131361886;
        public static final int abc_toolbar_collapse_description = 2131361875;
        public static final int accept = 2131361814;
        public static final int accessibility_pause_video = 2131361938;
        public static final int accessibility_play_video = 2131361937;
        public static final int accessibility_reload_video = 2131361939;
        public static final int accessibility_time_bar = 2131361940;
        public static final int action_delete = 2131361991;
        public static final int action_edit = 2131361992;
        public static final int action_share = 2131361990;
        public static final int add_data_source_title = 2131361944;
        public static final int add_picasa_account = 2131361964;
        public static final int albums = 2131361947;
        public static final int app_id = 2131361942;
        public static final int app_name = 2131361920;
        public static final int around = 2131361951;
        public static final int audio_effects = 2131361934;
        public static final int auth_google_play_services_client_facebook_display_name = 2131361819;
        public static final int auth_google_play_services_client_google_display_name = 2131361818;
        public static final int bass_boost_strength = 2131361935;
        public static final int beam_not_supported = 2131362002;
        public static final int camera = 2131361921;
        public static final int cancel = 2131361950;
        public static final int cast = 2131361979;
        public static final int cast_notification_connected_message = 2131361823;
        public static final int cast_notification_connecting_message = 2131361822;
        public static final int cast_notification_disconnect = 2131361824;
        public static final int com_facebook_choose_friends = 2131361908;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131361891;
        public static final int com_facebook_image_download_unknown_error = 2131361919;
        public static final int com_facebook_internet_permission_error_message = 2131361912;
        public static final int com_facebook_internet_permission_error_title = 2131361911;
        public static final int com_facebook_like_button_liked = 2131361893;
        public static final int com_facebook_like_button_not_liked = 2131361892;
        public static final int com_facebook_loading = 2131361910;
        public static final int com_facebook_loginview_cancel_action = 2131361899;
        public static final int com_facebook_loginview_log_in_button = 2131361895;
        public static final int com_facebook_loginview_log_out_action = 2131361898;
        public static final int com_facebook_loginview_log_out_button = 2131361894;
        public static final int com_facebook_loginview_logged_in_as = 2131361896;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131361897;
        public static final int com_facebook_logo_content_description = 2131361900;
        public static final int com_facebook_nearby = 2131361909;
        public static final int com_facebook_picker_done_button_text = 2131361907;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131361905;
        public static final int com_facebook_placepicker_subtitle_format = 2131361904;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131361906;
        public static final int com_facebook_requesterror_password_changed = 2131361915;
        public static final int com_facebook_requesterror_permissions = 2131361917;
        public static final int com_facebook_requesterror_reconnect = 2131361916;
        public static final int com_facebook_requesterror_relogin = 2131361914;
        public static final int com_facebook_requesterror_web_login = 2131361913;
        public static final int com_facebook_tooltip_default = 2131361918;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131361901;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131361902;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131361903;
        public static final int common_android_wear_notification_needs_update_text = 2131361827;
        public static final int common_android_wear_update_text = 2131361840;
        public static final int common_android_wear_update_title = 2131361838;
        /**
         * This id is not a compile-time constant, because it is assigned in the static block. Code
         * that reads it gets the value at run time and is not affected by inlining.
         */
        public static final int common_cyanogen_ambient_unknown_issue;
        public static final int common_google_play_services_api_unavailable_text = 2131361852;
        public static final int common_google_play_services_enable_button = 2131361836;
        public static final int common_google_play_services_enable_text = 2131361835;
        public static final int common_google_play_services_enable_title = 2131361834;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131361829;
        public static final int common_google_play_services_install_button = 2131361833;
        public static final int common_google_play_services_install_text_phone = 2131361831;
        public static final int common_google_play_services_install_text_tablet = 2131361832;
        public static final int common_google_play_services_install_title = 2131361830;
        public static final int common_google_play_services_invalid_account_text = 2131361846;
        public static final int common_google_play_services_invalid_account_title = 2131361845;
        public static final int common_google_play_services_needs_enabling_title = 2131361828;
        public static final int common_google_play_services_network_error_text = 2131361844;
        public static final int common_google_play_services_network_error_title = 2131361843;
        public static final int common_google_play_services_notification_needs_update_title = 2131361826;
        public static final int common_google_play_services_notification_ticker = 2131361825;
        public static final int common_google_play_services_sign_in_failed_text = 2131361854;
        public static final int common_google_play_services_sign_in_failed_title = 2131361853;
        public static final int common_google_play_services_unknown_issue = 2131361847;
        public static final int common_google_play_services_unsupported_text = 2131361849;
        public static final int common_google_play_services_unsupported_title = 2131361848;
        public static final int common_google_play_services_update_button = 2131361850;
        public static final int common_google_play_services_update_text = 2131361839;
        public static final int common_google_play_services_update_title = 2131361837;
        public static final int common_google_play_services_updating_text = 2131361842;
        public static final int common_google_play_services_updating_title = 2131361841;
        public static final int common_open_on_phone = 2131361851;
        public static final int common_signin_button_text = 2131361820;
        public static final int common_signin_button_text_long = 2131361821;
        public static final int create_calendar_message = 2131361817;
        public static final int create_calendar_title = 2131361816;
        public static final int crop_activity_title = 2131361982;
        public static final int data_source_all = 2131361957;
        public static final int data_source_dropbox = 2131361962;
        public static final int data_source_facebook = 2131361961;
        public static final int data_source_flickr = 2131361960;
        public static final int data_source_local = 2131361958;
        public static final int data_source_picasa = 2131361959;
        public static final int data_sources = 2131361943;
        public static final int decline = 2131361815;
        /**
         * The deep_link fields below are assigned in the static block, like the other fields declared
         * without a value, so their ids stay out of callers' compiled code.
         */
        public static final int deep_link_create_a_link;
        public static final int deep_link_create_a_link_with;
        public static final int deep_link_link;
        public static final int deep_link_make_a_task;
        public static final int deep_link_make_a_task_with;
        public static final int deep_link_note;
        public static final int deep_link_take_a_note;
        public static final int deep_link_take_a_note_with;
        public static final int deep_link_task;
        public static final int deep_link_view_label;
        public static final int delete = 2131361925;
        public static final int deleted = 2131362003;
        public static final int details_hms = 2131361927;
        public static final int details_ms = 2131361926;
        public static final int df_domain_email = 2131361803;
        public static final int df_domain_email_permission = 2131361804;
        public static final int df_domain_music = 2131361805;
        public static final int df_domain_music_permission = 2131361806;
        public static final int dialog_album = 2131361972;
        public static final int dialog_date = 2131361974;
        public static final int dialog_type = 2131361973;
        public static final int downloading_image_failed = 2131361970;
        public static final int downloading_image_title = 2131361969;
        public static final int events = 2131361945;
        public static final int fail_trim = 2131361985;
        public static final int folder_download = 2131361984;
        public static final int folder_sync_title = 2131361976;
        public static final int getting_contents_title = 2131361977;
        public static final int headset_plug = 2131361948;
        public static final int info_not_available = 2131361981;
        /**
         * Assigned in the static block. The field must stay blank here, since a final field cannot be
         * given a value both here and there.
         */
        public static final int install_ambient_msg;
        public static final int install_button_title = 2131361808;
        public static final int license_apache_summary = 2131362001;
        public static final int license_cddl_summary = 2131361999;
        public static final int license_cling_title = 2131361998;
        public static final int license_photoview_title = 2131362000;
        public static final int loading = 2131361922;
        public static final int loading_video = 2131361929;
        public static final int media = 2131361946;
        public static final int menu_camera = 2131361975;
        public static final int menu_play = 2131361978;
        public static final int movie_view_label = 2131361928;
        public static final int mr_button_content_description = 2131361858;
        public static final int mr_chooser_searching = 2131361860;
        public static final int mr_chooser_title = 2131361859;
        public static final int mr_controller_casting_screen = 2131361870;
        public static final int mr_controller_close_description = 2131361863;
        public static final int mr_controller_collapse_group = 2131361867;
        public static final int mr_controller_disconnect = 2131361861;
        public static final int mr_controller_expand_group = 2131361866;
        public static final int mr_controller_no_info_available = 2131361869;
        public static final int mr_controller_no_media_selected = 2131361868;
        public static final int mr_controller_pause = 2131361865;
        public static final int mr_controller_play = 2131361864;
        public static final int mr_controller_stop = 2131361862;
        public static final int mr_system_route_name = 2131361856;
        public static final int mr_user_route_category_name = 2131361857;
        public static final int no_photos = 2131361923;
        public static final int ok = 2131361949;
        public static final int permission_call_to_action = 2131362006;
        public static final int permission_settings = 2131362004;
        public static final int permission_storage = 2131362005;
        public static final int picasa_get_token_auth_error = 2131361994;
        public static final int picasa_get_token_io_error = 2131361995;
        public static final int please_wait = 2131361988;
        public static final int posts = 2131361952;
        public static final int remove_data_source = 2131361963;
        public static final int remove_picasa_account = 2131361965;
        public static final int resume_playing_message = 2131361931;
        public static final int resume_playing_restart = 2131361933;
        public static final int resume_playing_resume = 2131361932;
        public static final int resume_playing_title = 2131361930;
        public static final int save_image_title = 2131361983;
        public static final int save_into = 2131361986;
        public static final int save_video_title = 2131361989;
        public static final int set_wallpaper_string = 2131361968;
        public static final int settings_license_activity_title = 2131361997;
        public static final int share = 2131361924;
        public static final int show_on_map = 2131361941;
        public static final int status_bar_notification_info_overflow = 2131361888;
        public static final int store_picture_message = 2131361813;
        public static final int store_picture_title = 2131361812;
        public static final int take_photo = 2131361971;
        public static final int this_month = 2131361956;
        public static final int this_week = 2131361955;
        public static final int today = 2131361953;
        public static final int trimming = 2131361987;
        public static final int uncategorized_album = 2131361966;
        public static final int undo = 2131361980;
        /**
         * This is one of the fields set in the static block, so keep it in step with that block when
         * adding or removing an entry.
         */
        public static final int update_ambient_msg;
        public static final int update_ambient_title = 2131361810;
        public static final int update_button_title = 2131361811;
        public static final int virtualizer_strength = 2131361936;
        public static final int wait_sync_complete = 2131361993;
        public static final int wallet_buy_button_place_holder = 2131361855;
        public static final int wallpaper = 2131361967;
        public static final int which_application = 2131361996;
        public static final int yesterday = 2131361954;

        static {
            // Every final field declared without a value must be assigned exactly once in this block,
            // or the class will not compile.
            common_cyanogen_ambient_unknown_issue = 2131361792;
            deep_link_create_a_link = 2131361793;
            deep_link_create_a_link_with = 2131361794;
            deep_link_link = 2131361795;
            deep_link_make_a_task = 2131361796;
            deep_link_make_a_task_with = 2131361797;
            deep_link_note = 2131361798;
            deep_link_take_a_note = 2131361799;
            deep_link_take_a_note_with = 2131361800;
            deep_link_task = 2131361801;
            deep_link_view_label = 2131361802;
            install_ambient_msg = 2131361807;
            update_ambient_msg = 2131361809;
        }

        /**
         * There are no instance fields. The class exists only for its static ids.
         */
        public string() {
        }
    }

    /**
     * Resource ids for integer values. Each one must match an entry in the packaged resource table, or
     * lookups resolve to another resource or to none.
     */
    public static final class integer {
        public static final int abc_config_activityDefaultDur = 2131296265;
        public static final int abc_config_activityShortDur = 2131296264;
        public static final int abc_max_action_buttons = 2131296268;
        /**
         * This id is set in the static block, not in the declaration. It is therefore not a
         * compile-time constant and is read at run time instead of being copied into other classes.
         */
        public static final int ambientsdk_version;
        public static final int cancel_button_image_alpha = 2131296267;
        public static final int config_snackbar_text_max_lines = 2131296261;
        public static final int floating_action_button_animation_duration = 2131296269;
        public static final int google_play_services_version = 2131296262;
        public static final int min_ambientcore_version;
        public static final int mr_controller_volume_group_list_animation_duration_ms = 2131296263;
        public static final int needs_contacts_access = 2131296258;
        public static final int num_columns = 2131296271;
        public static final int status_bar_notification_info_maxnum = 2131296266;
        public static final int supports_forward_lookup = 2131296259;
        public static final int supports_spam = 2131296260;
        public static final int undobar_hide_delay = 2131296270;

        static {
            // A new value here reaches other classes without recompiling them, unlike the fields that
            // have initializers.
            ambientsdk_version = 2131296256;
            min_ambientcore_version = 2131296257;
        }

        public integer() {
        }
    }
}

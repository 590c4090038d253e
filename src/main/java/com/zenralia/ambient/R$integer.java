package com.zenralia.ambient;

/**
 * Resource ids for integer values. Each one must match an entry in the packaged resource table, or
 * lookups resolve to another resource or to none.
 */
public final class R$integer {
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

    public R$integer() {
    }
}

/*
 * Gathers string constants for use as keys, with one group of "pref_" values and a group of
 * unprefixed values. The class has no behavior. Each value is its constant's name in lower case.
 * The value itself is the key, so changing a value changes the entry that every user of that
 * constant reads and writes.
 */
package com.media.soltara.slideshow.util;

public class PreferenceKeys
{

    /**
     * Every key in this block has a value starting with "pref_", which keeps it apart from the
     * unprefixed keys further down.
     */
    public static final String PREF_REMOVE_ADS = "pref_remove_ads";
    public static final String PREF_VIDEO_BITRATE = "pref_video_bitrate";
    public static final String PREF_SORT_BY = "pref_sort_by";
    public static final String PREF_REMOVE_WATERMARK = "pref_remove_watermark";
    public static final String PREF_USER_PROFILE = "pref_user_profile";
    public static final String PREF_VIDEO_FRAME_RATE = "pref_video_frame_rate";
    public static final String PREF_USER_LOGIN_COUNT = "pref_user_login_count";
    public static final String PREF_TRANSITION_DURATION = "pref_transition_duration";
    public static final String PREF_OUTPUT_PATH = "pref_output_path";
    public static final String PREF_LAST_LOGIN_TIME = "pref_last_login_time";
    public static final String PREF_AUDIO_BITRATE = "pref_audio_bitrate";
    public static final String PREF_VIDEO_ENCODER_TYPE = "pref_video_encoder_type";
    public static final String PREF_USER_ID = "pref_user_id";
    public static final String PREF_SORT_ORDER = "pref_sort_order";
    public static final String PREF_PREMIUM = "pref_premium";
    public static final String PREF_OPEN_APP_COUNT = "pref_open_app_count";
    public static final String PREF_HAD_SHARE_APP = "pref_had_share_app";
    public static final String PREF_VIDEO_EXPORT_PATH = "pref_video_export_path";

    // unlock params
    public static final String PREF_REWARDED_DAILY = "pref_rewarded_daily";
    /**
     * Transitions and resolution each have three unlock keys: one for "by star", one for the day,
     * and one for unlocking everything.
     */
    public static final String PREF_UNLOCK_TRANSITION_BY_STAR = "pref_unlock_transition_by_star";
    public static final String PREF_UNLOCK_TRANSITION_DAY = "pref_unlock_transition_day";
    public static final String PREF_UNLOCK_ALL_TRANSITION = "pref_unlock_all_transition";
    public static final String PREF_UNLOCK_RESOLUTION_BY_STAR = "pref_unlock_resolution_by_star";
    public static final String PREF_UNLOCK_RESOLUTION_DAY = "pref_unlock_resolution_day";
    public static final String PREF_UNLOCK_VIDEO_RESOLUTION = "pref_unlock_video_resolution";

    public static final String KEY_PHOTO_TITLE = "key_photo_title";
    public static final String KEY_PHOTO_PATH = "key_photo_path";

    public static final String OPEN_VIDEO = "open_video";
    public static final String VIDEO_PATH = "video_path";

    public static final String START_HOME = "start_home";

    public static final String DRAFT_ID = "draft_id";
    public static final String KEY_RELOAD_DRAFT = "key_reload_draft";

    public static final String VIDEO_TITLE = "video_title";

    public static final String BACKGROUND_IMAGE_PATH = "background_image_path";
    public static final String IMAGE_POSITION = "image_position";

    /**
     * TRANSITION_DURATION has a different value from PREF_TRANSITION_DURATION, so the two keys
     * name separate entries.
     */
    public static final String TRANSITION_EFFECT_ID = "transition_effect_id";
    public static final String TRANSITION_DURATION = "transition_duration";

    public static final String MUSIC_TYPE = "music_type";

    /**
     * These video keys have values without "pref_", so "video_bitrate" and "video_frame_rate" are
     * separate from PREF_VIDEO_BITRATE and PREF_VIDEO_FRAME_RATE.
     */
    public static final String VIDEO_HEIGHT = "video_height";
    public static final String VIDEO_WIDTH = "video_width";
    public static final String VIDEO_RATIO = "video_ratio";
    public static final String RADIUS_BLUR = "radius_blur";
    public static final String AUTO_PLAY = "auto_play";
    public static final String VIDEO_RESOLUTION = "video_resolution";
    public static final String VIDEO_FRAME_RATE = "video_frame_rate";
    public static final String VIDEO_BITRATE = "video_bitrate";
    public static final String FRAME_RES_ID = "frame_res_id";

    public static final String HAS_WATERMARK = "has_watermark";

    /**
     * Preview dimensions use their own keys, separate from VIDEO_HEIGHT and VIDEO_WIDTH.
     */
    public static final String PREVIEW_VIDEO_HEIGHT = "preview_video_height";
    public static final String PREVIEW_VIDEO_WIDTH = "preview_video_width";

}

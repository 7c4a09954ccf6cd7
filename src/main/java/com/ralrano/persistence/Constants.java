/*
 * Gathers the app's shared int codes, string keys and storage paths in one place, with nested
 * interfaces grouping keys by area; interface fields are implicitly public, static and final. Int
 * and string literal fields are compile-time constants, so callers get their values inlined and
 * using them does not load this class. Reading a computed field such as EXAM_SURVEY_CACHE_KEY or a
 * directory path does load it, and that first load runs Preferences.getString,
 * Environment.getExternalStorageDirectory and AppConfig.getPackage once, in declaration order.
 */
package com.ralrano.persistence;

import android.os.Environment;

import com.ralrano.oem.controller.AppConfig;

public class Constants {
    /**
     * GROUP, USER and PLANTASK form one set of codes and PDF, VIDEO and HTML another; values
     * repeat across the sets (GROUP and PDF are both 1, USER and VIDEO are both 0), so a code only
     * has meaning inside its own set. NONE is -1, which no other code in either set uses.
     */
    public static final int GROUP = 1;
    public static final int USER = 0;
    public static final int PLANTASK = 2;
    public static final int PDF = 1;
    public static final int VIDEO = 0;
    public static final int HTML = 3;
    public static final int NONE = -1;
    /**
     * Each request code from MENU_REQUEST_CODE to QUICK_LOGIN_SUCCESS is distinct (0 to 9, then 16
     * to 18), so a handler can switch on them without overlap; a new code has to avoid all of
     * these values.
     */
    public static final int MENU_REQUEST_CODE = 0;
    public static final int ZXING_REQUEST_CODE = 1;
    public static final int VIDEO_REQUEST_CODE = 2;
    public static final int PDF_REQUEST_CODE = 3;
    public static final int MATRIAL_REQUEST_CODE = 4;
    public static final int PLANTASK_REQUEST_CODE = 5;
    public static final int TYPE_REQUEST_CODE = 6;
    public static final int TITLE_REQUEST_CODE = 7;
    public static final int DES_REQUEST_CODE = 8;
    public static final int ADD_MEMBER_REQUEST_CODE = 9;
    public static final int APPEND_MEMBER_REQUEST_CODE = 16;
    public static final int PUBLISH_SUCCESS_REQUEST_CODE = 17;
    public static final int QUICK_LOGIN_SUCCESS = 18;

    public static final String HAS_MORE_PLANTASK = "has_more_plantask";

    /**
     * The string value, not the constant name, is what is stored or passed, so renaming a constant
     * is harmless but changing its value leaves anything saved under the old string unreachable.
     */
    public static final String APP_VERSION_CODE = "app_version_code";
    public static final String IS_FIRST_START_SUPER = "is_first_start_super";
    public static final String IS_FIRST_LOGIN = "is_first_login";
    public static final String SHOW_SHORTCUT_ALERT = "show_shortcut_alert";

    /**
     * Not final. It is computed when Constants is first loaded, from the "ue_id" preference (the
     * same key as UserInfo.UE_ID), and again at each sign-in (LoginTools), so it follows the user.
     */
    public static String EXAM_SURVEY_CACHE_KEY = "gk_exam_or_survey_cache_" + com.ralrano.utils.Preferences.getString("ue_id", "");

    public static final String KEY_TRIM = "YOUR_KEY_TRIM";
    public static final String DO_TOKEN_EXPIRED = "do_token_expired";

    /**
     * Fixed once, when the class loads, so a later change of external storage is not picked up. It
     * has no trailing slash, which is why each path built from it starts with '/'.
     */
    public static final String SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Ends in '/', so a file name can be appended directly. For example, "/storage/emulated/0"
     * gives "/storage/emulated/0/RalraNo/".
     */
    public static final String GIKOO_PUBLIC_DIR = SDCARD_DIR + "/RalraNo/";

    /**
     * Built from the same root plus the package folder and also ending in '/'; with root
     * "/storage/emulated/0" and package p it becomes "/storage/emulated/0/Android/data/p/files/".
     * AppConfig.getPackage must already return the package when Constants is first loaded.
     */
    public static final String GIKOO_PRIVATE_DIR = SDCARD_DIR + "/Android/data/" + AppConfig.getPackage() + "/files/";

    /**
     * Module ids run from 0 to 7 with no gaps or repeats, so each id fits an array index or a
     * switch case.
     */
    public interface Module {
        public static final int MODULE_TASK = 0;
        public static final int MODULE_HISTORY = 1;
        public static final int MODULE_NEWS = 2;
        public static final int MODULE_ZHILIAO = 3;
        public static final int MODULE_OFFLINE = 4;
        public static final int MODULE_NOTE = 5;
        public static final int MODULE_CHAT = 6;
        public static final int MODULE_COURSE = 7;
    }

    /**
     * Theme ids 0 to 2, distinct within this interface.
     */
    public interface Theme {
        public static final int THEME_DEFAULT = 0;
        public static final int THEME_XUANZANG = 1;
        public static final int THEME_PURE = 2;
    }

    public interface Settings {
        public static final String MY_ALARM_ID = "my_alarm_id";

        public static final String CAN_PUSH = "can_push";
        public static final String CAN_ALARM = "can_alarm";
        public static final String CAN_DOWNLOAD = "can_download";
        public static final String THEME_ID = "theme_id";
    }

    /**
     * Besides the config name, version and id keys, there is one company key and one role key for
     * each of the eight Module entries, named after them and listed in the same order as Module.
     */
    public interface Auth {
        public static final String AUTH_CONFIG_PREF_NAME = "auth_config_pref_name";
        public static final String AUTH_CONFIG_VERSION = "auth_config_version";
        public static final String AUTH_COMPANY_ID = "auth_company_id";
        public static final String AUTH_ROLE_ID = "auth_role_id";
        public static final String AUTH_COMPANY_TASK = "auth_company_task";
        public static final String AUTH_ROLE_TASK = "auth_role_task";
        public static final String AUTH_COMPANY_HISTORY = "auth_company_history";
        public static final String AUTH_ROLE_HISTORY = "auth_role_history";
        public static final String AUTH_COMPANY_NEWS = "auth_company_news";
        public static final String AUTH_ROLE_NEWS = "auth_role_news";
        public static final String AUTH_COMPANY_ZHILIAO = "auth_company_zhiliao";
        public static final String AUTH_ROLE_ZHILIAO = "auth_role_zhiliao";
        public static final String AUTH_COMPANY_OFFLINE = "auth_company_offline";
        public static final String AUTH_ROLE_OFFLINE = "auth_role_offline";
        public static final String AUTH_COMPANY_NOTE = "auth_company_note";
        public static final String AUTH_ROLE_NOTE = "auth_role_note";
        public static final String AUTH_COMPANY_CHAT = "auth_company_chat";
        public static final String AUTH_ROLE_CHAT = "auth_role_chat";
        public static final String AUTH_COMPANY_COURSE = "auth_company_course";
        public static final String AUTH_ROLE_COURSE = "auth_role_course";

    }

    /**
     * TASK_ID and TASK_IS_FIRE have the same strings here as in Addition, so a value written with
     * one constant can be read with the other. SERIESTITLE stores under the plain key "title".
     */
    public interface Video {
        public static final String VIDEO_URL = "video_url";
        public static final String BIG_COVER = "big_cover";
        public static final String CURRENT_RATIO = "current_ratio";
        public static final String COLLECT = "collect_json";
        public final static String NETWORK = "network";
        public final static String LOCAL = "local";
        public final static String SERIESTITLE = "title";
        public final static String PLAY_TYPE = "play_type";
        public final static String USER_TASK_ID = "user_task_id";
        public final static String SAVE_HISTORY_PLAY = "save_history_play";
        public final static String UPDATE_RATIO_ABLE = "update_ratio_able";
        public final static String SHOULD_ENCRYPT_VIDEO = "should_encrypt_video";
        public final static String TASK_IS_FIRE = "task_is_fire";
        public final static String TASK_ID = "task_id";
        public final static String NOTICE_ID = "notice_id";
        public static final String IS_ONLY_MP3 = "only_mp3";
        public static final String SHARE_ABLE = "share_able";
    }

    /**
     * UE_ID's value must stay "ue_id" to match the literal in EXAM_SURVEY_CACHE_KEY; changing only
     * one of them makes the cache key read a different preference.
     */
    public interface UserInfo {
        public static final String U_ID = "u_id";
        public static final String PASSWORD = "password";
        public static final String TOKEN = "token";
        public static final String UE_ID = "ue_id";
        public static final String DEVICE_ID = "device_id";
        public static final String CITY = "city";
        public static final String COMPANY_NAME = "company_name";
        public static final String ACCOUNT_NAME = "account_name";
        public static final String COMPANY_ID = "company_id";
        public static final String DOMAIN = "domain";
        public static final String EMAIL = "email";
        public static final String GENDER = "gender";
        public static final String ICON = "icon";
        public static final String LAST_ACCESS_TIME = "last_access_time";
        public static final String NICK_NAME = "nick_name";
        public static final String ORG_ID = "org_id";
        public static final String PHONE = "phone";
        public static final String PROVINCE = "province";
        public static final String ROLE_ID = "role_id";
        public static final String SEARCH_ORG = "search_org";
        public static final String SKIN_ID = "skin_id";
        public static final String USERNAME = "username";
        public static final String REAL_NAME = "real_name";
        public static final String ORG_NAME = "org_name";
        public static final String COMPANYFLAG = "company_flag";
        public static final String ROLE_NAME = "role_name";
        public static final String USER_ORG_NAME = "user_org_name";
        public static final String ORG_CHECKED_NAME = "org_checked_name";
        public static final String ORG_CHECKED_ID = "org_checked_id";
        public static final String CAN_PLAN = "can_plan";
        public static final String HAS_QUICKSTART = "has_quickstart";
        public static final String ADMIN = "admin";
        public static final String ROLE = "role";
    }

    public interface UserPermisson {
        public static final String CREAT_PERMISSON = "creat_permisson";
        public static final String CREAT_COURSE_PERMISSON = "creat_course_permisson";
        public static final String CREAT_LIGHTAPP_PERMISSON = "creat_lightapp_permisson";
        public static final String CREAT_NOTICE_PERMISSON = "creat_notice_permisson";
        public static final String CREAT_EXAM_PERMISSON = "creat_exam_permisson";
        public static final String CREAT_SURVEY_PERMISSON = "creat_survey_permisson";
        public static final String CREAT_MOBILETASK_PERMISSON = "creat_mobiletask_permisson";

        public static final String CHECK_QUESTION_PERMISSON = "check_question_permisson";
        /**
         * The stored key is "check_repord_permisson", which does not follow the constant's name;
         * reads and writes match only this exact string.
         */
        public static final String CHECK_REPORT_PERMISSON = "check_repord_permisson";
        public static final String CHECK_GROUP_PERMISSON = "check_group_permisson";
        public static final String CHECK_DASHBORD_PERMISSON = "check_dashboard_permisson";
        public static final String CHECK_MEMBER_PERMISSON = "check_member_permisson";
        public static final String CHECK_MATERIAL_PERMISSON = "check_material_permisson";

        public static final String ADMIN_PERMISSON = "admin_permisson";
    }


    /**
     * Mostly string keys, but LOAD_PDF is an int (0), so it can't be used where a key string is
     * expected.
     */
    public interface Addition {
        public static final String QUESTION_ENTITY = "question_entity";
        public static final String DESCRIPTION = "description";
        public static final String TASK_ID = "task_id";
        public static final String EXAM_RESULT = "exam_result";
        public static final String EXAM_ID = "exam_id";
        public static final String EXAM_SCORE = "exam_score";
        /**
         * The key is "usertask_id", not the name of the constant.
         */
        public static final String EXAM_TASK_ID = "usertask_id";
        public static final String VIDEO_SHARE_ENTITY = "video_share_entity";
        public static final String VIDEO_SHARE_ABLE = "video_share_able";
        public static final String TASK_ROOT_ID = "task_root_id";
        public static final String TASK_IS_FIRE = "task_is_fire";
        public static final int LOAD_PDF = 0;
        public static final String UPDATE_SLIDER = "update_slider";
        public static final String PREVIEW_TOPIC_NO_ANSWER = "preview_without_answer";
        public static final String TYPE_ANSWER = "answer";
        public static final String TYPE_TEST = "test";
        /**
         * The value is "quzi", so any comparison against this constant matches only that spelling.
         */
        public static final String TYPE_QUIZ = "quzi";
        public static final String TYPE_SURVEY = "survey";
        public static final String CLOSE_OTHER_ACTIVITY = "close_other_activity";
        public static final String SERVICE_ITEM = "service_item";
        public static final String APPLY_SYSTEM_ID = "apply_system_id";
        public static final String APPLY_FROM_HISTORY = "apply_from_history";
        public static final String EXAM_TYPE = "exam_type";
        public static final String EXAM_TIME = "exam_time";
        public static final String LIVE_COURSE_ID = "live_course_id";
        public static final String COURSE_ID = "course_id";
        public static final String COURSE_NAME = "course_name";
        public static final String EXAM_IF_PASSED = "exam_if_passed";
        public static final String LIVE_COURSE_RATIO_FALSE = "live_course_ratio_false";
        public static final String PLAYEDTIME = "playedtime";
        public static final String LEFT_SPEND_TIME = "left_spend_time";
        public static final String LEFT_ABANDON_TIME = "left_abandon_time";
    }

    public interface News {
        public static final String NEWS_ID = "news_id";
        public static final String NEWS_COMMENT_COUNT = "news_comment_count";
        public static final String NEWS_RE_START = "news_re_start";
    }

    /**
     * Generic extra keys "data" and "data2" for passing one or two values without a more specific
     * key.
     */
    public interface Intent {
        public static final String DATA = "data";
        public static final String DATA2 = "data2";
    }

    public interface Category {
        /**
         * This numbering differs from the top-level codes: PDF is 4 here but Constants.PDF is 1,
         * and VIDEO is 1 here but 0 there, so values from the two sets can't be mixed.
         */
        public static final int CATEGAORY_PDF = 4;
        public static final int CATEGORY_VIDEO = 1;
        public static final int CATEGORY_AUDIO = 2;
        public static final int CATEGORY_PICTURE = 3;
    }
}

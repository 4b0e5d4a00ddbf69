/*
 * Holds string constants used as keys, tags and fixed values across the app. Interface fields are
 * implicitly public, static and final, so any class implementing this interface, directly or
 * through ActivityString, can use the names unqualified. Values are plain literals, mostly
 * camelCase or lowercase, and one boolean flag sits among them.
 */
package com.obrozo.ziyoufang.utils;

/**
 * @Description: 项目用到的常量Key定义
 */
public interface CommonString {
    public String tag = "xfy";
    public String FROM_ACTIVITY = "fromactivity";
    public String USERDATA = "userData";
    public String THROUGH_NET = "throughNet";
    public String USER_ATTENTION = "userAttention";
    public String CLASS = "class";
    public String USER_INFO = "userbean";
    public String WRONG_DATA = "wrongdata";
    public String USER_NOT_LOGIN = "usernotlogin";
    public String UPLOADTITLE = "upload_title";
    public String RECORD_SAVE = "record_save";
    public String UPLOAD_FAIL = "uploadfail";
    public String FINISH_ACTION = "finish_action";
    public String FINISH_ALL = "finish_all";
    public String FILE_EXIST = "fileexist";
    public String FILE_NOT_EXIST = "filenotfound";
    /**
     * A MIME type pattern with a wildcard subtype, matching any image type.
     */
    public String IMAGE_UNSPECIFIED = "image/*";
    public String MAIN_TAB_TYPE = "tabType";

    /**
     * Camel-case keys from here down to CATEGORIES. The value, not the constant name, is the
     * string that is actually matched; for example, FIRST_TAG_CATEGORY holds "firstClassCategory".
     */
    public String ACTION_LIST = "actionList";
    public String FILENAME = "filename";
    public String NAME = "name";
    public String TITLE = "title";
    public String THUMB = "thumb";
    public String ALBUM = "album";
    public String FIRST_TAG_CATEGORY = "firstClassCategory";
    public String UPLOAD_TIME = "uploadTime";
    public String IS_FAVORITE = "isFavorite";
    public String USER_ID = "userId";
    public String NICKNAME = "nickname";
    public String PLAY_NUM = "playNum";
    public String LIKE_NUM = "likeNum";
    public String SHARE_NUM = "shareNum";
    public String SHARE_ID = "shareId";
    public String COMMENT_NUM = "commentNum";
    public String FAVORITE_NUM = "favoriteNum";
    public String FOLLOWED_NUM = "followedNum";
    public String FOLLOW_NUM = "followNum";
    public String DESCRIPTION = "description";
    public String NPP_NUM = "nppNum";
    public String AUDIO_URL = "audioUrl";
    public String MP3_URL = "audioUrlMp3";
    public String USER_HEADER = "userHeaderImg";
    public String USER_HEADER_URL = "headerUrl";
    public String USER_BACKGROUND_URL = "backgroundUrl";
    public String CREATE_TIME = "createTime";
    public String ALBUMS = "albums";
    public String CATEGORIES = "categories";

    /**
     * Unlike its neighbours, this value is a phrase with a space rather than an identifier-like
     * key.
     */
    public String NULLOBJECT = "is null";

    public String AUDIO = "audio";
    public String AUDIO_SIZE = "audioSize";
    public String AUDIO_LENGTH = "audioLength";
    public String ALBUM_ID = "albumId";
    public String BEGIN_TIME = "beginTime";
    public String END_TIME = "endTime";
    public String PPT_ID = "pptId";
    /**
     * This value is all upper case, as are FOLDER, USER_FEEDBACK, CRASH and THUMBS further down.
     * String comparison with equals is case-sensitive, so "lock" would not match it.
     */
    public String LOCK = "LOCK";

    public String OLD_PASS = "originalPassword";

    public String NEW_PASS = "newPassword";

    /**
     * A compile-time constant boolean, so any branch conditioned on it is fixed when the code is
     * built rather than switchable while running.
     */
    boolean TEST = false;

    public String FOLDER = "FOLDER";
    public String TYPE = "type";
    public String DIR_NAME = "directoryName";
    public String PARENT_NAME = "parent_name";
    public String INVATATION = "invitation";
    public String DIR_ID = "directoryId";

    public String COMMENT_ID = "commentId";
    public String AT_NICKNAME = "atNickname";
    public String CONTENT = "content";
    public String COMMENT_AT = "commentAt";

    public String USER_FEEDBACK = "USER_FEEDBACK";
    /**
     * FOLLOWING holds "following" while FOLLOW below holds "followed", so the constant name and
     * its value differ in tense; match on the value.
     */
    public String FOLLOWING = "following";

    public String FOLLOW = "followed";
    public String UNFOLLOW = "unfollowed";

    /**
     * Names and values differ here too: USER_SEX is "sex" and USER_SIGNATURE is "signature".
     */
    public String USER_SEX = "sex";
    public String USER_SIGNATURE = "signature";

    public String CRASH = "CRASH";
    public String WHETHER_DELETE_PPT = "deletePpt";
    public String PLATORM = "platform";

    /**
     * SCAN_RESULT is the generic word "result", not a scan-specific string.
     */
    public String SCAN_RESULT = "result";
    public String H5_URL = "htmlUrl";

    public String ERROR_CODE_1 = "error_code_1";

    public String PRIVATE_KEY = "privateKey";

    public String TEXT = "text";

    public String THUMBS = "THUMBS";

    public String NPP_MAPS = "nppsMap";

    public String SMALL_THUMB = "thumbSmall";

    public String MEDIUM_THUMB = "thumbMedium";

    public String LARGE_THUMB = "thumbLarge";

    public String NPP_BEAN = "NppBean";

    public String WITH_RECOMMENDATION = "withRecommendation";
    public String TARGET_PLATFORM = "targetPlatform";

    /**
     * PAGE, LIMIT and OFFSET hold the bare words "page", "limit" and "offset".
     */
    public String PAGE = "page";
    public String LIMIT = "limit";
    public String OFFSET = "offset";
    public String PAGE_AMOUNT = "pageAmount";
    public String LIKE = "isLike";
    public String ACCESSTOKEN = "accessToken";
}

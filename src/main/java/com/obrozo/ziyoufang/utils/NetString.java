package com.obrozo.ziyoufang.utils;

public interface NetString {
    public String NIUPP_API_URL = "https://api.app.example/api/";
    public String LOGOUT = "https://api.app.example/logout";
    public String USER_URL = "user";
    /**
     * LOGIN_ACCONT and LOGIN_PASS are parameter names, "account" and "password", not paths.
     */
    public String LOGIN_ACCONT = "account";
    public String LOGIN_PASS = "password";
    public String LOGIN = "login";
    public String COMMENT_URL = "comment";
    public String FAVORITE_URL = "npp/favorite";
    public String UNFAVORITE_URL = "npp/unfavorite";
    public String LOG_NPP = "npp/logPlay";
    public String LOG_SHARE = "npp/logShare";
    public String IMAGE_PRE = "//s";
    public String IMAGE_URL = "http:";
    public String FIRST_TAG_URL = "npp/firstClassCategory";
    public String GET_NOT_UPLOAD_NPP = "npp/getAbortNpp";
    public String NPP_REPORT = "npp/report";
    public String NPP = "npp";
    public String NPP_ID = "nppId";
    public String NPP_TIME = "time";
    public String NPP_UPDATE = "npp/updateNpp";
    public String NPP_UPLOAD = "npp/uploadAudio";
    public String LIKE_NPP = "npp/like";
    public String UNLIKE_NPP = "npp/cancelLike";
    public String QR_LOGIN_URL = "authorizeQrLoginCode";
    public String UPDATE_USER_HEADER = "user/updateHeader";
    public String UPDATE_USER_BACK = "user/updateBackground";
    public String UPDATE_USER_NICK = "user/updateNickname";
    public String CREATE_ALBUM = "npp/createAlbum";
    public String CREATE_NIUPP = "npp/addNpp";
    public String GET_ALBUMS = "npp/getAlbumByUserId";
    public String DELETE_ALBUM = "npp/deleteAlbum";
    public String UPDATE_ALBUM = "npp/updateAlbumTitle";
    public String DELETE_NPP = "npp/delete";
    public String HOT = "npp/hot";
    public String LATEST_NPP = "npp/latest";
    /**
     * Built at compile time from NPP and NPP_ID, giving "npp?nppId="; appending an id completes
     * the query, e.g. "npp?nppId=42".
     */
    public String GET_NPP = NPP + "?" + NPP_ID + "=";
    /**
     * Like GET_NPP, this entry and the others ending in "=" (GET_FANS, ALL_PPT, GET_USER_INFO,
     * CHECK_IS_FOLLOW) end in an open query parameter, so the value is appended directly with no
     * encoding done by the constant.
     */
    public String GET_IS_FAVORITE = "npp/isFavorite?nppId=";
    public String GET_ALBUM_NPP = "npp/getNppByAlbumId";
    public String EDIT_PPT = "ppt/updateFilename";
    public String DELETE_PPT = "ppt/delete";
    public String EDIT_FOLDER = "ppt/updateDirectoryName";
    public String DELETE_FOLDER = "ppt/directory/delete";
    public String UNFOLLOW_PEAPLE = "follow/cancel";
    public String FOLLOW_PEAPLE = "follow";
    public String FIND_FOLLOW_PEAPLE = "follow/findFollow";
    public String GET_FANS = "follow/findFans?userId=";
    public String ATTENTION = "npp/follow";
    public String DELETE_COMMENT = "comment/delete";
    public String ALL_PPT = "ppt?userId=";
    public String UPLOAD_PPT = "ppt/uploadPpt";
    public String UPDATE_SEX = "user/updateSex";
    public String UPDATE_SIGNATURE = "user/updateSignature";
    public String UPDATE_PASS = "user/updatePassword";
    public String FILE_PRE = "file://";
    public String VERIFY_CODE_FOR_FORGET_PASSWORD = "login/validateVCAndUpdatePasswordForForgetPassword";
    public String SEND_CODE_FOR_FORGET_PASSWORD = "login/sendVerificationCodeForForgetPassword";
    public String USER_FEED_BACK = "user/feedback";
    public String SEND_ID_CODE = "register/sendVerificationCodeForRegister";
    public String COMFIR_ID_CODE = "register/validateVCAndUpdatePasswordForRegister";
    public String GET_USER_INFO = "user?userId=";
    public String CHECK_IS_FOLLOW = "follow/check?userFollowId=";
    public String USER_FOLLOW_ID = "userFollowId";
    public String GET_PPT = "ppt";
    public String GET_PPT_DIR = "ppt/directory";
    /**
     * CODE, DATA and ERROR are plain key names rather than endpoint paths.
     */
    public String CODE = "code";
    public String DATA = "data";
    public String ERROR = "errorInfo";
    public String GET_TAG_NPP = "npp/getNppByCategories";
    public String GET_ALBUMS_WITH_NPP = "npp/getAlbumWithNppByUserId";
}

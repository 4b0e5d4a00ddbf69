/*
 * Holds shared numeric constants, eleven int and three float, that any implementing class,
 * directly or through ActivityString, reads without qualification.
 */
package com.obrozo.ziyoufang.utils;

public interface CommonCode {
    int CONTROL_TO_UPLOAD = 5;
    int NOT_UPLOAD_TO_UPLOAD = 4;
    int SCANNIN_GREQUEST_CODE = 3;

    int PASSWORD_NUMS = 8;
    int PHONE_NUMS = 11;
    int QR_CODE_LENGTH = 24;
    int REFRESH_PERSON = 36;
    int REFRESH_ATTENT = 37;

    float DefaultFlingMinDistance = 200.0f;
    float DefaultFlingMinSpeed = 300.0f;

    int updateVolumeStatusOffset = 500;
    int minControlMSecond = 500;
    int minDownX = 100;

    float maxMemoryCache = 0.1f;

}

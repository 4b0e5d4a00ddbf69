/*
 * Holds a failure's numeric code, a message payload (usually a string resource id) and a Type
 * category. setCode derives the Type from codes -2 and -305, and setType fills in a default
 * message for three of the types. Either call can therefore overwrite errorInfo, so the order of
 * assignments decides which message survives.
 */
package com.obrozo.ziyoufang.utils.net;

import com.obrozo.ziyoufang.R;

public class ErrorInfo {
    private int code;
    private Object errorInfo;
    private Type type = Type.UNKNOWN;

    public ErrorInfo() {
    }

    public ErrorInfo(int code) {
        this.setCode(code);
    }

    public ErrorInfo(int code, Object errorInfo) {
        this.setCode(code);
        // Assigned after setCode, so an explicit message replaces the one set for code -305.
        this.errorInfo = errorInfo;
    }

    public static ErrorInfo connectFailError() {
        // Code -2 sets CONNECT_FAIL, which has no default message, so the network string stays.
        return new ErrorInfo(-2, R.string.terrible_network);
    }

    public static ErrorInfo statusCodeWrong(int statusCode, Object errorInfo) {
        ErrorInfo info = new ErrorInfo(statusCode, errorInfo);
        // STATUS_CODE_WRONG resets the message to the wrong-data string, replacing the errorInfo
        // argument.
        info.setType(Type.STATUS_CODE_WRONG);
        return info;
    }

    public static ErrorInfo FileNotFound() {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.setType(Type.FILE_NOT_FOUND);
        return errorInfo;
    }


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
        // Other codes leave the type as it was, UNKNOWN on a fresh instance.
        switch (code) {
            case -2:
                setType(Type.CONNECT_FAIL);
                break;
            case -305:
                setType(Type.NOT_LOGIN);
                break;
        }
    }

    public Object getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(Object errorInfo) {
        this.errorInfo = errorInfo;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
        // CONNECT_FAIL and UNKNOWN keep the current message.
        switch (type) {
            case STATUS_CODE_WRONG:
                setErrorInfo(R.string.wrong_data);
                break;
            case FILE_NOT_FOUND:
                setErrorInfo(R.string.cannot_find_file);
                break;
            case NOT_LOGIN:
                setErrorInfo(R.string.please_re_login);
                break;
        }
    }

    @Override
    public String toString() {
        // Omits type.
        return "ErrorInfo{" +
                "code=" + code +
                ", errorInfo=" + errorInfo +
                '}';
    }

    public enum Type {
        CONNECT_FAIL,
        STATUS_CODE_WRONG,
        NOT_LOGIN,
        FILE_NOT_FOUND,
        UNKNOWN
    }
}

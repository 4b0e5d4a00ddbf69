/*
 * Turns a push-notification JSON payload into a target type and a data object. The "target" must
 * be "play", and "data" must be a JSON object or a string holding one, which is wrapped in an
 * NppBean; any other case leaves the type UNKNOWN. A Builder lets callers set both fields directly
 * without parsing.
 */
package com.obrozo.ziyoufang.utils.other;

import com.obrozo.ziyoufang.utils.beans.NppBean;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData {
    private static final String TARGET = "target";
    private static final String DATA = "data";
    private TargetType targetType;
    private Object data;

    /**
     * Text that is not valid JSON gives UNKNOWN with null data.
     */
    public NotificationData(String string) {
        try {
            JSONObject jsonObject = new JSONObject(string);
            init(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            targetType = TargetType.UNKNOWN;
        }
    }

    public NotificationData(JSONObject jsonObject) {
        init(jsonObject);
    }

    private NotificationData() {

    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public Object getData() {
        return data;
    }

    private void init(JSONObject jsonObject) {
        // The null fallback makes a missing target map to UNKNOWN through parseType, and the data
        // is then never read.
        analysisTarget(jsonObject.optString(TARGET, null));
        if(targetType != TargetType.UNKNOWN) {
            analysisData(jsonObject);
        }
    }

    private void analysisData(JSONObject jsonObject) {
        switch (targetType) {
            case PLAY:
                // A play payload without usable data is downgraded to UNKNOWN, so callers can rely
                // on PLAY always carrying an NppBean.
                JSONObject data = checkData(jsonObject);
                if (data == null) {
                    targetType = TargetType.UNKNOWN;
                    return;
                }
                this.data = new NppBean(data);
                break;
            default:
                targetType = TargetType.UNKNOWN;
                break;
        }
    }

    /**
     * Accepts an object, or a string such as "{\"id\":1}" that parses into one. Numbers, arrays or
     * unparseable strings give null.
     */
    private JSONObject checkData(JSONObject jsonObject) {
        Object data = jsonObject.opt(DATA);
        if(data!=null) {
            if (data instanceof JSONObject) {
                return (JSONObject) data;
            } else if (data instanceof String){ //just support string
                try {
                    return new JSONObject((String) data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void analysisTarget(String string) {
        targetType = TargetType.parseType(string);
    }

    public static class Builder {
        /**
         * Each setter changes this single instance and returns the same builder for chaining.
         */
        private NotificationData notificationData = new NotificationData();

        Builder() {}

        public Builder setTargetType(TargetType type) {
            notificationData.targetType = type;
            return this;
        }

        public Builder setData(Object data) {
            notificationData.data = data;
            return this;
        }


    }

    public static enum TargetType {
        PLAY("play"), UNKNOWN("");

        private String target;

        TargetType(String s) {
            target = s;
        }

        /**
         * Only the exact lowercase "play" matches; everything else, including null, is UNKNOWN.
         */
        public static TargetType parseType(String s) {
            if(s==null || s.isEmpty()) {
                return UNKNOWN;
            }
            if(s.equals(PLAY.toString())) {
                return PLAY;
            }
            return UNKNOWN;
        }

        @Override
        public String toString() {
            return target;
        }
    }
}

/*
 * Holds one user action record that can be read from JSON, copied, sent through a Parcel and
 * written back as hand-built JSON text. toString gives the full record, and toListString a shorter
 * form whose fields depend on version and type. toJSONObject reparses toString and adds the
 * current user's id from Settings. equals compares the numeric fields and type exactly, but lets
 * times differ by up to 250.
 */
package com.obrozo.ziyoufang.utils.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obrozo.ziyoufang.utils.other.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionBean implements Parcelable {
    /**
     * WEB is the default source when the JSON has no source key.
     */
    public final static String WEB = "WEB";
    public final static String APP = "APP";
    public final static int IMAGE_VERSION = 1;
    public final static int HTML5_VERSION = 2;
    public final static int TEST_VERSION = 3;
    public static final Parcelable.Creator<ActionBean> CREATOR = new Parcelable.Creator<ActionBean>() {
        @Override
        public ActionBean createFromParcel(Parcel source) {
            return new ActionBean(source);
        }

        @Override
        public ActionBean[] newArray(int size) {
            return new ActionBean[size];
        }
    };
    /**
     * These keys serve both for reading JSON and for writing it in toString and toListString, so
     * renaming one changes both formats.
     */
    private final static String NPP_ID = "nppId";
    private final static String TYPE = "type";
    private final static String PAGE = "page";
    private final static String TIME = "time";
    private final static String USER_ID = "userId";
    private final static String SOURCE = "source";
    private final static String STEP = "step";
    private final static String VERSION = "version";
    private int nppId;
    private ACTION_TYPE type;
    private int page;
    private int time;
    private String source;

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    private int step;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    private int version;

    public ActionBean() {
    }

    /**
     * version is not read here and stays 0 until setVersion is called. A missing or unknown type
     * becomes null, and missing numbers read as 0.
     */
    public ActionBean(JSONObject jsonObject) {
        type = ACTION_TYPE.parse(jsonObject.optString(TYPE));
        nppId = jsonObject.optInt(NPP_ID);
        page = jsonObject.optInt(PAGE);
        time = jsonObject.optInt(TIME);
        step = jsonObject.optInt(STEP);
        source = jsonObject.optString(SOURCE, WEB);
    }

    public ActionBean(ActionBean actionBean) {
        this.type = actionBean.getType();
        this.nppId = actionBean.getNppId();
        this.page = actionBean.getPage();
        this.time = actionBean.getTime();
        this.step = actionBean.getStep();
        this.source = actionBean.getSource();
        this.version = actionBean.getVersion();
    }

    public void setActionBean(ActionBean actionBean) {
        this.type = actionBean.getType();
        this.nppId = actionBean.getNppId();
        this.page = actionBean.getPage();
        this.time = actionBean.getTime();
        this.step = actionBean.getStep();
        this.source = actionBean.getSource();
        this.version = actionBean.getVersion();
    }

    /**
     * type is written through ACTION_TYPE.toString, so PRE comes out as "PREVIOUS", and a null
     * type or source becomes the text "null". version appears only for NEW, while page is written
     * in every case. Example: nppId 5, NEXT, time 1200, source WEB and page 3 give
     * {"nppId":5,"type":"NEXT","time":1200,"source":"WEB","page":3}.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('{');
        stringBuilder.append('"').append(NPP_ID).append("\":").append(nppId);
        stringBuilder.append(",\"").append(TYPE).append("\":\"").append(type).append('"');
        stringBuilder.append(",\"").append(TIME).append("\":").append(time);
        stringBuilder.append(",\"").append(SOURCE).append("\":\"").append(source).append('"');
        if (type == ACTION_TYPE.NEW) stringBuilder.append(",\"").append(VERSION).append("\":").append(version);
        if (version == IMAGE_VERSION || type == ACTION_TYPE.JUMP)
            stringBuilder.append(",\"").append(PAGE).append("\":").append(page);
        else
            stringBuilder.append(",\"").append(PAGE).append("\":").append(page);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    /**
     * nppId and source are left out. page alone is written for IMAGE_VERSION or JUMP, step then
     * page for HTML5_VERSION, and neither for any other version. Example: NEW, version 2, time 40,
     * step 1 and page 6 give {"type":"NEW","time":40,"version":2,"step":1,"page":6}.
     */
    public String toListString(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('{');
        stringBuilder.append("\"").append(TYPE).append("\":\"").append(type).append('"');
        stringBuilder.append(",\"").append(TIME).append("\":").append(time);

        if (type == ACTION_TYPE.NEW) stringBuilder.append(",\"").append(VERSION).append("\":").append(version);
        if (version == IMAGE_VERSION || type == ACTION_TYPE.JUMP)
            stringBuilder.append(",\"").append(PAGE).append("\":").append(page);
        else {
            if (version == HTML5_VERSION) {
                stringBuilder.append(",\"").append(STEP).append("\":").append(step);
                stringBuilder.append(",\"").append(PAGE).append("\":").append(page);
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    /**
     * On a JSONException the object built so far is returned. It is empty if toString failed to
     * parse, or the parsed record without userId if the put failed.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(toString());
            jsonObject.put(USER_ID, Settings.getUserInfo().getUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public int getNppId() {
        return nppId;
    }

    public void setNppId(int nppId) {
        this.nppId = nppId;
    }

    public ACTION_TYPE getType() {
        return type;
    }

    public void setType(ACTION_TYPE type) {
        this.type = type;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (this == o) result = true;
        else if (o instanceof ActionBean) {
            ActionBean that = (ActionBean) o;
            // Times 1000 and 1240 still match, while 1000 and 1300 do not.
            result = getNppId() == that.getNppId()
                    && getPage() == that.getPage()
                    && getStep() == that.getStep()
                    && getVersion() == that.getVersion()
                    && getType() == that.getType();
            if(result){
                Log.d("action","time offset:"+ Math.abs(getTime() - that.getTime()));
                result = Math.abs(getTime() - that.getTime()) <= 250;
            }
        }

        return result;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. type is written as
        // its ordinal, with -1 for null.
        dest.writeInt(this.nppId);
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeInt(this.page);
        dest.writeInt(this.time);
        dest.writeInt(this.step);
        dest.writeInt(this.version);
        dest.writeString(this.source);
    }

    protected ActionBean(Parcel in) {
        this.nppId = in.readInt();
        int tmpType = in.readInt();
        // The ordinal lookup means the order of the ACTION_TYPE constants must not change while
        // parcels written by this code are read.
        this.type = tmpType == -1 ? null : ACTION_TYPE.values()[tmpType];
        this.page = in.readInt();
        this.time = in.readInt();
        this.step = in.readInt();
        this.version = in.readInt();
        this.source = in.readString();
    }

    public enum ACTION_TYPE {
        /**
         * Each constant carries the wire string that toString returns and parse matches. Several
         * differ from the constant name: PRE is "PREVIOUS", RECO is "RECONNECT", PAGE is "P", and
         * PAUSE is lowercase "pause".
         */
        NEW("NEW"), NEXT("NEXT"), PRE("PREVIOUS"), PAUSE("pause"), END("END"), JUMP("JUMP"), RECO("RECONNECT"), TEST("TEST"), PAGE("P");

        private String type;

        ACTION_TYPE(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return this.type;
        }

        /**
         * Matching is case-sensitive against the wire strings. Null, empty or unrecognised input
         * returns null, so "PRE" or "PAUSE" parse to null.
         */
        public static ACTION_TYPE parse(String type) {
            ACTION_TYPE action_type = null;
            if (type != null && !type.isEmpty()) {
                if (type.equals(ACTION_TYPE.NEW.toString())) action_type = ACTION_TYPE.NEW;
                else if (type.equals(ACTION_TYPE.NEXT.toString())) action_type = ACTION_TYPE.NEXT;
                else if (type.equals(ACTION_TYPE.PRE.toString())) action_type = ACTION_TYPE.PRE;
                else if (type.equals(ACTION_TYPE.PAUSE.toString())) action_type = ACTION_TYPE.PAUSE;
                else if (type.equals(ACTION_TYPE.END.toString())) action_type = ACTION_TYPE.END;
                else if (type.equals(ACTION_TYPE.JUMP.toString())) action_type = ACTION_TYPE.JUMP;
                else if (type.equals(ACTION_TYPE.RECO.toString())) action_type = ACTION_TYPE.RECO;
                else if (type.equals(ACTION_TYPE.PAGE.toString())) action_type = ACTION_TYPE.PAGE;
                else if (type.equals(ACTION_TYPE.TEST.toString())) action_type = ACTION_TYPE.TEST;
            }
            return action_type;
        }
    }

}

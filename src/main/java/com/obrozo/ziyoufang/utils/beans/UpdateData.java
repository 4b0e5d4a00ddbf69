/*
 * Reads newline-separated key=value text into update and server settings that callers read through
 * getters. The constructor splits the text into lines and passes them to analysisData, which
 * matches each key and stores its value. A version value goes on to parseIntArray and update text
 * to checkUpdateInfo, so both derived forms exist once construction ends. Keys that never appear
 * keep their field defaults, and rightData says whether any lines were seen.
 */
package com.obrozo.ziyoufang.utils.beans;

import java.util.Arrays;

public class UpdateData {
    /**
     * split takes a regex, so the dot is escaped here, while VERSION_CON is the plain dot used for
     * the contains test.
     */
    private static final String VERSION_SPLIT="\\.";
    private static final String VERSION_CON=".";
    /**
     * As a regex this matches a literal backslash followed by n, the two-character escape that
     * checkUpdateInfo turns into a real line break.
     */
    private static final String NEW_LINE="\\\\n";
    /**
     * A value spelled exactly as the text null is treated like an empty value and skipped.
     */
    private static final String NULL="null";

    private boolean forceUpdate=false;//是否强制更新，默认否
    private String updateInfo;
    private boolean notify=true;//是否发送通告，默认是
    private String aboutUs;
    private String appDownloadUrl;
    private String agreement;
    private boolean closeWhenNotUpdate=false;//强制更新时，不更新则关闭，默认否
    private String forceUpdateInfo="不更新的话，可能会有不可预料的问题哦~";
    private String socketAddress;
    private int socketPort;
    private String htmlShareUrl;
    private String imageShareUrl;
    private String playHtmlUrl;
    private int[] versions;
    private String version;

    /**
     * True once the constructor got non-empty text that split into at least one line, even if no
     * known key was found in it.
     */
    private boolean rightData;

    private static final String FORCE_UPDATE="forceUpdate";
    private static final String ABOUT_US="aboutUs";
    private static final String AGREEMENT="agreement";
    private static final String CLOSE_WHEN_NOT_UPDATE="closeWhenNotUpdate";
    private static final String VERSION="version";
    private static final String UPDATE_INFO="updateInfo";
    private static final String NOTIFY="notify";
    private static final String FORCE_UPDATE_INFO="forceUpdateInfo";
    private static final String SOCKET_ADDR="socketAddress";
    private static final String SOCKET_PORT="socketPort";
    private static final String PLAY_HTML_URL = "playHtmlUrl";
    private static final String HTML_SHARE_URL = "htmlShareUrl";
    private static final String IMAGE_SHARE_URL = "imageShareUrl";
    private static final String APP_DOWNLOAD_URL = "appDownloadUrl";
    private static final String SPLIT="=";

    public UpdateData(String updateData){
        if(updateData==null||updateData.isEmpty()) {
            rightData=false;
            return;
        }
        // split drops trailing empty strings, so input made only of line breaks gives an empty
        // array and rightData stays false.
        String arr[]=updateData.split("\n");
        if(arr!=null&&arr.length>0) {
            analysisData(arr);
            rightData=true;
        }else rightData=false;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isNotify() {
        return notify;
    }

    public boolean isRightData() {
        return rightData;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public int[] getVersions() {
        return versions;
    }

    public int getSocketPort(){return socketPort;}

    public String getSocketAddress(){return socketAddress;}

    public String getHtmlShareUrl(){return htmlShareUrl;}

    public String getImageShareUrl(){return imageShareUrl;}

    public String getPlayHtmlUrl(){return playHtmlUrl;}

    public String getAppDownloadUrl(){return appDownloadUrl;}

    public String getAboutUs() {
        return aboutUs;
    }

    public String getAgreement() {
        return agreement;
    }

    public boolean isCloseWhenNotUpdate() {
        return closeWhenNotUpdate;
    }

    public String getForceUpdateInfo() {
        return forceUpdateInfo;
    }

    /**
     * Returns one version part, or -1 when the index is negative, past the end, or no dotted
     * version was parsed; for version 1.2.10, index 2 gives 10 and index 3 gives -1.
     */
    public int getVersions(int index){
        if(index<0||versions==null||versions.length<=index) return -1;
        return versions[index];
    }

    /**
     * Resets only the version fields and the update text; every other setting stays as parsed.
     */
    public void clear(){
        versions=null;
        version=null;
        updateInfo=null;
    }

    private void analysisData(String[] s) {
        String key,value;
        String temp[];
        for(String t:s){
            // The limit of 2 splits at the first equals sign only, so the line a=b?c=d gives key a
            // and value b?c=d; lines without an equals sign are skipped.
            temp=t.split(SPLIT,2);
            if(temp.length!=2) continue;
            key=temp[0];
            value=temp[1];
            // Empty or null-text values are skipped, so the field keeps its default or an earlier
            // line's value; a later non-empty line with the same key overwrites an earlier one.
            if(isNull(value)) continue;
            if(key.equals(VERSION)){
                version=value;
                parseIntArray();
            }else if(key.equals(FORCE_UPDATE)){
                try{
                    // parseBoolean yields true only for true in any letter case, so a value such
                    // as yes or 1 sets false.
                    forceUpdate=Boolean.parseBoolean(value);
                }catch (Exception e){
                    forceUpdate=false;
                }
            }else if(key.equals(UPDATE_INFO)){
                updateInfo=value;
                checkUpdateInfo();
            }else if(key.equals(NOTIFY)){
                try{
                    notify=Boolean.parseBoolean(value);
                }catch(Exception e){
                    notify=false;
                }
            }else if(key.equals(SOCKET_ADDR)){
                socketAddress=value;
            }else if(key.equals(SOCKET_PORT)){
                try {
                    // A value that is not a whole number, such as 80a, sets the port to -1, while
                    // a missing key leaves it at 0.
                    socketPort = Integer.parseInt(value);
                }catch (Exception e){
                    socketPort=-1;
                    e.printStackTrace();
                }
            }else if(key.equals(HTML_SHARE_URL)){
                htmlShareUrl=value;
            }else if(key.equals(IMAGE_SHARE_URL)){
                imageShareUrl=value;
            }else if(key.equals(PLAY_HTML_URL)){
                playHtmlUrl=value;
            }else if(key.equals(APP_DOWNLOAD_URL)){
                appDownloadUrl=value;
            }else if(key.equals(ABOUT_US)){
                aboutUs=value;
            }else if(key.equals(AGREEMENT)){
                agreement=value;
            }else if(key.equals(CLOSE_WHEN_NOT_UPDATE)){
                try{
                    closeWhenNotUpdate=Boolean.parseBoolean(value);
                }catch (Exception e){
                    closeWhenNotUpdate=false;
                }
            }else if(key.equals(FORCE_UPDATE_INFO)){
                forceUpdateInfo=checkedString(value);
            }
        }
    }

    private void parseIntArray() {
        // Only a version containing a dot is parsed; a single number such as 3 leaves versions as
        // it was, null if no dotted version came before.
        if(version.contains(VERSION_CON)){
            String[] versionStrs=version.split(VERSION_SPLIT);
            int length=versionStrs.length;
            versions=new int[versionStrs.length];
            for(int i=0;i<length;i++){
                try{
                    // A part that is not a number stays 0, so 1.x.3 gives [1, 0, 3]; a trailing
                    // dot adds nothing because split drops the empty last part.
                    versions[i]=Integer.parseInt(versionStrs[i]);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private String checkedString(String value) {
        return isNull(value)?null:value;
    }

    private boolean isNull(String value){
        return value==null||value.isEmpty()||value.equals(NULL);
    }

    /**
     * Unescapes the update text so it can show on several lines: the literal text a\nb becomes a,
     * a line break, and b. The replacement runs only when a backslash is present.
     */
    private void checkUpdateInfo(){
        if(isNull(updateInfo)){
            updateInfo=null;
        }else if(updateInfo.contains("\\")) updateInfo=updateInfo.replaceAll(NEW_LINE,"\n");
    }

    @Override
    public String toString() {
        return "UpdateData{" +
                "aboutUs='" + aboutUs + '\'' +
                ", version='" + version + '\'' +
                ", forceUpdate=" + forceUpdate +
                ", updateInfo='" + updateInfo + '\'' +
                ", notify=" + notify +
                ", closeWhenNotUpdate=" + closeWhenNotUpdate +
                ", forceUpdateInfo='" + forceUpdateInfo + '\'' +
                ", socketAddress='" + socketAddress + '\'' +
                ", socketPort=" + socketPort +
                ", versions=" + Arrays.toString(versions) +
                ", htmlShareUrl='" + htmlShareUrl + '\'' +
                ", imageShareUrl='" + imageShareUrl + '\'' +
                ", playHtmlUrl='" + playHtmlUrl + '\'' +
                ", appDownloadUrl='" + appDownloadUrl + '\'' +
                ", agreement='" + agreement + '\'' +
                ", rightData=" + rightData +
                '}';
    }
}

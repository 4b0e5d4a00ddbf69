/*
 * Keeps one process-wide record of a recording session, holding its status, record number, network
 * flag, a time value and an id, and persists it as a small key=value text file named after the id
 * under the app's record folder. The no-argument getInstance rebuilds state: it asks FileUtils for
 * a status file name, reads that file through a callback, and parses it line by line. It then
 * checks that the matching .amr audio files exist, downgrades the status if they do not, and
 * writes the result back. The id-taking getInstance starts empty, to be filled by setters and
 * saved with saveStatusFile. clear deletes the file and drops the singleton, and the class also
 * travels between components as a Parcelable.
 */
package com.obrozo.ziyoufang.utils.npp;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrozo.ziyoufang.utils.FileString;
import com.obrozo.ziyoufang.utils.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class NppStatus implements FileString, Parcelable {
    /**
     * Computed once, when the class loads, from the app path FileUtils reports at that moment.
     */
    private static String RecordPath = FileUtils.getInstance().getAPPPATH() + "/record";
    private static final String STATUS = "status";
    private static final String RECORD_NUM = "recordNum";
    private static final String THROUGH_NET = "throughNet";
    private static final String TIME = "time";
    public static final String KEY = "NppStatus";
    /**
     * volatile lets the double-checked locking in both getInstance methods hand other threads a
     * fully built object.
     */
    private static volatile NppStatus instance;

    private Status status;
    private int recordNum;
    private String nppId;
    private boolean throughNet;
    private int time;

    private FileUtils fileUtils;

    /**
     * With no status file, the status is UNKNOWN and nppId stays null, so saveStatusFile later
     * writes nothing.
     */
    private NppStatus() {
        fileUtils = FileUtils.getInstance();
        String file = fileUtils.getNppStatusFileInThread();
        if(file==null) {
            status = Status.UNKNOWN;
        } else {
            // The id is the file name up to its last ".status"; for example "abc.status" gives
            // "abc".
            nppId = file.substring(0, file.lastIndexOf(".status"));
            readStatusFile();
        }
    }

    /**
     * Only the id is set; status stays null and the numbers stay zero until setters fill them.
     */
    private NppStatus(String nppId) {
        fileUtils = FileUtils.getInstance();
        this.nppId = nppId;
    }

    public static NppStatus getInstance() {
        if(instance == null) {
            synchronized (NppStatus.class) {
                if(instance == null) {
                    instance = new NppStatus();
                }
            }
        }
        return instance;
    }

    /**
     * When an instance already exists, the nppId argument is ignored and the existing object is
     * returned.
     */
    public static NppStatus getInstance(String nppId) {
        if(instance == null) {
            synchronized (NppStatus.class) {
                if (instance == null) {
                    instance = new NppStatus(nppId);
                }
            }
        }
        return instance;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getRecordNum() {
        return recordNum;
    }

    public void setRecordNum(int recordNum) {
        this.recordNum = recordNum;
    }

    public String getNppId() {
        return nppId;
    }

    public void setNppId(String nppId) {
        this.nppId = nppId;
    }

    public boolean isThroughNet() {
        return throughNet;
    }

    public void setThroughNet(boolean throughNet) {
        this.throughNet = throughNet;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void clear() {
        fileUtils.deleteFile(RecordPath + "/" + nppId + ".status");
        release();
    }

    /**
     * Clearing the static reference makes the next getInstance build a fresh object. This object
     * keeps no FileUtils, so its file methods cannot be used afterwards.
     */
    public void release() {
        fileUtils = null;
        instance = null;
    }

    /**
     * Writes, for example, "status=RECORDING\nthroughNet=true\ntime=30\nrecordNum=2" to
     * <nppId>.status under RecordPath. recordNum is written only while recording.
     */
    public void saveStatusFile() {
        if(status == Status.UNKNOWN || nppId == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(STATUS).append('=').append(status.toString())
                .append('\n').append(THROUGH_NET).append('=').append(throughNet)
                .append('\n').append(TIME).append('=').append(time);
        if(status == Status.RECORDING) {
            sb.append('\n').append(RECORD_NUM).append('=').append(recordNum);
        }
        fileUtils.saveFile(sb.toString().getBytes(), RecordPath, nppId + ".status", false, null);
    }

    private void readStatusFile() {
        fileUtils.readFileInThread(RecordPath + "/" + nppId + ".status", new FileUtils.FileReadListener() {
            @Override
            public void readSuccess(InputStream is) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int i;
                    // Copies one byte at a time until read returns -1; toString then decodes the
                    // bytes with the platform default charset.
                    while (true) {
                        i = is.read();
                        if (i == -1)
                            break;
                        baos.write(i);
                    }
                    // Parsing must come before checkAudioFile, which ends by saving, so the
                    // corrected status is what gets written back. Any exception along the way
                    // marks the status UNKNOWN.
                    processFileString(baos.toString());
                    checkAudioFile();
                    baos.close();
                } catch (Exception e) { // error format
                    e.printStackTrace();
                    status = Status.UNKNOWN;
                }
            }

            @Override
            public void readFailed(String errorInfo) {
                status = Status.UNKNOWN;
            }
        });
    }

    /**
     * A RECORDING state needs <id>_<recordNum>.amr, for example "abc_2.amr" for id "abc" and
     * record 2. If that file is missing but <id>.amr exists, the status is treated as FINISH;
     * otherwise it becomes UNKNOWN. FINISH needs <id>.amr.
     */
    private void checkAudioFile() {
        if(status == Status.RECORDING) {
            if(!fileUtils.exist(RecordPath + "/" + nppId + "_" + recordNum + ".amr")) {
                if (fileUtils.exist(RecordPath + "/" + nppId + ".amr")) {
                    status = Status.FINISH;
                } else {
                    status = Status.UNKNOWN;
                }
            }
        } else if(status == Status.FINISH) {
            if(!fileUtils.exist(RecordPath + "/" + nppId + ".amr")) {
                status = Status.UNKNOWN;
            }
        }
        saveStatusFile();
    }

    private void processFileString(String content) {
        if(content==null || content.isEmpty()) {
            status = Status.UNKNOWN;
            return;
        }
        // Splitting on "\n" stops at the first line processString rejects, so later keys are not
        // read.
        if(content.contains("\n")) {
            String[] contents = content.split("\n");
            for(int i=0,l=contents.length; i<l; i++) {
                if(!processString(contents[i])) {
                    break;
                }
            }
        } else {
            processString(content);
        }
    }

    /**
     * Returns false for a line without '=' or with a number that fails to parse; for example
     * "time=abc" sets UNKNOWN and stops parsing. Unknown keys still return true. The split limit
     * of 2 keeps any later '=' in the value. Boolean.parseBoolean yields false for anything except
     * "true" in any letter case.
     */
    private boolean processString(String string) {
        boolean flag = false;
        if(string.contains("=")) {
            String[] s = string.split("=", 2);
            if(STATUS.equals(s[0])) {
                status = Status.parse(s[1]);
            } else if(RECORD_NUM.equals(s[0])) {
                try {
                    recordNum = Integer.parseInt(s[1]);
                } catch (Exception e) {
                    status = Status.UNKNOWN;
                    return flag;
                }
            } else if(THROUGH_NET.equals(s[0])) {
                try {
                    throughNet = Boolean.parseBoolean(s[1]);
                } catch (Exception e) {
                    status = Status.UNKNOWN;
                    return flag;
                }
            } else if(TIME.equals(s[0])) {
                try {
                    time = Integer.parseInt(s[1]);
                } catch (Exception e) {
                    status = Status.UNKNOWN;
                    return flag;
                }
            }
            flag = true;
        }
        return flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null status is written as -1. The write order must match the reads in the Parcel
        // constructor.
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeInt(this.recordNum);
        dest.writeByte(this.throughNet ? (byte) 1 : (byte) 0);
        dest.writeInt(this.time);
        dest.writeString(this.nppId);
    }

    protected NppStatus(Parcel in) {
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : Status.values()[tmpStatus];
        this.recordNum = in.readInt();
        this.throughNet = in.readByte() != 0;
        this.time = in.readInt();
        this.nppId = in.readString();
        // FileUtils is not parcelled, so it is fetched again here.
        fileUtils = FileUtils.getInstance();
    }

    public static final Parcelable.Creator<NppStatus> CREATOR = new Parcelable.Creator<NppStatus>() {
        @Override
        public NppStatus createFromParcel(Parcel source) {
            return new NppStatus(source);
        }

        @Override
        public NppStatus[] newArray(int size) {
            return new NppStatus[size];
        }
    };

    public static enum Status {
        UNKNOWN("UNKNOWN"),
        RECORDING("RECORDING"),
        FINISH("FINISH");

        private String string;

        Status(String s) {
            string = s;
        }

        @Override
        public String toString() {
            return string;
        }

        /**
         * Matching is exact and case-sensitive; any other text, null or empty gives UNKNOWN.
         */
        public static Status parse(String s) {
            if(s==null || s.isEmpty()) {
                return UNKNOWN;
            }
            if(s.equals(RECORDING.toString())) {
                return RECORDING;
            }
            if(s.equals(FINISH.toString())) {
                return FINISH;
            }
            return UNKNOWN;
        }
    }
}

/*
 * Reads and writes files under app-managed directories: images, streams and byte arrays are saved,
 * and files are read, listed, moved, copied and tagged with marker files. Most work has two entry
 * points. The plain method queues a task on the singleton's shared thread pool, and that task
 * calls the matching ...InThread method, which does the I/O on the calling thread. Results come
 * back through FileSaveListener, FileReadListener or AudioListListener callbacks, which run on
 * whatever thread did the work. APPPATH and APPCACHE are filled lazily from Settings and cached on
 * the singleton. A few byte helpers, such as gzip detection and hex formatting, sit alongside.
 */
package com.obrozo.ziyoufang.utils.file;

import android.graphics.Bitmap;
import android.os.StatFs;

import com.obrozo.ziyoufang.utils.ActivityString;
import com.obrozo.ziyoufang.utils.other.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class FileUtils implements ActivityString {
    private static final boolean DEBUG = false;

    /**
     * Size of the fixed pool, so at most two queued file tasks run at the same time.
     */
    private static final int defaultThreadNum = 2;

    private static FileUtils instance;

    /**
     * Suffix appended to a name to form the marker file that createNppDoneFile and doneFileExist
     * share.
     */
    private static String DONE = "done";
    private ExecutorService executorService;

    private String APPPATH;
    private String APPCACHE;

    private FileUtils() {
    }

    /**
     * Builds the instance and its pool on the first call and reuses both afterwards; every
     * asynchronous method in this class posts to that same pool.
     */
    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
            instance.executorService = Executors.newFixedThreadPool(defaultThreadNum);
        }
        return instance;
    }

    /**
     * Returns at once; the bitmap is written on a pool thread, and fl hears the outcome there.
     */
    public void saveImage(final Bitmap img, final String fileName, final int quality, final FileSaveListener fl) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                saveImageInThread(img, fileName, quality, fl);

            }
        });
    }


    public void saveImage(final Bitmap img, final String fileName, final FileSaveListener l) {
        // Uses a fixed quality of 80 when the caller gives none.
        saveImage(img, fileName, 80, l);
    }

    /**
     * Creates missing parent directories and removes any existing file, then writes the bitmap as
     * PNG. A null bitmap is reported as "bitmap is null" rather than thrown.
     */
    public void saveImageInThread(Bitmap img, String fileName, int quality, FileSaveListener fl) {
        if (img != null) {
            File imgFile = new File(fileName);
            File dirFile = imgFile.getParentFile();
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            if (imgFile.exists()) {
                imgFile.delete();
            }
            try {
                FileOutputStream bos = new FileOutputStream(imgFile);
                img.compress(Bitmap.CompressFormat.PNG, quality, bos);
                bos.flush();
                bos.close();
                if (fl != null) {
                    fl.saveSuccess(fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (fl != null) {
                    fl.saveFail(e.toString());
                }
            }
        } else {
            if (fl != null) {
                fl.saveFail("bitmap is null");
            }
        }
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes and never closes inputStream, so the caller
     * keeps ownership of it. An existing file of length 0 is deleted and rewritten.
     */
    public void saveFileInThread(InputStream inputStream, String filePath, String fileName, FileSaveListener l) {
        if (inputStream != null) {
            File dirFile = new File(filePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File file = new File(filePath + "/" + fileName);
            if (file.exists()) {
                if (getSize(file) <= 0) {
                    file.delete();
                } else {
                    // without a listener an existing file is overwritten
                    if (l != null) {
                        l.saveFail("fileexist");
                        return;
                    }
                }
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                int count;
                byte[] buffer = new byte[1024];
                while ((count = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    if (l != null) {
                        // count is the size of this chunk only, not a running total. A 2500-byte
                        // stream gives calls of 1024, 1024 and 452, so a listener must sum them to
                        // show progress.
                        l.saveProgress(count);
                    }
                }
                fos.flush();
                if (l != null) {
                    l.saveSuccess(filePath + "/" + fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (l != null) {
                    l.saveFail(e.toString());
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (l != null) {
                l.saveFail("input stream is null");
            }
        }
    }


    /**
     * Like the four-argument variant, except delete alone decides whether an existing file is
     * replaced. When the file exists and delete is false, l is called directly, so a listener is
     * required in that case.
     */
    public void saveFileInThread(InputStream inputStream, boolean delete, String filePath, String fileName, FileSaveListener l) {
        if (inputStream != null) {
            File dirFile = new File(filePath);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            File file = new File(filePath + "/" + fileName);
            if (file.exists()) {
                if (!delete) {
                    l.saveFail("fileexist");
                    return;
                } else {
                    file.delete();
                }
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                int count;
                byte[] buffer = new byte[1024];
                while ((count = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    if (l != null) {
                        l.saveProgress(count);
                    }
                }
                fos.flush();
                if (l != null) {
                    l.saveSuccess(filePath + "/" + fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (l != null) {
                    l.saveFail(e.toString());
                }
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (l != null) {
                l.saveFail("input stream is null");
            }
        }
    }

    /**
     * Marker that changeTempToOfficial strips to turn a temporary download into its final name.
     */
    public static final String tempSuffix = ".tmp";

    /**
     * With temp set, writes to fileName + ".tmp", replacing any earlier temp file, and reports
     * that temp path on success. The caller can later pass it to changeTempToOfficial. Without
     * temp, it defers to the overwrite-guarded variant.
     */
    public void saveFileInThread(InputStream inputStream, String filePath, String fileName, boolean temp, FileSaveListener l) {
        if (!temp) {
            saveFileInThread(inputStream, filePath, fileName, l);
        } else {
            if (inputStream != null) {
                File dirFile = new File(filePath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                String absFileName = filePath + "/" + fileName + tempSuffix;
                File file = new File(absFileName);
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    int count;
                    byte[] buffer = new byte[1024];
                    while ((count = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                        if (l != null) {
                            l.saveProgress(count);
                        }
                    }
                    fos.flush();
                    if (l != null) {
                        l.saveSuccess(absFileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (l != null) {
                        l.saveFail(e.toString());
                    }
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (l != null) {
                    l.saveFail("input stream is null");
                }
            }
        }
    }

    /**
     * Cuts the name at the first ".tmp" and renames the file to the result, so "/d/a.mp3.tmp"
     * becomes "/d/a.mp3". It returns false if the name has no ".tmp", the file is missing or the
     * rename fails. Because the cut is at the first occurrence, "/d.tmp/f.tmp" would become "/d".
     */
    public boolean changeTempToOfficial(String absFileName) {
        boolean result = false;
        if (absFileName.contains(FileUtils.tempSuffix)) {
            File file = new File(absFileName);
            if (file.exists()) {
                String officialName = absFileName.substring(0, absFileName.indexOf(tempSuffix));
                result = file.renameTo(new File(officialName));
            }
        }
        return result;
    }


    public void saveFile(final byte[] bytes, final String filePath, final String fileName, final boolean append, final FileSaveListener l) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                saveFileInThread(bytes, filePath, fileName, append, l);

            }
        });
    }


    /**
     * With append true, bytes are added to the end of any existing file; otherwise the file is
     * truncated first. A null or empty array is reported as "null" and nothing is written.
     */
    public void saveFileInThread(byte[] bytes, String filePath, String fileName, boolean append, FileSaveListener l) {
        if (bytes != null && bytes.length > 0) {
            File file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            File target = new File(filePath, fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(target, append);
                fos.write(bytes);
                fos.flush();
                if (l != null) {
                    l.saveSuccess(filePath + "/" + fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (l != null) {
                    l.saveFail(e.toString());
                }
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (l != null) {
                l.saveFail("null");
            }
        }
    }


    /**
     * Reads a two-byte header through a buffered wrapper and compares it with the gzip magic 0x1f
     * 0x8b (0x8b1f as getShort reads it). Returns null if reading the header throws; otherwise it
     * returns the buffered wrapper, reset to the start, or a GZIPInputStream over it.
     */
    public InputStream getInputStreamFromGzip(InputStream is) {
        BufferedInputStream bis = new BufferedInputStream(is);
        // The mark covers the two header bytes, so reset can rewind the buffer and the returned
        // stream still starts at the first byte.
        bis.mark(2);
        byte[] header = new byte[2];

        short head = 0;
        InputStream inputStream = bis;
        try {
            int result = bis.read(header);
            bis.reset();
            head = getShort(header, 0);
            if (result != -1 && head == (short) 0x8b1f) {
                inputStream = new GZIPInputStream(bis);
            }
        } catch (Exception e) {
            e.printStackTrace();
            inputStream = null;
        } finally {
            try {
                if (inputStream == null) {
                    bis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return inputStream;
    }

    public void readAppPathFile(final String fileName, final FileReadListener frl) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                readAppPathFileInThread(fileName, frl);
            }
        });
    }

    /**
     * Calls getAPPPATH first so that the APPPATH field is filled before it is read.
     */
    public void readAppPathFileInThread(String fileName, FileReadListener frl) {
        getAPPPATH();
        readFileInThread(APPPATH + "/" + fileName, frl);
    }

    /**
     * Hands the open stream to frl and closes it as soon as readSuccess returns, so the listener
     * must consume it inside the callback. A missing path is reported as "filenotfound"; frl must
     * not be null.
     */
    public void readFileInThread(final String fileName, final FileReadListener frl) {
        File dirFile = new File(fileName);
        if (!dirFile.exists()) {
            frl.readFailed("filenotfound");
        } else {
            try {
                FileInputStream fis = new FileInputStream(dirFile);
                frl.readSuccess(fis);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                frl.readFailed(e.toString());
            }
        }
    }

    /**
     * Calls l on a pool thread, and the list it passes may be null.
     */
    public void getAudioList(final AudioListListener l) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                List<String> list = getAudioListInThread();
                l.getAudioList(list);
            }
        });
    }

    /**
     * Returns null when the record directory is missing or cannot be listed. Otherwise it returns
     * the names that contain ".amr" anywhere, which may be an empty list.
     */
    public List<String> getAudioListInThread() {
        List<String> audioName = null;
        getAPPPATH();
        String path = APPPATH + "/record";
        File file = new File(path);
        if (file.exists()) {
            File[] audios = file.listFiles();
            if (audios != null) {
                audioName = new ArrayList<>();
                for (File audio : audios) {
                    String name = audio.getName();
                    if (name.contains(".amr")) {
                        audioName.add(name);
                    }
                }
            }
        }
        return audioName;
    }

    /**
     * Returns the first name in record containing ".status", in the order listFiles gives, or null
     * if the directory is missing or holds no such entry.
     */
    public String getNppStatusFileInThread() {
        getAPPPATH();
        String path = APPPATH + "/record";
        File file = new File(path);
        String name = null;
        if (!file.exists()) {
            return name;
        } else {
            File[] files = file.listFiles();
            if (files != null) {
                for (File audio : files) {
                    name = audio.getName();
                    if (name.contains(".status")) {
                        return name;
                    }
                }
            }
        }
        return null;
    }

    public interface AudioListListener {
        void getAudioList(List<String> files);
    }

    /**
     * Whether the delete succeeded is not reported.
     */
    public void deleteFile(String fileName) {
        File f = new File(fileName);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns false when the source is missing or is a directory. Otherwise the result is that of
     * renameTo, and the destination directory is created first if needed.
     */
    public boolean moveFile(String srcFileName, String destDirName, String fileName) {

        File srcFile = new File(srcFileName);

        if (!srcFile.exists() || !srcFile.isFile()) {
            return false;
        }

        // 判断目标文件所在的目录是否存在
        File destDir = new File(destDirName);
        if (!destDir.exists()) {
            // 如果目标文件所在的目录不存在，则创建目录
            destDir.mkdirs();
        }

        // 移动文件
        return srcFile.renameTo(new File(destDirName + File.separator + fileName));
    }

    /**
     * Overwrites any existing destination file, and returns true only after the whole source has
     * been copied. Both streams are closed in finally, output first.
     */
    public boolean copyFile(String src, String destDir, String fileName) {

        File scrFile = new File(src);

        if (!scrFile.exists() || !scrFile.isFile()) {
            return false;
        }

        File deDir = new File(destDir);
        if (!deDir.exists()) {
            deDir.mkdirs();
        }

        File destFile = new File(destDir, fileName);

        InputStream input = null;
        FileOutputStream output = null;

        try {
            input = new FileInputStream(scrFile);
            output = new FileOutputStream(destFile);

            byte[] bytes = new byte[1024];

            int c;
            while ((c = input.read(bytes)) != -1) {
                output.write(bytes, 0, c);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 for a missing file, so callers can tell "absent" from an empty file, which
     * returns 0.
     */
    public long getSize(File file) {
        long size = -1;
        if (!file.exists()) {
            return size;
        } else {
            size = file.length();
        }
        return size;
    }

    public long getSize(String name) {
        File f = new File(name);
        return getSize(f);
    }

    /**
     * Fetches from Settings on each call until a non-empty value comes back, then caches it for
     * the life of the singleton.
     */
    public String getAPPPATH() {
        if (APPPATH == null || APPPATH.isEmpty()) {
            APPPATH = Settings.getAppPath();
        }
        return APPPATH;
    }

    public interface FileSaveListener {
        void saveSuccess(String path);

        void saveFail(String error);

        void saveProgress(int count);
    }

    public interface FileReadListener {
        void readSuccess(InputStream inputStream);

        void readFailed(String error);
    }

    /**
     * Cached in the same way as getAPPPATH.
     */
    public String getAppCache() {
        if (APPCACHE == null || APPCACHE.isEmpty()) {
            APPCACHE = Settings.getAppCache();
        }
        return APPCACHE;
    }

    public boolean exist(String path) {
        return new File(path).exists();
    }

    /**
     * Creates an empty marker file named name + "done" inside path, so "song" becomes "songdone".
     * createNewFile does not create missing parent directories, and an IOException is only
     * printed.
     */
    public void createNppDoneFile(String path, String name) {
        File f = new File(path, name + DONE);
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks for the same marker name that createNppDoneFile builds.
     */
    public boolean doneFileExist(String path, String name) {
        File f = new File(path, name + DONE);
        return f.exists();
    }

    /**
     * Little-endian: b[index] is the low byte and b[index+1] the high byte. The mask on the low
     * byte stops sign extension from overwriting the high bits. For {0x1f, 0x8b}, this gives
     * 0xFFFF8B1F, which the cast to short turns into 0x8b1f.
     */
    public short getShort(byte[] b, int index) {
        return (short) (((b[index + 1] << 8) | b[index + 0] & 0xff));
    }

    /**
     * Concatenates signed decimal values with no separator, so {1, -1} gives "1-1".
     */
    public String getAllByte(byte[] b) {
        int len = b.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(b[i]);
        }
        return sb.toString();
    }

    /**
     * Returns null for a null or empty array. Otherwise each byte becomes two lowercase hex
     * digits, padded with a leading zero, so {0x0a, -1} gives "0aff".
     */
    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Result is in kilobytes for the volume holding the app path. For example, 1000 free blocks of
     * 4096 bytes give 4096000 / 1024 = 4000.
     */
    public static long getAvailableSpace() {
        String path = Settings.getAppPath();
        StatFs statFs = new StatFs(path);
        int avCounts = statFs.getAvailableBlocks();
        long blockSize = statFs.getBlockSize();
        return (avCounts * blockSize) / 1024;
    }

    public static boolean isAvailableSpaceEnough(int mb) {
        // Kilobytes divided by 1024 gives whole megabytes, rounded down: 4000 KB becomes 3, so a
        // request for 4 MB fails.
        long ava = getAvailableSpace() / 1024;
        return ava >= mb;
    }
}

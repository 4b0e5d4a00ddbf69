/*
 * Stores bitmaps as PNG files in a disk directory and names each file by its URI-encoded url, so
 * the same url always maps to the same file. A single lazily created instance sets up the
 * directory from Settings.getAppCache() and a two-thread pool for asynchronous writes. Lookups
 * either create an empty file when absent or return null.
 */
package com.obrozo.ziyoufang.utils.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.obrozo.ziyoufang.utils.other.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileCache {

    private static final boolean DEBUG = true;
    private static final String TAG = "MemoryCache";

    private static volatile FileCache fileCache;

    public static FileCache getFileCache(Context context) {
        // The second null check inside the lock stops two threads from both initializing. Fields
        // are filled before assignment to the volatile field, so other threads see a complete
        // instance.
        if(fileCache == null) {
            synchronized (FileCache.class) {
                if (fileCache == null) {
                    FileCache cache = new FileCache();
                    init(cache, context);
                    fileCache = cache;
                }
            }
        }
        return fileCache;
    }

    private File cacheDir;
    private static final int defaltThreadNum = 2;
    private ExecutorService executorService;

    private static void init(FileCache fileCache, Context context) {
        // set cache dir
        fileCache.cacheDir = new File(Settings.getAppCache());
        if (!fileCache.cacheDir.exists())
            fileCache.cacheDir.mkdirs();

        fileCache.executorService = Executors.newFixedThreadPool(defaltThreadNum);

    }

    private FileCache() {}


    /**
     * Creates an empty file when none exists, so a non-null result does not mean cached data is
     * present. Returns null if creation throws.
     */
    public File getFile(String url) {
        // If gets explosive, choose other name generating policy(java.security.MessageDigest)
        String filename = Uri.encode(url);
        File f = new File(cacheDir, filename);
        if (DEBUG)
            Log.i(TAG,"cache file:"+f.getAbsolutePath());
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                f = null;
            }
        }
        return f;
    }

    /**
     * Lookup only: null means nothing has been written under this url.
     */
    public File getFileWithoutCreate(String url) {
        // If gets explosive, choose other name generating policy(java.security.MessageDigest)
        String filename = Uri.encode(url);
        File f = new File(cacheDir, filename);
        if (!f.exists()) {
            f = null;
        }
        return f;
    }

    public void put(String url, Bitmap btm) {
        put(url,btm, 80);
    }

    /**
     * Replaces any old file synchronously on the calling thread; errors are printed and swallowed.
     */
    public void put(String url, Bitmap btm, int quality) {
        String filename = Uri.encode(url);
        File file = new File(cacheDir, filename);
        if (file.exists())
            file.delete();
        try {
            FileOutputStream bos = new FileOutputStream(file);
            btm.compress(Bitmap.CompressFormat.PNG, quality, bos);
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Performs the same write on the pool. The listener runs on a pool thread, and the returned
     * Runnable has already been queued, so running it again writes again.
     */
    public Runnable put(String url, final Bitmap btm, final int quality, final FileUtils.FileSaveListener l) {
        final String tkey = Uri.encode(url);
        Runnable put = new Runnable() {
            @Override
            public void run() {
                File file = new File(cacheDir, tkey);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream bos = new FileOutputStream(file);
                    btm.compress(Bitmap.CompressFormat.PNG, quality, bos);
                    bos.flush();
                    bos.close();
                    if (l != null)
                        l.saveSuccess(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (l != null)
                        l.saveFail(e.toString());
                }
            }
        };
        executorService.execute(put);
        return put;
    }

    /**
     * Deletes only the direct entries of the cache directory.
     */
    public void clear() {
        File[] files = cacheDir.listFiles();
        for (File f : files)
            f.delete();
    }

}

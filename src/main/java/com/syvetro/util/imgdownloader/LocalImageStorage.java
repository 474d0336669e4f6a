/*
 * Stores images as files in one directory, each named by Md5Util.md5 of its URL. A file's
 * last-modified time serves as its last-access time: reads refresh it, expiry compares its age
 * with a ttl, and a time far in the future keeps the file for good. A zero-length file records
 * that a URL was not found. Expired files are dropped when read, or in bulk by purge, which
 * tryPurge runs at most once a day.
 */
package com.syvetro.util.imgdownloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.syvetro.util.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalImageStorage {

    private static final int ONE_DAY = 86400 * 1000;

    /** we use numbers > 0 for millisecond durations */
    public static final long LIVE_FOREVER = Long.MAX_VALUE;

    /**
     * Static and set only by the constructor; with the singleton, the first directory given stays
     * for the whole process.
     */
    private static File storageDir;

    private static LocalImageStorage instance;

    private int maxWidth;

    private int maxHeight;

    /**
     * 单例构造，保证图片文件存储的位置被顺利初始化完毕,调用这个方法，图片文件存储的根目录固定了。
     * 
     * @param dir
     * @param packageName
     * @return
     */
    public synchronized static LocalImageStorage getInstance(String dir, String packageName) {
        if (instance == null) {
            instance = new LocalImageStorage(dir, packageName);
        }

        return instance;
    }

    /**
     * A null or empty dir falls back to /Android/data/<package>/cache/image on external storage.
     */
    private LocalImageStorage(String dir, String packageName) {
        if (dir == null || dir.equals("")) {
            storageDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                    + packageName + "/cache/image");
        } else {
            storageDir = new File(dir);
        }

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
    }

    /**
     * <pre>
     * 控制 图片存贮的图片大小
	 * </pre>
     * 
     * @param maxWidth
     * @param maxHeight
     */
    public void setMaxSize(int maxWidth, int maxHeight) {
        // These bounds apply only to decoding in getBitmap and stay zero until set.
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    /**
     * Every read and write is gated on the external storage state, whatever directory storageDir
     * points to.
     */
    private boolean isStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    private boolean isStorageReadable() {
        return isStorageWritable() || Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    /**
     * 删除时间超过 指定毫秒数的 文件，如果指定的是 LIVE_FOREVER 的话，就是说你这辈子持久保存
     * 
     * @param ttl
     */
    public void purge(long ttl) {
        // Checks only regular files in the top directory; forever files have a negative age and
        // stay, and a ttl of -1 deletes nothing.
        if (!isStorageWritable() || storageDir == null) {
            return;
        }
        File[] files = storageDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                if (!isValid(ttl, file)) {
                    deleteQuietly(file);
                }
            }
        }
    }

    /**
     * <pre>
     * 删除文件，每天最多清理一次。
     * 清理的时候，是针对最近七天访问过的图片文件进行保留。
     * </pre>
     * 
     * @param context
     */
    public void tryPurge(Context context) {
        SharedPreferences sp = context.getSharedPreferences("localStorage", Context.MODE_PRIVATE);
        final String keyLastPurge = "lastPurge";

        long lastPurge = sp.getLong(keyLastPurge, -1);

        // 如果距离上次清除，小于1天，就不再执行清理
        if (Math.abs(System.currentTimeMillis() - lastPurge) > ONE_DAY) {
            // The default of -1 makes the first call purge, and the absolute value also purges
            // when the stored time lies over a day ahead. Example: a purge 30 hours ago gives
            // 108,000,000 > 86,400,000, so files idle over 604,800,000 ms go. The time is saved
            // before purging, so an early return from purge still waits a day.
            sp.edit().putLong(keyLastPurge, System.currentTimeMillis()).commit();
            purge(7L * ONE_DAY);
        }

    }

    private static void deleteQuietly(File file) {
        try {
            file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Same file name as getCachePath, so the network fetch and disk reads meet at one file.
     */
    private File getCacheFile(String url) {
        File file = null;
        if (storageDir != null) {
            String fileName = Md5Util.md5(url);
            file = new File(storageDir, fileName);
        }
        return file;
    }

    public String getCachePath(String url) {
        String path = null;
        if (storageDir != null) {
            String fileName = Md5Util.md5(url);
            path = storageDir.getAbsolutePath() + File.separator + fileName;
        }
        return path;
    }

    /**
     * Returns null on every miss: unreadable storage, no file, no read permission, or an expired
     * file, which is also deleted. The caller's ttl decides expiry, so a forever file stays valid
     * under a 7-day ttl, while reading a normal file with LIVE_FOREVER moves its time ahead and
     * makes it forever too.
     */
    public BitmapResult getBitmap(Context context, String url, long ttl) {
        if (!isStorageReadable()) {
            return null;
        }
        File file = getCacheFile(url);
        if (file != null) {
            if (file.exists()) {
                if (file.canRead()) {
                    if (isValid(ttl, file)) {
                        // new access resets the time to keep the file; a forever file's time lies
                        // ahead, as near to LIVE_FOREVER as the file system stores
                        if (file.lastModified() <= System.currentTimeMillis()) {
                            file.setLastModified(ttl == LIVE_FOREVER ? LIVE_FOREVER : System
                                    .currentTimeMillis());
                        }
                        if (file.length() == 0) {
                            return BitmapResult.createNotFound();
                        } else {
                            // The decoder's output is wrapped as is, and downloadBitmap treats any
                            // non-null result as a disk hit.
                            Bitmap bitmap = ImageFetcher.decodeSampledBitmapFromFile(
                                    file.getAbsolutePath(), maxWidth, maxHeight);
                            return new BitmapResult(bitmap, url, ttl == LIVE_FOREVER);
                        }
                    } else {
                        deleteQuietly(file);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 看看某个文件,是否满足 超时时长限制
     * 
     * @param ttl
     * @param file
     * @return true 仍然有效，false 失效了
     */
    private boolean isValid(long ttl, File file) {
        // A ttl of -1 disables expiry. A forever file has a lastModified set to Long.MAX_VALUE, so
        // its age is negative and never exceeds ttl. Example: with a 7-day ttl, a file touched 8 days
        // ago has age 691,200,000 > 604,800,000 and is invalid.
        long lastAttr = file.lastModified();
        long age = System.currentTimeMillis() - lastAttr;

        // 当时长不为-1 ，且使用时长已经超过了限制
        if (ttl != -1L && age > ttl) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * False when storage is not writable or the file is absent; clearing forever sets the time to
     * now, restarting the normal expiry window.
     */
    protected boolean setForever(Context context, String url, boolean isForever) {
        if (isStorageWritable()) {
            File file = getCacheFile(url);
            try {
                if (!file.exists()) {
                    return false;
                }
                file.setLastModified(isForever ? LIVE_FOREVER : System.currentTimeMillis());
                return true;
            } catch (Exception e) {
                return false;
            }

        } else {
            return false;
        }

    }

    public boolean putBitmap(Context context, String url, Bitmap bitmap, boolean forever) {
        return putBitmap(context, url, new BitmapResult(bitmap, url, forever));
    }

    public boolean putBitmap(Context context, String url, BitmapResult bResult) {

        if (isStorageWritable()) {
            File file = getCacheFile(url);
            try {
                if (bResult.isNotFound()) {
                    // createNewFile leaves an existing file as it is, and true is returned either
                    // way.
                    file.createNewFile();
                    return true;
                } else {
                    // PNG is lossless, so the quality of 90 has no effect; a null bitmap throws
                    // here and ends in the catch.
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // 需要规则化大小
                        bResult.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fos);
                    } finally {
                        fos.close();
                    }

                    // Set after the stream is closed so the write is not the last change to the
                    // time; a normal file keeps its write time as its first access.
                    if (bResult.isLiveForever()) {
                        file.setLastModified(LIVE_FOREVER);
                    }
                    return true;
                }
            } catch (Exception e) {
                // A partly written file would later be read as a broken image.
                deleteQuietly(file);
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Copies the stream in 1 KB chunks into the URL's cache file and returns it, or null when
     * storage is not writable or copying fails. The input stream is left open for the caller.
     */
    public File putStream(Context context, String url, InputStream ins) {
        if (isStorageWritable()) {
            File file = getCacheFile(url);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = ins.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                return file;
            } catch (Exception e) {
                // A partly copied file would later be read as a broken image or a not-found marker.
                deleteQuietly(file);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                }

            }

        }
        return null;
    }
}

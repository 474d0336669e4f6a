/*
 * Keeps one process-wide LruCache of bitmaps, built on first request with double-checked locking
 * on a volatile field and sized to a tenth of the app's memory class in bytes. Entries are weighed
 * by their pixel bytes, so the limit bounds memory rather than entry count. Releasing empties the
 * cache on a new thread but keeps the same instance, so later callers get it back empty.
 */
package com.syvetro.util.imgdownloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.syvetro.util.LogUtils;

public class BitmapCache {
    private static volatile LruCache<String, Bitmap> mLruCache;

    /**
     * The context is read only on the first call; later calls return the existing cache whatever
     * context they pass.
     */
    public static LruCache<String, Bitmap> getLurCache(Context context) {

        if (mLruCache == null) {
            synchronized (LruCache.class) {
                if (mLruCache == null) {
                    // Memory class of the app in megabytes; converted to bytes below.
                    int memClass = ((ActivityManager) context.getSystemService(
                            Context.ACTIVITY_SERVICE)).getMemoryClass();
                    // Use 10% of the available memory for this memory cache.
                    final int cacheSize = 1024 * 1024 * memClass / 10;

                    LogUtils.i("BitmapCache", "LruCache.init, size=" + cacheSize
                            + ", app Total Size=" + memClass);

                    // Example: a memory class of 64 gives 1024 * 1024 * 64 / 10 = 6,710,886 bytes
                    // of budget.
                    mLruCache = new LruCache<String, Bitmap>(cacheSize) {

                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            // The cache size will be measured in bytes rather than number
                            // of items.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                                // Both branches give the same count; an ARGB_8888 bitmap of
                                // 230x300 weighs 920 * 300 = 276,000 bytes.
                                return bitmap.getByteCount();
                            } else {
                                return bitmap.getRowBytes() * bitmap.getHeight();
                            }
                        }

                    };
                }
            }
        }
        return mLruCache;
    }

    /**
     * evictAll runs on another thread, so the cache may not be empty yet when this returns.
     */
    public static void releaseLruCache() {
        if (mLruCache != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mLruCache.evictAll();
                }
            }).start();
        }
    }

}

/*
 * Binds an image URL to an ImageView by trying the shared memory cache, then the disk store, then
 * the network on a background task. While a load runs, the view shows a DownloadedDrawable that
 * weakly points to its task. A new request for the same view cancels a task for a different URL,
 * and a finished task binds its result only if the view still points to it. Results are written
 * back to both caches, with the disk time-to-live chosen per request: seven days, or forever.
 */
package com.syvetro.util.imgdownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.syvetro.os.PriorityAsyncTask;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * <pre>
 * Description:管理图片的下载；使用了2级缓存。
 * 1.LruCache，存储于应用内存中
 * 2.LocalImageStorage(本地文件存放，可以通过setForever(Context, String, boolean)进行本地的持久化存储）
 * </pre>
 *
 */

public class ImageDownloader {

    public interface ImageDownloaderCallback {

        void onNotFound();

        void onLoadFinish(String url, Bitmap bitmap);
    }

    /**
     * Interface defining a method for authorizing whether a certain URL may be downloaded.
     */
    public interface DownloadUrlAuthorize {

        /**
         * @param imageUrl may ask if this desired url can be downloaded
         * @return true when downloading is allowed, false otherwise
         */
        boolean canDownloadUrl(String imageUrl);
    }

    /**
     * One instance until release; the cacheDir of the first getInstance call wins, and
     * LocalImageStorage keeps its own first directory even across release.
     */
    private static ImageDownloader mInstance = null;

    private LocalImageStorage mLocalImageStorage;

    private LruCache<String, Bitmap> mLruCache;

    private static final int SEVEN_DAYS = 7 * 24 * 60 * 60 * 1000;

    private static final int MAX_WIDTH = 230; // 图片缓存的最大宽度

    private static final int MAX_HEIGHT = 300; // 图片缓存的最大高度

    /**
     * When null, any URL may be fetched from the network; the check never blocks reading an image
     * already on disk.
     */
    private DownloadUrlAuthorize mAuthorize;

    public void setAuthorize(DownloadUrlAuthorize authorize) {
        this.mAuthorize = authorize;
    }

    public synchronized static ImageDownloader getInstance(Context context, String cacheDir) {
        if (mInstance == null) {
            mInstance = new ImageDownloader(cacheDir, context.getPackageName(), context);
        }
        return mInstance;
    }

    /**
     * Disk reads are bounded to MAX_WIDTH by MAX_HEIGHT, the same bounds passed to network
     * fetches.
     */
    private ImageDownloader(String cacheDir, String packageName, Context context) {
        mLocalImageStorage = LocalImageStorage.getInstance(cacheDir, packageName);
        mLocalImageStorage.setMaxSize(MAX_WIDTH, MAX_HEIGHT);
        if (mLruCache == null) {
            mLruCache = BitmapCache.getLurCache(context);
        }
    }

    /**
     * The next getInstance builds a new downloader, which picks up the same, now emptied, memory
     * cache.
     */
    public static void release() {
        // 内存
        BitmapCache.releaseLruCache();
        mInstance = null;
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The
     * image will be available in the LRU cache for fast retrieval.
     * 
     * @param url URL of the image to download
     * @param imageView ImageView to bind the downloaded image to
     */
    public void downloadImage(String url, Drawable placeholder, ImageView imageView,
            Drawable errorDrawable) {
        downloadImage(url, placeholder, imageView, errorDrawable, null, false);
    }

    public void downloadImage(String url, Drawable placeholder, ImageView imageView,
            Drawable errorDrawable, ImageDownloaderCallback callback) {
        downloadImage(url, placeholder, imageView, errorDrawable, callback, false);

    }

    /**
     * Requires a non-null imageView. A null or empty URL shows errorDrawable and fires no
     * callback. liveForever maps to a ttl of Long.MAX_VALUE, which the disk store treats as never
     * expiring.
     */
    public void downloadImage(String url, Drawable placeholder, ImageView imageView,
            Drawable errorDrawable, ImageDownloaderCallback callback, boolean liveForever) {

        if (url == null || url.equals("")) {
            imageView.setImageDrawable(errorDrawable);
            return;
        }
        Bitmap bitmap = mLruCache.get(url);

        if (bitmap == null) {
            long ttl = liveForever ? Long.MAX_VALUE : SEVEN_DAYS;
            forceDownload(url, placeholder, imageView, errorDrawable, callback, ttl);
        } else {
            // Stops any running task for another URL on this view, since the view is about to show
            // the cached bitmap; the callback then fires synchronously.
            cancelPotentialDownload(url, imageView);
            imageView.setImageBitmap(bitmap);
            if (callback != null) {
                callback.onLoadFinish(url, bitmap);
            }
        }

    }

    public boolean setForever(Context context, String url, boolean isForever) {
        return mLocalImageStorage.setForever(context, url, isForever);
    }

    /** download image force */
    private void forceDownload(String url, Drawable placeholder, ImageView imageView,
            Drawable errorDrawable, ImageDownloaderCallback callback, long ttl) {
        // If the view is already loading this same URL nothing starts and the running task binds
        // the result. placeholder must be a BitmapDrawable, because DownloadedDrawable takes its
        // bitmap.
        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, errorDrawable, callback,
                    ttl);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(placeholder, task);
            // The drawable is set before execute so cancelPotentialDownload can find this task
            // from the view right away.
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(url);
        }

    }

    /**
     * Returns true when a new task may start: no task is bound, or the bound one was cancelled for
     * having a different or not-yet-known URL. A task's url stays null until doInBackground runs,
     * so a queued task is cancelled even for the same URL.
     */
    private boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Runs on the task's background thread. A cachable disk hit goes into memory; a disk miss,
     * expiry or unreadable store falls back to the network if authorized, and a fetched bitmap is
     * put in memory and written to disk as forever when ttl is Long.MAX_VALUE. Returns null when
     * the fetch is denied or yields no bitmap, and a not-found result for a zero-length marker
     * file.
     */
    BitmapResult downloadBitmap(Context context, String url, long ttl) {
        BitmapResult bResult = mLocalImageStorage.getBitmap(context, url, ttl);
        if (bResult == null) {
            if (canDownloadUrl(url)) {
                Bitmap bitmap = ImageFetcher.downloadBitmapFromUrl(url,
                        mLocalImageStorage.getCachePath(url), MAX_WIDTH, MAX_HEIGHT);
                if (bitmap != null) {
                    mLruCache.put(url, bitmap);
                    bResult = new BitmapResult(bitmap, url, ttl == Long.MAX_VALUE);
                    mLocalImageStorage.putBitmap(context, url, bResult);
                }
            }
        } else if (bResult.isCachable()) {
            mLruCache.put(url, bResult.getBitmap());
        }
        return bResult;
    }

    private boolean canDownloadUrl(String imageUrl) {
        if (mAuthorize != null) {
            return mAuthorize.canDownloadUrl(imageUrl);
        }
        return true;
    }

    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * Keeps skipping until n bytes are gone or the stream ends; when the wrapped skip returns
         * 0, reading one byte tells a stall from end of stream. Example: n = 10, skip gives 4,
         * then 0, then read returns a byte, so the count is 5 and the loop goes on.
         */
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int myByte = read();
                    if (myByte < 0) {
                        break; // EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    class BitmapDownloaderTask extends PriorityAsyncTask<String, Void, BitmapResult> {
        /**
         * Set in doInBackground and read on the UI thread by cancelPotentialDownload; null before
         * the task starts.
         */
        private String url;

        private final WeakReference<ImageView> imageViewReference;

        private final Drawable errorDrawable;

        private final ImageDownloaderCallback imageDownloaderCallback;

        private final long timeToLive;

        public BitmapDownloaderTask(ImageView imageView, Drawable errorDrawable,
                ImageDownloaderCallback imageDownloaderCallback, long timeToLive) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.errorDrawable = errorDrawable;
            this.imageDownloaderCallback = imageDownloaderCallback;
            this.timeToLive = timeToLive;
        }

        @Override
        protected BitmapResult doInBackground(String... params) {
            // A collected view means no lookup or download at all, and a null result.
            final ImageView imageView = imageViewReference.get();

            url = params[0];
            if (imageView != null) {
                return downloadBitmap(imageView.getContext().getApplicationContext(), url, timeToLive);
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(BitmapResult bitmapResult) {

            Bitmap bitmap = (isCancelled() || bitmapResult == null ? null : bitmapResult.getBitmap());
            if (bitmapResult != null && bitmapResult.isCachable()) {
                addBitmapToCache(url, bitmap);
            }
            if (imageViewReference != null) {
                final ImageView imageView = imageViewReference.get();
                final BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Binds only if the view's current drawable still refers to this task, so a reused
                // view shows its latest request whatever order tasks finish in; a collected view
                // yields null and never matches.
                if (this == bitmapDownloaderTask) {
                    if (bitmap == null && errorDrawable != null) {
                        imageView.setImageDrawable(errorDrawable);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
            // Fires even when the view was rebound to another task, and onLoadFinish may get a
            // null bitmap, for example after cancellation.
            if (imageDownloaderCallback != null && bitmapResult != null) {
                if (bitmapResult.isNotFound()) {
                    imageDownloaderCallback.onNotFound();
                } else {
                    imageDownloaderCallback.onLoadFinish(bitmapResult.getUrl(), bitmap);
                }
            }
        }
    }

    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     * <p>
     * Contains a reference to the actual download task, so that a download task can be stopped if a
     * new binding is required, and makes sure that only the last started download process can bind
     * its result, independently of the download finish order.
     * </p>
     */
    static class DownloadedDrawable extends BitmapDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        /**
         * placeholder must be a non-null BitmapDrawable; its bitmap is shown while loading.
         */
        public DownloadedDrawable(Drawable placeholder, BitmapDownloaderTask bitmapDownloaderTask) {
            super(((BitmapDrawable) placeholder).getBitmap());
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
                    bitmapDownloaderTask);
        }

        /**
         * Null once the task has been collected, which getBitmapDownloaderTask then treats as no
         * task.
         */
        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Adds this bitmap to the cache.
     * 
     * @param bitmap The newly downloaded bitmap.
     */
    private void addBitmapToCache(String url, Bitmap bitmap) {
        // downloadBitmap has usually put this URL already, so an existing entry is kept rather
        // than replaced.
        if (mLruCache.get(url) == null) {
            mLruCache.put(url, bitmap);
        }
    }

}

/*
 * Carries the outcome of one image lookup: the bitmap, its URL and a status that tells callers
 * whether to keep the file on disk for good, put the bitmap in memory, or report the URL as not
 * found.
 */
package com.syvetro.util.imgdownloader;

import android.graphics.Bitmap;

public class BitmapResult {
    private static final long MAX_BITMAP_SIZE = 200 * 100 * 40;
    private final Bitmap bitmap;
    private final String url;
    private final Status status;

    private enum Status {
        CACHE, STAY, NOT_FOUND, ERROR
    }

    /**
     * Not-found and error results carry a null bitmap and an empty URL.
     */
    static BitmapResult createNotFound() {
        return new BitmapResult(null, "", Status.NOT_FOUND);
    }

    static BitmapResult createError() {
        return new BitmapResult(null, "", Status.ERROR);
    }

    BitmapResult(Bitmap bitmap, String url, boolean liveForever) {
        this.bitmap = bitmap;
        this.url = url;
        this.status = liveForever ? Status.STAY : Status.CACHE;
    }

    BitmapResult(Bitmap bitmap, String url, Status status) {
        this.bitmap = bitmap;
        this.url = url;
        this.status = status;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    public String getUrl() {
        return url;
    }

    boolean isLiveForever() {
        return status == Status.STAY;
    }

    /**
     * Needs a bitmap, a non-error status and fewer than 800,000 pixel bytes; an ARGB_8888 bitmap
     * of 230x300 (276,000) passes, one of 500x500 (1,000,000) does not.
     */
    boolean isCachable() {
        if (bitmap == null) {
            return false;
        }
        long bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
        return status != Status.ERROR && bitmapSize < MAX_BITMAP_SIZE;
    }

    boolean isNotFound() {
        return status == Status.NOT_FOUND;
    }

}

/*
 * Fetches an image url into a file through HttpConnection, then decodes that file into a Bitmap in
 * two passes: one reads only the size, the other decodes with a sample size that brings it within
 * the given bounds. Each pass opens the file anew through decode, which closes its stream and maps
 * an IOException to null.
 */
package com.syvetro.util.imgdownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syvetro.net.HttpConnection;
import com.syvetro.net.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads images to a file and decodes them, sampled down to a maximum size.
 */
public class ImageFetcher {

    /**
     * Saves the url's body at cachePath and decodes it. Returns null when the download fails.
     */
    public static Bitmap downloadBitmapFromUrl(String url, String cachePath, int maxWidth,
            int maxHeight) {
        // Each call makes a new HttpConnection, and downloadFile reports success as a boolean.
        if (!new HttpConnection().downloadFile(new HttpRequest(url), new File(cachePath))) {
            // A download that broke off may have left part of the file.
            new File(cachePath).delete();
            return null;
        }
        return decodeSampledBitmapFromFile(cachePath, maxWidth, maxHeight);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the bitmap no larger than
     * maxWidth x maxHeight, e.g. 460x600 with 230x300 gives 230x300. Bounds of 0 decode at full
     * size. Returns null when the file is no image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight; no pixels are decoded.
        options.inJustDecodeBounds = true;
        decode(path, options);
        // An unreadable or non-image file leaves no positive size here, so there is nothing to
        // scale.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            // Doubles until both sides fit, using integer division: 1000x800 into 300x300 tries
            // 1000x800, then 500x400, then 250x200, and stops at a sample size of 4.
            while (options.outWidth / options.inSampleSize > maxWidth
                    || options.outHeight / options.inSampleSize > maxHeight) {
                options.inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream inputStream = null;
        try {
            inputStream = new ImageDownloader.FlushedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

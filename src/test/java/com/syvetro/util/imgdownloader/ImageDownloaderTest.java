/*
 * Tests ImageDownloader, LocalImageStorage and BitmapCache under Robolectric against a TestServer
 * that serves one 460x600 PNG. The server and cache folder are static and created by the first
 * setUp, because the singletons keep the path they are first given. Every test then empties the
 * folder, clears the recorded hits and remounts external storage. Asynchronous downloads are
 * awaited by polling the main looper until the view no longer holds a DownloadedDrawable. Each
 * test gives its URLs a distinct query, so every test has its own cache keys while the path still
 * selects the shared route.
 */
package com.syvetro.util.imgdownloader;

import static org.junit.Assert.*;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.syvetro.net.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The downloader and storage are singletons, so every test shares one folder. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {
    /**
     * 86,400,000 ms; the tests back-date files by 8 days so they are older than the 7-day TTL used
     * throughout.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static File dir;
    private static TestServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept as a field so the test can use assertSame to check that the placeholder is shown before
     * the download ends.
     */
    private final Bitmap placeholderBitmap = bitmap(1, 1);
    private final Drawable placeholder = new BitmapDrawable(context.getResources(), placeholderBitmap);
    private final Drawable error = new ColorDrawable(Color.RED);
    /**
     * Filled by the callback in the order it is called, so the tests can check both the count and
     * the sequence of results.
     */
    private final List<String> events = new ArrayList<>();
    private final ImageDownloader.ImageDownloaderCallback callback = new ImageDownloader.ImageDownloaderCallback() {
        @Override
        public void onNotFound() {
            events.add("not found");
        }

        @Override
        public void onLoadFinish(String url, Bitmap bitmap) {
            events.add(url + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    };

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            dir = Files.createTempDirectory("images").toFile();
            server = new TestServer();
            // Tests expect this 460x600 image to be bound at 230x300.
            server.on("/big.png", 200, png(460, 600), "Content-Type", "image/png");
        }
        // Deleting the files one by one works because the storage keeps them flat in this folder;
        // emptying it stops tests from seeing each other's cached files.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        server.hits.clear();
        // Reset each time because the storage test switches the state to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ImageDownloader downloader() {
        return ImageDownloader.getInstance(context, dir.getPath());
    }

    private LocalImageStorage storage() {
        return LocalImageStorage.getInstance(dir.getPath(), context.getPackageName());
    }

    private File file(String url) {
        return new File(storage().getCachePath(url));
    }

    /** Idles the main looper until the view's download task has bound its result. */
    private static void await(ImageView view) throws InterruptedException {
        TestServer.idleUntil(() -> !(view.getDrawable() instanceof ImageDownloader.DownloadedDrawable));
    }

    private static String size(ImageView view) {
        // The cast fails if the view shows the error ColorDrawable, so call this only after a
        // successful load.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void downloadImageLoadsThenServesFromMemoryAndDisk() throws Exception {
        String url = server.url("/big.png");
        ImageView view = new ImageView(context);
        // The last argument is the forever flag, as the purge test shows; the placeholder is
        // checked before awaiting because it is bound at once.
        downloader().downloadImage(url, placeholder, view, error, callback, false);
        assertSame(placeholderBitmap, ((BitmapDrawable) view.getDrawable()).getBitmap());
        await(view);
        assertEquals("230x300", size(view));
        assertTrue(file(url).length() > 0);

        ImageView fromMemory = new ImageView(context);
        // No await is needed because the bitmap comes from memory at once; the callback still
        // fires, so two events are expected.
        downloader().downloadImage(url, placeholder, fromMemory, error, callback);
        assertEquals("230x300", size(fromMemory));
        assertEquals(Arrays.asList(url + " 230x300", url + " 230x300"), events);

        ImageDownloader.release();
        // Waits until release has emptied the memory cache, so the next load must come from disk.
        TestServer.idleUntil(() -> BitmapCache.getLurCache(context).size() == 0);
        ImageView fromDisk = new ImageView(context);
        downloader().downloadImage(url, placeholder, fromDisk, error);
        await(fromDisk);
        assertEquals("230x300", size(fromDisk));
        // A single server hit proves that both later loads were served from memory and disk.
        assertEquals(1, server.hits.size());
    }

    @Test
    public void failuresShowTheErrorDrawableAndStoreNothing() throws Exception {
        ImageView view = new ImageView(context);
        // A null URL binds the error drawable at once, without starting a task.
        downloader().downloadImage(null, placeholder, view, error);
        assertSame(error, view.getDrawable());

        String missing = server.url("/missing.png");
        ImageView missingView = new ImageView(context);
        downloader().downloadImage(missing, placeholder, missingView, error, callback);
        await(missingView);
        assertSame(error, missingView.getDrawable());

        String refused = server.url("/big.png?refused");
        // The predicate refuses only this URL; the finally block clears it so later tests are not
        // affected.
        downloader().setAuthorize(url -> !url.equals(refused));
        ImageView refusedView = new ImageView(context);
        try {
            downloader().downloadImage(refused, placeholder, refusedView, error, callback);
            await(refusedView);
        } finally {
            downloader().setAuthorize(null);
        }
        assertSame(error, refusedView.getDrawable());
        // The only hit is the 404 request, so the refused URL never reached the server, and
        // neither failure wrote a file or called the callback.
        assertEquals(1, server.hits.size());
        assertEquals(0, dir.listFiles().length);
        assertTrue(events.isEmpty());
    }

    @Test
    public void emptyCacheFileReportsNotFound() throws Exception {
        String url = server.url("/big.png?notfound");
        // An empty cache file makes the loader report not found and skip the network, as the zero
        // hit count confirms.
        assertTrue(file(url).createNewFile());
        ImageView view = new ImageView(context);
        downloader().downloadImage(url, placeholder, view, error, callback);
        await(view);
        assertEquals(Arrays.asList("not found"), events);
        assertEquals(0, server.hits.size());
    }

    @Test
    public void foreverImagesSurviveAPurge() throws Exception {
        String forever = server.url("/big.png?forever"), marked = server.url("/big.png?marked"),
                plain = server.url("/big.png?plain");
        for (String url : new String[] { forever, marked, plain }) {
            ImageView view = new ImageView(context);
            downloader().downloadImage(url, placeholder, view, error, null, url.equals(forever));
            await(view);
        }
        // Eight days is older than the 7-day TTL passed to purge, so only the forever mark can
        // save these files.
        long eightDaysAgo = System.currentTimeMillis() - 8 * DAY;
        file(marked).setLastModified(eightDaysAgo);
        file(plain).setLastModified(eightDaysAgo);
        assertTrue(downloader().setForever(context, marked, true));
        storage().getBitmap(context, forever, 7 * DAY);
        storage().purge(7 * DAY);
        // Forever files carry a modification time more than a year ahead, which keeps them newer
        // than any purge cutoff.
        assertTrue(file(forever).lastModified() > System.currentTimeMillis() + 365 * DAY);
        assertTrue(file(marked).exists());
        assertFalse(file(plain).exists());
    }

    @Test
    public void storedBitmapComesBackSampledFromItsMd5FileWhileMounted() {
        LocalImageStorage storage = storage();
        // With a 230x300 limit, the 460x600 bitmap is read back at half its size in each
        // direction.
        storage.setMaxSize(230, 300);
        String url = "http://images.test/a.png";
        assertTrue(storage.putBitmap(context, url, bitmap(460, 600), false));
        // The file is named by a fixed 32-character hex digest of the URL, not by the URL itself.
        assertEquals("036f22097ec413258f4efa91f7b02d8d", new File(storage.getCachePath(url)).getName());
        Bitmap bitmap = storage.getBitmap(context, url, 7 * DAY).getBitmap();
        assertEquals("230x300", bitmap.getWidth() + "x" + bitmap.getHeight());

        // While storage is unmounted, each call fails in its own way: getBitmap returns null,
        // putBitmap returns false and putStream returns null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(storage.getBitmap(context, url, -1));
        assertFalse(storage.putBitmap(context, url, bitmap, false));
        assertNull(storage.putStream(context, url, new ByteArrayInputStream(new byte[1])));
    }

    @Test
    public void oldFilesExpireUnlessTheTtlIsMinusOne() {
        LocalImageStorage storage = storage();
        String url = "http://images.test/old.png";
        File file = new File(storage.getCachePath(url));
        storage.putBitmap(context, url, bitmap(4, 4), false);
        file.setLastModified(System.currentTimeMillis() - 8 * DAY);
        // A TTL of -1 skips expiry, and the read refreshes the modification time to within the
        // last day.
        assertNotNull(storage.getBitmap(context, url, -1));
        assertTrue(file.lastModified() > System.currentTimeMillis() - DAY);
        file.setLastModified(System.currentTimeMillis() - 8 * DAY);
        // An 8-day-old file with a 7-day TTL is deleted, not returned.
        assertNull(storage.getBitmap(context, url, 7 * DAY));
        assertFalse(file.exists());
    }

    @Test
    public void purgeDeletesOldFilesAndTryPurgeRunsOnceADay() throws Exception {
        LocalImageStorage storage = storage();
        // Keys need not be URLs; the file still lands at getCachePath of the key.
        File fresh = storage.putStream(context, "fresh", new ByteArrayInputStream(new byte[] { 1 }));
        assertEquals(storage.getCachePath("fresh"), fresh.getPath());
        assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(fresh.toPath()));
        File old = storage.putStream(context, "old", new ByteArrayInputStream(new byte[] { 2 }));
        old.setLastModified(System.currentTimeMillis() - 8 * DAY);
        storage.tryPurge(context);
        assertTrue(fresh.exists());
        assertFalse(old.exists());
        // An unconnected PipedInputStream throws when read, so putStream returns null and leaves
        // no partial file.
        assertNull(storage.putStream(context, "broken", new PipedInputStream()));
        assertFalse(file("broken").exists());

        storage.putStream(context, "old", new ByteArrayInputStream(new byte[] { 2 }));
        old.setLastModified(System.currentTimeMillis() - 8 * DAY);
        // A second tryPurge within a day does nothing, so the freshly back-dated file survives.
        storage.tryPurge(context);
        assertTrue(old.exists());
        // Setting lastPurge two days back in the "localStorage" preferences lets the next tryPurge
        // run again.
        context.getSharedPreferences("localStorage", Context.MODE_PRIVATE).edit()
                .putLong("lastPurge", System.currentTimeMillis() - 2 * DAY).commit();
        storage.tryPurge(context);
        assertFalse(old.exists());
    }

    @Test
    public void bitmapCacheIsSharedSizedInBytesAndReleasedInPlace() throws Exception {
        LruCache<String, Bitmap> cache = BitmapCache.getLurCache(context);
        assertSame(cache, BitmapCache.getLurCache(context));
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The limit is a tenth of the memory class in bytes, using integer division; for example,
        // 16 gives 16,777,216 / 10 = 1,677,721.
        assertEquals(1024 * 1024 * memoryClass / 10, cache.maxSize());
        Bitmap bitmap = bitmap(10, 10);
        int before = cache.size();
        cache.put("bytes", bitmap);
        // Size counts bytes, not entries: a 10x10 ARGB_8888 bitmap adds 400.
        assertEquals(before + bitmap.getByteCount(), cache.size());
        BitmapCache.releaseLruCache();
        TestServer.idleUntil(() -> cache.size() == 0);
        assertEquals(0, cache.size());
        // Release empties the same instance instead of replacing it, so references held elsewhere
        // stay valid.
        assertSame(cache, BitmapCache.getLurCache(context));
    }
}

/*
 * Checks that opening the download shelf fetches the cover of volume C1001001 from its image URL
 * into the cache file that ThumbnailFiles names for that URL. The test then checks that the cached
 * file matches the served bytes and decodes to a bitmap.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailFiles;

/** The collection shelf's covers come from the store through Volley into their cache files. */
@RunWith(RobolectricTestRunner.class)
public class ShelfThumbnailTest {

    @Test
    public void coversAreFetchedAndCached() throws Exception {
        ShelfTestStart.storeSynced();
        final String url = app.shelf.BookShelfDao.getInstance().getTitleVolume("C1001001").getImageUrl();
        final File cache = ThumbnailFiles.fileFor(url);
        // The file is deleted before the shelf starts, so the later wait cannot pass on a file
        // left by an earlier run.
        cache.delete();
        ShelfTestStart.start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF, null, null);

        // The wait needs a non-empty file, because a file that exists but is still empty would
        // fail the byte comparison.
        ShelfTestStart.await(() -> cache.isFile() && cache.length() > 0);
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        // A fresh read of the same URL must equal the cache byte for byte, so the cache holds the
        // served image unchanged.
        assertArrayEquals(served, Files.readAllBytes(cache.toPath()));
        assertTrue(ThumbnailFiles.loadBitmap(url) != null);
    }
}

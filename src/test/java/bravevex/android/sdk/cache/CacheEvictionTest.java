/*
 * Tests of the in-memory bitmap cache and the disk cache: each drops the least recently used
 * entries once its size limit is passed, and disk entries outlive the instance that wrote them.
 */
package bravevex.android.sdk.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bravevex.android.sdk.image.BitmapCache;

@RunWith(RobolectricTestRunner.class)
public class CacheEvictionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bitmapCacheDropsTheLeastRecentlyUsedBitmapsPastItsByteSize() {
        // Each 10x10 ARGB_8888 bitmap takes 10*10*4 = 400 bytes, so a cache of 800 bytes holds
        // exactly two of them.
        Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap c = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        BitmapCache cache = new BitmapCache(2 * 400);
        cache.put("a", a);
        cache.put("b", b);
        // Reading "a" makes it the most recently used, so b becomes the entry that the next put
        // pushes out.
        assertSame(a, cache.get("a"));
        cache.put("c", c);
        assertNull(cache.get("b"));
        assertSame(a, cache.get("a"));
        assertSame(c, cache.get("c"));
        // A 20x20 bitmap is 1600 bytes, larger than the whole cache, so the test expects it not to
        // be kept at all.
        cache.put("big", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertNull(cache.get("big"));
    }

    @Test
    public void diskCacheKeepsEntriesAcrossInstancesAndEvictsTheOldestUsePastItsSize() {
        File dir = new File(folder.getRoot(), "cache");
        DiskCache cache = new DiskCache(dir);
        cache.init();
        // Each chunk is a quarter of the disk limit, so a few entries fill the cache; the first
        // byte is set so the contents read back can be told from an all-zero array.
        byte[] chunk = new byte[(int) (DiskCache.MAX_SIZE / 4)];
        chunk[0] = 7;
        // A key holding a colon, slashes and a question mark still has to be stored and found
        // again.
        cache.put("http://host/a?x=1", new CacheEntry("http://host/a?x=1", chunk));
        cache.put("b", new CacheEntry("b", chunk));
        cache.put("c", new CacheEntry("c", chunk));
        // Reading the first entry refreshes its use, so b is the oldest use when d and e push the
        // cache past its limit.
        assertNotNull(cache.get("http://host/a?x=1"));
        cache.put("d", new CacheEntry("d", chunk));
        cache.put("e", new CacheEntry("e", chunk));
        assertNull(cache.get("b"));

        // A second instance on the same directory must rebuild its index from the files there,
        // including the eviction already made.
        DiskCache reopened = new DiskCache(dir);
        reopened.init();
        assertArrayEquals(chunk, reopened.get("http://host/a?x=1").getData());
        assertNull(reopened.get("b"));
        assertNotNull(reopened.get("e"));
        // Putting an existing key replaces its data.
        reopened.put("e", new CacheEntry("e", new byte[]{1, 2}));
        assertArrayEquals(new byte[]{1, 2}, reopened.get("e").getData());
    }
}

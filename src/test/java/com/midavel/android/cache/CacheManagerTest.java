/*
 * Exercises the storages handed out by CacheManager: memory over disk, plain disk, read-only HTTP,
 * and the chains that combine them. The first test writes JSON objects, arrays, strings and a
 * bitmap through the memory-and-disk storage, then reads them back through the disk storage alone,
 * which shows both layers were written. The second test fetches from a local portal. It shows that
 * a miss of the full chain is downloaded and kept on disk, so the same image is still found after
 * the portal stops. An activity is created before each test because the storages' files live in
 * its cache directory.
 */
package com.midavel.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.midavel.android.cache.storage.AbstractStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.Portal;
import ru.lorvario.app.AppRunner;
import ru.lorvario.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Before public void createTheShell() {
        // the storages live in the cache dir of the app's activity
        Robolectric.buildActivity(MainActivity.class, AppRunner.launcherIntent(MainActivity.class)).create();
    }

    @Test public void memDiskStorageKeepsEachKindOfValueInMemoryAndOnDisk() throws Exception {
        // The non-ASCII title and the string below check that text comes back from the disk
        // unchanged.
        JSONObject json = new JSONObject().put("title", "Привет, мир").put("count", 3);
        JSONArray array = new JSONArray().put("a").put(1);
        // A 3x2 bitmap with one red pixel at (1,1). Its width and that pixel are compared after
        // the disk read, so a resized or lossy write would fail.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        AbstractStorage memDisk = CacheManager.getMemDiskStorage();
        // put returns true only when a codec wrote the value.
        assertTrue(memDisk.put("cache-test:json", json));
        assertTrue(memDisk.put("cache-test:array", array));
        assertTrue(memDisk.put("cache-test:string", "grüße"));
        assertTrue(memDisk.put("cache-test:bitmap", bitmap));

        // memory answers with the object it holds; the disk storage reads its files back
        assertSame(json, memDisk.get("cache-test:json", JSONObject.class));
        AbstractStorage disk = CacheManager.getDiskStorage();
        // Compared through toString because the disk storage parses a new object from its file.
        assertEquals(json.toString(), disk.get("cache-test:json", JSONObject.class).toString());
        assertEquals(array.toString(), disk.get("cache-test:array", JSONArray.class).toString());
        assertEquals("grüße", disk.get("cache-test:string", String.class));
        Bitmap read = disk.get("cache-test:bitmap", Bitmap.class);
        assertEquals(3, read.getWidth());
        assertEquals(Color.RED, read.getPixel(1, 1));

        // a value no codec writes leaves nothing; a removed key is gone from both layers
        assertFalse(disk.put("cache-test:number", 42));
        assertNull(disk.get("cache-test:number", String.class));
        assertTrue(memDisk.remove("cache-test:json"));
        // After remove, memory no longer answers for the key.
        assertNull(memDisk.get("cache-test:json", JSONObject.class));
    }

    @Test public void httpStoragesFetchFromThePortal() throws Exception {
        Portal portal = Portal.start();
        // The query gives this image a key of its own, so the first disk read below is a miss.
        String image = portal.url() + "/mobile/images/wink.png?cache-test";
        try {
            JSONArray emoticons = CacheManager.getHttpStorage().get(portal.url() + "/mobile/emoticons.json", JSONArray.class);
            assertEquals(portal.url() + "/mobile/images/smile.png", emoticons.getJSONObject(0).getString("url"));
            // A file the portal lacks comes back as null rather than an exception.
            assertNull(CacheManager.getHttpStorage().get(portal.url() + "/mobile/files/missing.txt", String.class));
            // The HTTP storage only reads, so a write is refused even for a URL it can fetch.
            assertFalse(CacheManager.getHttpStorage().put(portal.url() + "/mobile/emoticons.json", emoticons));

            // a miss of the disk+http storages is downloaded into the disk storage's file
            assertNull(CacheManager.getDiskStorage().get(image, Bitmap.class));
            // Null on disk, then a 24-pixel-wide bitmap through the chain, then the same width on
            // disk: the chain's download was written into the disk storage.
            assertEquals(24, CacheManager.getMemDiskHttpStorage().get(image, Bitmap.class).getWidth());
            assertEquals(24, CacheManager.getDiskStorage().get(image, Bitmap.class).getWidth());
        } finally {
            portal.stop();
        }
        // The portal is stopped here, so this hit can only come from the file the download left on
        // disk.
        assertNotNull(CacheManager.getDiskHttpStorage().get(image, Bitmap.class));
    }
}

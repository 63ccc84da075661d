/*
 * Builds the storage chains lazily and keeps them in static fields behind synchronized getters, so
 * each chain is made once and shared. DiskHttp wraps the same DiskStorage and HttpStorage that the
 * plain getters return. Both memory chains share one LRU, so an object cached through one is
 * visible to the other under the same key. The StreamingStorage subclasses only open streams for a
 * key; their IoMapping converts those streams to and from the four value types.
 */
package com.midavel.android.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.midavel.android.AppActivity;
import com.midavel.android.cache.storage.AbstractStorage;
import com.midavel.android.cache.storage.StreamingStorage;
import com.midavel.android.cache.stream.BitmapStreamIO;
import com.midavel.android.cache.stream.JsonArrayStreamIO;
import com.midavel.android.cache.stream.JsonStreamIO;
import com.midavel.android.cache.stream.StringStreamIO;
import com.midavel.android.net.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide storages keyed by URL string (key.toString()). Each name lists its layers from the
 * first asked to the last:
 * - Http: downloads on every get (GET through NetUtils.setupUrlConnection, status 200 only) and
 *   stores nothing;
 * - Disk: one file per key, named by the MD5 of the key, in the "cache_manager" folder of the
 *   app's cache dir;
 * - DiskHttp: the same files; a key without a readable file is downloaded into its file first;
 * - MemDisk, MemDiskHttp: one shared in-memory LRU in front of Disk or DiskHttp.
 * Values are JSONObject, JSONArray, String or Bitmap. The storages are made on first use with the
 * cache dir of AppActivity.instance.
 */
public class CacheManager {
    private static final String DISK_CACHE_DIRECTORY = "cache_manager";
    /**
     * The limit counts entries, not bytes, because LruCache's default sizeOf is 1 per entry; 64
     * bitmaps of any size can be held at once.
     */
    private static final int MEMORY_CACHE_ENTRIES = 64;

    private static HttpStorage httpStorage;
    private static DiskStorage diskStorage;
    private static DiskHttpStorage diskHttpStorage;
    private static LruCache<String, Object> memory;
    private static AbstractStorage memDiskStorage;
    private static AbstractStorage memDiskHttpStorage;

    public static synchronized AbstractStorage getHttpStorage() {
        if (httpStorage == null) {
            // Each streaming storage gets its own IoMapping instance built by ioMapping().
            httpStorage = new HttpStorage(ioMapping());
        }
        return httpStorage;
    }

    public static synchronized AbstractStorage getDiskStorage() {
        if (diskStorage == null) {
            // The first call needs AppActivity.instance to be set; later calls reuse the directory
            // chosen then.
            diskStorage = new DiskStorage(new File(AppActivity.instance.getCacheDir(), DISK_CACHE_DIRECTORY), ioMapping());
        }
        return diskStorage;
    }

    public static synchronized AbstractStorage getDiskHttpStorage() {
        if (diskHttpStorage == null) {
            // The casts hold because these getters only ever create DiskStorage and HttpStorage.
            diskHttpStorage = new DiskHttpStorage((DiskStorage) getDiskStorage(), (HttpStorage) getHttpStorage());
        }
        return diskHttpStorage;
    }

    public static synchronized AbstractStorage getMemDiskStorage() {
        if (memDiskStorage == null) {
            memDiskStorage = new MemoryCachedStorage(memory(), getDiskStorage());
        }
        return memDiskStorage;
    }

    public static synchronized AbstractStorage getMemDiskHttpStorage() {
        if (memDiskHttpStorage == null) {
            memDiskHttpStorage = new MemoryCachedStorage(memory(), getDiskHttpStorage());
        }
        return memDiskHttpStorage;
    }

    /**
     * This method isn't synchronized itself, but it is only called from the synchronized getters,
     * which hold the class lock.
     */
    private static LruCache<String, Object> memory() {
        if (memory == null) {
            memory = new LruCache<>(MEMORY_CACHE_ENTRIES);
        }
        return memory;
    }

    private static StreamingStorage.IoMapping ioMapping() {
        StreamingStorage.IoMapping ioMapping = new StreamingStorage.IoMapping();
        ioMapping.put(JSONObject.class, JsonStreamIO.INSTANCE);
        ioMapping.put(JSONArray.class, JsonArrayStreamIO.INSTANCE);
        ioMapping.put(String.class, StringStreamIO.INSTANCE);
        ioMapping.put(Bitmap.class, BitmapStreamIO.INSTANCE);
        return ioMapping;
    }

    /**
     * Reads from the network only; put and remove store nothing.
     */
    static class HttpStorage extends StreamingStorage {
        HttpStorage(IoMapping ioMapping) {
            super(ioMapping);
        }

        /**
         * Returns null for an unreachable URL or a status other than 200.
         */
        @Override
        public InputStream createInputStream(Object key) {
            try {
                // Every read opens a new connection. On status 200 the open stream is handed back
                // to the caller; only other statuses disconnect here.
                HttpURLConnection connection = NetUtils.setupUrlConnection(new URL(key.toString()));
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    return connection.getInputStream();
                }
                logger.log("download of '%s' failed with status %s", key, connection.getResponseCode());
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public OutputStream createOutputStream(Object key) {
            return null;
        }

        @Override
        public boolean put(Object key, Object value) {
            return false;
        }

        @Override
        public boolean remove(Object key) {
            return false;
        }
    }

    static class DiskStorage extends StreamingStorage {
        private final File directory;

        DiskStorage(File directory, IoMapping ioMapping) {
            super(ioMapping);
            this.directory = directory;
        }

        File file(Object key) {
            // The MD5 hex digest gives a 32-character file name whatever characters the URL
            // contains. Keys with the same toString share one file.
            return new File(directory, DigestUtils.md5Hex(key.toString()));
        }

        @Override
        public InputStream createInputStream(Object key) {
            try {
                // A missing file is a miss that returns null rather than an error.
                return new FileInputStream(file(key));
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public OutputStream createOutputStream(Object key) {
            // The directory is created on the first write. If that fails, the FileOutputStream
            // below throws FileNotFoundException and null is returned.
            directory.mkdirs();
            try {
                return new FileOutputStream(file(key));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A failed write leaves no partial file behind.
         */
        @Override
        public synchronized boolean put(Object key, Object value) {
            // put, remove and adopt lock this storage, so a write, a delete and a move of the same
            // file don't interleave.
            boolean stored = super.put(key, value);
            // A null key is skipped because file(key) would call toString on it.
            if (!stored && key != null) {
                file(key).delete();
            }
            return stored;
        }

        @Override
        public synchronized boolean remove(Object key) {
            // Returns false for a null key and when no file existed.
            return key != null && file(key).delete();
        }

        /**
         * Moves a complete file in as the file of the key.
         */
        synchronized boolean adopt(File source, Object key) {
            File target = file(key);
            // The old file is deleted first because renameTo onto an existing file fails on some
            // platforms.
            target.delete();
            return source.renameTo(target);
        }

        File createTempFile() throws IOException {
            directory.mkdirs();
            // The temporary file lives in the cache directory itself, so adopt's renameTo is a
            // move within one file system.
            return File.createTempFile("download", ".tmp", directory);
        }
    }

    /**
     * The disk storage's files, downloaded on a miss. A download goes to a temporary file outside
     * the disk storage's lock and is moved in once complete, so reads of other keys don't wait for
     * it and a failed download leaves nothing behind.
     */
    static class DiskHttpStorage extends AbstractStorage {
        private final DiskStorage disk;
        private final HttpStorage http;

        DiskHttpStorage(DiskStorage disk, HttpStorage http) {
            this.disk = disk;
            this.http = http;
        }

        @Override
        public <T> T get(Object key, Class<T> type) {
            // For example, the first get of URL U misses on disk, downloads and adopts the file,
            // then reads it again; a second get of U is served from disk.
            T value = disk.get(key, type);
            // A null from disk, whether for a missing file or one that doesn't read as type,
            // starts a fresh download that replaces the file.
            if (value == null && key != null && type != null && download(key)) {
                value = disk.get(key, type);
            }
            return value;
        }

        private boolean download(Object key) {
            InputStream in = http.createInputStream(key);
            if (in == null) {
                return false;
            }
            File temp = null;
            try {
                temp = disk.createTempFile();
                FileUtils.copyInputStreamToFile(in, temp);
                // When adopt fails, execution falls through to delete the temporary file and
                // return false.
                if (disk.adopt(temp, key)) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The HTTP stream is closed whether the copy succeeded or threw.
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // temp is still null when createTempFile threw, so there is nothing to delete.
            if (temp != null) {
                temp.delete();
            }
            return false;
        }

        @Override
        public boolean put(Object key, Object value) {
            // Writes and removals go to disk only; HTTP is only ever read.
            return disk.put(key, value);
        }

        @Override
        public boolean remove(Object key) {
            return disk.remove(key);
        }
    }

    /**
     * Keeps the objects read or put in memory in front of a slower storage.
     */
    static class MemoryCachedStorage extends AbstractStorage {
        private final LruCache<String, Object> memory;
        private final AbstractStorage storage;

        MemoryCachedStorage(LruCache<String, Object> memory, AbstractStorage storage) {
            this.memory = memory;
            this.storage = storage;
        }

        @Override
        public <T> T get(Object key, Class<T> type) {
            // A null key or type returns null without touching memory or storage.
            if (key == null || type == null) {
                return null;
            }
            Object cached = memory.get(key.toString());
            // An object of another type cached under the same key is ignored: a String cached for
            // U when a JSONObject is asked goes to storage, and the result replaces the memory
            // entry.
            if (type.isInstance(cached)) {
                return type.cast(cached);
            }
            T value = storage.get(key, type);
            if (value != null) {
                // Null results are not kept in memory, so a later get asks the storage again.
                memory.put(key.toString(), value);
            }
            return value;
        }

        @Override
        public boolean put(Object key, Object value) {
            if (key == null || value == null) {
                return false;
            }
            // Memory is updated first, whatever storage.put then returns.
            memory.put(key.toString(), value);
            return storage.put(key, value);
        }

        @Override
        public boolean remove(Object key) {
            if (key != null) {
                // A null key skips memory but is still passed to the storage, which decides the
                // result.
                memory.remove(key.toString());
            }
            return storage.remove(key);
        }
    }
}

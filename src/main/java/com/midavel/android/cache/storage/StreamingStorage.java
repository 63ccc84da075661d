/*
 * Stores and loads objects by key through streams: subclasses open an input or output stream for
 * each key, and a class-to-StreamIO mapping picks the reader or writer for the value's class. The
 * synchronized instance get and put delegate to static versions that take the storage explicitly.
 * A StreamIO must be registered, through the constructor or a register method, before values of
 * its class are read or written.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.Utils;
import com.midavel.android.cache.stream.StreamIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

public abstract class StreamingStorage extends AbstractStorage {
	
	public static class IoMapping extends Hashtable<Class, StreamIO>{
		
	}
	private IoMapping classIoMapping = new IoMapping();
    

    public StreamingStorage() {
    }
    
    public StreamingStorage(IoMapping ioMapping) {
    	classIoMapping.putAll(ioMapping);
    }

    public void registerStreamIO(Class c, StreamIO io) {
        classIoMapping.put(c, io);
    }

    /**
     * Returns the first entry whose registered class is the same as c or a supertype of it;
     * Hashtable iteration order is unspecified, so when several registered classes match, which
     * one is used is not fixed. Returns null when none match.
     */
    public StreamIO getStreamIO(Class c) {
        for (Map.Entry<Class, StreamIO> e : classIoMapping.entrySet()) {
            if (e.getKey().isAssignableFrom(c)) {
                return e.getValue();
            }
        }
        return null;
    }

    public void registerStreamIoMapping(IoMapping ioMapping) {
        classIoMapping.putAll(ioMapping);
    }

    public abstract InputStream createInputStream(Object key);
    public abstract OutputStream createOutputStream(Object key);

    @Override
    public synchronized <T> T get(Object key, Class<T> type) {
        return get(this, key, type);
    }

    @Override
    public synchronized boolean put(Object key, Object value) {
        return put(this, key, value);
    }

    /**
     * Returns null for a null key or type, when the subclass opens no stream, or when reading
     * fails with IOException or OutOfMemoryError; an opened stream is closed after the read
     * attempt.
     */
    protected static <T> T get(StreamingStorage storage, Object key, Class<T> type) {
        T ret = null;

        if (key != null && type != null) {
            Object obj = null;
            Throwable t = null;
            InputStream in = storage.createInputStream(key);
            if (in != null) {
                try {
                    obj = storage.getStreamIO(type).read(in);
                } catch (IOException e) {
                    t = e;
                }catch (OutOfMemoryError e) {
                	t = e;
                }
            }
            if (t != null) t.printStackTrace();
            if (in!=null){
                try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
            logger.log("got object '%s' for key '%s'", Utils.className(obj), key.toString());
            // Throws ClassCastException if the stored object is not an instance of type; a null
            // obj casts to null.
            ret = type.cast(obj);
        }

        return ret;
    }

    /**
     * Being static synchronized, this locks on the class, so puts through all StreamingStorage
     * instances run one at a time.
     */
    public synchronized static boolean put(StreamingStorage storage, Object key, Object value) {
        boolean ret = false;

        if (key != null && value != null) {
            OutputStream out = null;
            try {
                out = storage.createOutputStream(key);
                storage.getStreamIO(value.getClass()).write(value, out);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            	e.printStackTrace();
            } finally {
            	if (out!=null){
                    try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						// A failed close counts as a failed put, because the written data may not
						// be complete.
						ret = false;
					}
                }
            }

            logger.log(((ret) ? "" : "failed to ") + "put object '%s' for key '%s'", Utils.className(value), key.toString());
        }

        return ret;
    }

}

/*
 * Base of the cache storages: a typed get, plus put and remove that report success as booleans, so
 * implementations can wrap one another in chains. Subclasses share one logger.
 */
package com.midavel.android.cache.storage;

import com.midavel.android.log.Logger;

/**
 * A store of objects by key. get returns null when nothing of the asked type is stored.
 */
public abstract class AbstractStorage {

    /**
     * A single logger is shared by every subclass and named after AbstractStorage, not after each
     * subclass.
     */
    protected static Logger logger = new Logger(AbstractStorage.class.getSimpleName());

    public abstract <T> T get(Object key, Class<T> type);

    /**
     * @return true when the value was stored
     */
    public abstract boolean put(Object key, Object value);

    /**
     * @return true when something was removed
     */
    public abstract boolean remove(Object key);
}

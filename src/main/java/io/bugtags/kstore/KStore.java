/*
 * A two-level string-keyed cache: an LruCache in memory, bounded by the sizes that subclasses
 * report through wrapSize, is backed by a SimpleDiskCache under the app cache directory.
 * Subclasses supply serialize and deserialize to turn values into disk streams and back. Writes go
 * to both levels, while reads check memory first and refill it from disk on a miss. Each async
 * variant runs its synchronized counterpart through Async.run and then calls the optional
 * callback.
 */
package io.bugtags.kstore;

import android.content.Context;

import io.bugtags.boost.Async;
import android.support.v4.util.LruCache;
import io.bugtags.boost.lru.SimpleDiskCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class KStore<ValueType> implements Cache<String, ValueType>{

    private LruCache<String, ValueType> memCache;
    private SimpleDiskCache diskCache;

    public KStore(Context context, String db, int appVersion, int maxSizeMem, long maxSizeDisk) throws IOException {
        // Different db names give different directories under the shared _KStore_ folder.
        File cacheDir = new File(context.getCacheDir() + "/_KStore_/" + db); // this is the local cache directory
        // maxSizeMem is in the units wrapSize returns, such as bytes for bitmaps or twice the
        // character count for strings.
        memCache = new LruCache<String, ValueType>(maxSizeMem) {
            @Override
            protected int sizeOf(String key, ValueType value) {
                return wrapSize(value);
            }
        };
        diskCache = SimpleDiskCache.open(cacheDir, appVersion, maxSizeDisk);
    }
    public KStore(Context context, String db, int maxSizeMem, long maxSizeDisk) throws IOException {
        this(context, db, 0, maxSizeMem, maxSizeDisk);
    }
    protected abstract int wrapSize(ValueType value);
    protected abstract InputStream serialize(ValueType value);
    protected abstract ValueType deserialize(InputStream inputStream);

    @Override
    public synchronized void put(String key, ValueType value){
        memCache.put(key, value);
        try {
            diskCache.put(key, serialize(value));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public  interface  KStoreOpCallback<ValueType> {
        void onKStoreOpFinished(OpType type, String key, ValueType value);
    }
    public enum OpType {PUT, GET, REMOVE, CLEAR};
    /**
     * The callback gets back the key and value passed in, not a re-read, and runs only after put
     * returns.
     */
    public void putAsync(final String key, final ValueType value, final KStoreOpCallback<ValueType> putCallback) {
        Async.run(new Runnable() {
            @Override
            public void run() {
                put(key, value);
                if (putCallback != null) {
                    putCallback.onKStoreOpFinished(OpType.PUT, key, value);
                }
            }
        });
    }

    @Override
    public synchronized  ValueType get(String key) {
        ValueType value = memCache.get(key);
        if (value == null) {
            SimpleDiskCache.InputStreamEntry entry = null;
            try {
                // An IOException leaves entry null, so the lookup ends as a plain miss returning
                // null.
                entry = diskCache.getInputStream(key);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (entry != null) {
                InputStream inputStream = entry.getInputStream();
                if (inputStream != null) {
                    value = deserialize(inputStream);
                    // Refilling memory on a disk hit lets later gets for this key skip disk until
                    // the LRU evicts it.
                    if (value != null) {
                        // try update mem cache
                        memCache.put(key,  value);
                    }
                }
                // Closed only after deserialize has read the stream, since the stream belongs to
                // the entry.
                entry.close();
            }
        }
        return value;
    }

    public void getAsync(final String key, final KStoreOpCallback<ValueType> getCallback) {
        Async.run(new Runnable() {
            @Override
            public void run() {
                ValueType value = get(key);
                if (getCallback != null) {
                    getCallback.onKStoreOpFinished(OpType.GET, key, value);
                }
            }
        });
    }

    @Override
    public synchronized void remove(String key) {
        memCache.remove(key);
        try {
            diskCache.remove(key);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeAsync(final String key,final KStoreOpCallback<?> removeCallback) {
        Async.run(new Runnable() {
            @Override
            public void run() {
                remove(key);
                if (removeCallback != null) {
                    removeCallback.onKStoreOpFinished(OpType.REMOVE, key, null);
                }
            }
        });
    }

    @Override
    public synchronized void clear() {
        // Memory is cleared before disk; a disk failure is only printed and leaves entries that a
        // later get can load again.
        memCache.evictAll();
        try {
            diskCache.clear();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

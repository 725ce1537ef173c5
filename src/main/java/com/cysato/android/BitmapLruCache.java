package com.cysato.android;

/**
 * An LruCache (bitmaps, search pages) that can also be asked whether it holds a key.
 */
public class BitmapLruCache<K, V> extends android.util.LruCache<K, V> {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    public boolean containsKey(K key) {
        return get(key) != null;
    }
}

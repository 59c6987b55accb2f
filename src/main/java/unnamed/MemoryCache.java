/*
 * Keeps decoded bitmaps in memory under string keys and tracks their total byte size, so that put
 * can evict the least recently used bitmaps whenever the total passes the limit.
 */
package unnamed;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decoded images by path or URL, least recently used first out once their bytes pass a quarter
 * of the heap the VM may use. Safe from several threads.
 */
public class MemoryCache {

    /**
     * Access order (the third argument, true) makes get move an entry to the end, so iteration
     * starts at the least recently used entry.
     */
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    /**
     * For example, a heap limit of 64 MB leaves 16 MB for bitmaps.
     */
    private final long limit = Runtime.getRuntime().maxMemory() / 4;
    private long size = 0;

    public synchronized Bitmap get(String key) {
        return cache.get(key);
    }

    /** A null bitmap is not stored. */
    public synchronized void put(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        Bitmap old = cache.put(key, bitmap);
        if (old != null) {
            // Replacing a key first takes off the old bitmap's bytes, so one key is never counted
            // twice.
            size -= bytesOf(old);
        }
        size += bytesOf(bitmap);
        trim();
    }

    public synchronized void remove(String key) {
        Bitmap old = cache.remove(key);
        if (old != null) {
            size -= bytesOf(old);
        }
    }

    public synchronized void clear() {
        cache.clear();
        size = 0;
    }

    private void trim() {
        Iterator<Map.Entry<String, Bitmap>> it = cache.entrySet().iterator();
        // A single bitmap bigger than the limit is evicted too, last of all, because it sits at
        // the end of the order.
        while (size > limit && it.hasNext()) {
            size -= bytesOf(it.next().getValue());
            it.remove();
        }
    }

    private static long bytesOf(Bitmap bitmap) {
        // For example, a 100×100 ARGB_8888 bitmap has 400 row bytes, which gives 40,000 bytes; the
        // long cast keeps large products from overflowing int.
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}

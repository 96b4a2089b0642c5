/*
 * Process-wide bitmap cache keyed by string id that tracks total bytes and evicts least recently
 * used entries. The map is in access order, so a get moves an entry to the end and eviction walks
 * from the front. The limit is the smaller of an eighth of the heap maximum and 6291456 bytes; for
 * example, a 32 MiB heap gives 4194304 bytes.
 */
package com.mivefen.juliet;

import android.graphics.Bitmap;

import com.mivefen.juliet.core.Trace;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class MemoryCache {

    private static final String TAG = "MemoryCache";
    private static MemoryCache _cache = null;
    /**
     * Access ordering is what lets checkSize drop the least recently used entries first.
     */
    private Map<String, Bitmap> cache=Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10,1.5f,true));  //Last argument true for LRU ordering
    /**
     * Running sum of getSizeInBytes over all stored bitmaps; put, delete and checkSize keep it in
     * step.
     */
    private long size = 0;
    private long limit = 1000000;

    private MemoryCache() {
        long eight = Runtime.getRuntime().maxMemory()/8;
        Trace.d(TAG, "MemoryCache eighth = " + eight / 1024 / 1024 + "MB");
        Trace.d(TAG, "MemoryCache min = " + Math.min(eight, 6291456) + "MB");
        setLimit(Math.min(eight, 6291456));   //6MB max on all devices
    }

    public static synchronized MemoryCache getInstance() {
        if (_cache == null) {
            _cache = new MemoryCache();
        }
        return _cache;
    }

    public void setLimit(long new_limit) {
        limit=new_limit;
        Trace.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }

    public synchronized Bitmap get(String id){
        // A missing id returns null; a hit also moves the entry to the most recently used end.
        if(!cache.containsKey(id))
            return null;
        return cache.get(id);
    }

    public synchronized void delete(String id) {
        Bitmap bitmap = cache.remove(id);
        if(bitmap != null)
            size -= getSizeInBytes(bitmap);
    }

    public synchronized void put(String id, Bitmap bitmap) {
        try {
            // Removing first keeps a replaced bitmap's bytes from being counted twice.
            if(cache.containsKey(id))
                delete(id);
            
            cache.put(id, bitmap);
            size += getSizeInBytes(bitmap);

            checkSize();
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private synchronized void checkSize() {
        if(size > limit){
            //least recently accessed item will be the first one iterated
            Iterator<Entry<String, Bitmap>> iter=cache.entrySet().iterator(); 
            // Removes entries from the least recently used end until the total fits, possibly
            // emptying the cache.
            while(iter.hasNext()){
                Entry<String, Bitmap> entry=iter.next();
                Bitmap b = entry.getValue();
                size -= getSizeInBytes(b);
                iter.remove();
                if(size <= limit)
                    break;
            }
        }
    }

    public void clear() {
        long limitHolder = limit;
        // A zero limit makes checkSize evict every entry before the real limit is restored.
        limit = 0;

        checkSize();

        limit = limitHolder;
    }

    long getSizeInBytes(Bitmap bitmap) {
        if(bitmap == null)
            return 0;
        // For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, giving 40000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}

/*
 * A Volley ImageCache that evicts least-recently-used bitmaps by byte size, capped at 15% of the
 * device memory class. Entries live in an access-ordered, synchronized LinkedHashMap, so reads
 * refresh recency and removeNext takes the oldest entry. Bitmaps are held by SoftReference, so the
 * collector may clear one while its recorded size still counts toward the limit. putBitmap evicts
 * until the new bitmap fits and skips any bitmap at least as large as the whole limit.
 */
package com.ralnevio.lucky.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.ralnevio.lucky.Lucky;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache implements ImageLoader.ImageCache {

    /**
     * The size is stored at insert, so accounting still works after the soft reference is cleared.
     */
    private class CacheEntry {
        public final int size;
        public final SoftReference<Bitmap> ref;

        public CacheEntry(Bitmap bmp, int s) {
            ref = new SoftReference<Bitmap>(bmp);
            size = s;
        }
    }

    private static final float LOAD_FACTOR = 1.1f;

    private static final int INITIAL_CAPACITY = 10;

    private final Map<String, CacheEntry> mLruCache;

    private final int mSizeLimit;

    private int mCacheSize;

    public MemoryCache(Context ctx) {
        // The third argument makes iteration order least-recently accessed first, which removeNext
        // depends on.
        mLruCache = Collections
                .synchronizedMap(new LinkedHashMap<String, CacheEntry>(INITIAL_CAPACITY,
                        LOAD_FACTOR, true));
        // The limit is computed from Lucky.S_CTX, e.g. a 64 MB memory class gives round(64 * 0.15
        // * 1048576) = 10066330 bytes.
        mSizeLimit = getMemCacheSizePercent(Lucky.S_CTX, 0.15f);
    }

    /**
     * Memory cache size as a percentage of app memory. Throws
     * {@link IllegalArgumentException} if percent is < 0.05 or > .8.
     * 
     * @param percent Percent of app memory to use.
     */
    public int getMemCacheSizePercent(Context context, float percent) {
        // Same inclusive 0.05 to 0.8 range as in ImageLoaderCreateor.
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }
        int memClass = getMemoryClass(context);
        RLog.d("this divice memory class " + memClass + "M  image cache size = " + memClass
                * percent);
        // use 1024byte = 1k
        int size = Math.round(memClass * percent * 1024 * 1024);

        return size;
    }

    private int getMemoryClass(Context context) {
        return ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        // On an access-ordered map this lookup also marks the entry as most recently used.
        CacheEntry entry = mLruCache.get(url);
        if (entry != null && entry.ref != null) {
            // Null when the collector has cleared the bitmap, even though the entry and its size
            // remain.
            bitmap = entry.ref.get();
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        int valueSize = sizeOf(bitmap);
        // Bitmaps of the limit's size or larger are not cached at all.
        if (valueSize < mSizeLimit) {
            // Evicts the oldest entries until the new bitmap fits, stopping if the map runs empty.
            while (mCacheSize + valueSize > mSizeLimit) {
                RLog.d("#### sizeLimit " + mSizeLimit + " current cache size + " + mCacheSize
                        + valueSize + " ####");
                CacheEntry removed = removeNext();
                if (removed == null) {
                    break;
                }
                mCacheSize -= removed.size;
            }

            // Replacing an existing URL subtracts the old entry's size so it is not counted twice.
            CacheEntry previous = mLruCache.put(url, new CacheEntry(bitmap, valueSize));
            if (previous != null) {
                mCacheSize -= previous.size;
            }
            mCacheSize += valueSize;
        }
    }

   /**
    * Holds the map's lock while iterating, as a synchronizedMap requires; returns null when the
    * map is empty.
    */
   private CacheEntry removeNext() {
		CacheEntry evicted = null;
		synchronized (mLruCache) {
			RLog.d("remove befor size " + mLruCache.size());
			Iterator<Map.Entry<String, CacheEntry>> iterator = mLruCache
					.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, CacheEntry> entry = iterator.next();
				evicted = entry.getValue();
				iterator.remove();
				RLog.d("remove drawable " + evicted);
			}
			RLog.d("remove after size " + mLruCache.size());
		}
		return evicted;
	}

    private int sizeOf(Bitmap bitmap) {
        int size = 0;
        if (bitmap != null) {
            // Bytes per row times rows, e.g. a 480x800 ARGB_8888 bitmap gives 1920 * 800 =
            // 1536000; a null bitmap counts as 0.
            size = bitmap.getRowBytes() * bitmap.getHeight();
        }
        return size;
    }
}

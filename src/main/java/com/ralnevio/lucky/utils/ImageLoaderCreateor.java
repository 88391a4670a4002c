/*
 * Lazily builds two process-wide image loaders: a Volley ImageLoader backed by MemoryCache, and a
 * Universal Image Loader with an LRU disk cache on external storage, a memory cache sized from the
 * device memory class and default fade-in options. Both getters use double-checked locking on the
 * class and read Lucky.S_CTX, so that context must be set before the first call. Helpers also
 * build rounded-corner display options and supply a listener whose callbacks do nothing.
 */
package com.ralnevio.lucky.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.ralnevio.lucky.Lucky;
import com.ralnevio.lucky.R;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;

public final class ImageLoaderCreateor {
    private static ImageLoader S_IMAGELOADER;
    private static com.nostra13.universalimageloader.core.ImageLoader S_UUNIVERSAL_IIMAGE_LOADER;

    /**
     * Corner radius of 8 pixels that callers can pass to getRoundImageOptions.
     */
    public static final int UNIVERSAL_CORNERRADIUSPIXELS = 0x8;

    private ImageLoaderCreateor() {
    }

    public static ImageLoader getImageLoader() {
        if (null == S_IMAGELOADER) {
            synchronized (ImageLoaderCreateor.class) {
                if (null == S_IMAGELOADER) {
                    S_IMAGELOADER = new ImageLoader(Volley.newRequestQueue(Lucky.S_CTX),
                            new MemoryCache(Lucky.S_CTX));
                }
            }
        }

        return S_IMAGELOADER;
    }

    public static com.nostra13.universalimageloader.core.ImageLoader getUniversalIimageLoader() {
        if (null == S_UUNIVERSAL_IIMAGE_LOADER) {
            synchronized (ImageLoaderCreateor.class) {
                if (null == S_UUNIVERSAL_IIMAGE_LOADER) {
                    S_UUNIVERSAL_IIMAGE_LOADER = buildUniversalIimageLoader();
                }
            }
        }
        return S_UUNIVERSAL_IIMAGE_LOADER;
    }

    private static com.nostra13.universalimageloader.core.ImageLoader buildUniversalIimageLoader() {
        // getInstance returns the library's global loader, so init below configures that shared
        // object.
        com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The builder ignores diskCacheSize and diskCacheFileCount once a disk cache is given, so
        // the limits go to the cache itself.
        DiskCache diskCache;
        try {
            // Caps the disk cache at 100 MB (104857600 bytes) and 2000 files; if opening it throws
            // IOException, an unbounded cache in the same directory is used.
            diskCache = new LruDiscCache(getCacheDir(Lucky.S_CTX), null, new HashCodeFileNameGenerator(),
                    100 * 1024 * 1024, 2000);
        } catch (IOException e) {
            diskCache = new UnlimitedDiscCache(getCacheDir(Lucky.S_CTX));
        }
        // Three decode threads at priority 4 in FIFO order, decoding for memory at no more than
        // 480x800; the memory cache gets a quarter of the memory class, e.g. 64 MB gives 16777216
        // bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(Lucky.S_CTX)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .threadPoolSize(3).memoryCacheExtraOptions(480, 800) // default = device screen dimensions
                .diskCacheExtraOptions(480, 800, null).denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new LRULimitedMemoryCache(getMemCacheSizePercent(
                        Lucky.S_CTX, 0.25f))).diskCache(diskCache)
                        .defaultDisplayImageOptions(getFadeDisplayImageOption()).build();
        imageLoader.init(config);
        return imageLoader;
    }

    /**
     * 设置过渡效果
     * */
    private static DisplayImageOptions getFadeDisplayImageOption() {
        // A 350 ms fade plays only for images just loaded from the network, not for those from
        // disk or memory.
        FadeInBitmapDisplayer fadeInDisplay = new FadeInBitmapDisplayer(350, true, false, false);
        // RGB_565 stores 2 bytes per pixel, half of ARGB_8888; one white placeholder covers both
        // loading and failure.
        DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(fadeInDisplay)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(R.drawable.bg_rect_white_bitmap)
                .showImageOnFail(R.drawable.bg_rect_white_bitmap)
                .build();
        return options;
    }

    /**
     * Memory cache size as a percentage of app memory. Throws
     * {@link IllegalArgumentException} if percent is < 0.05 or > .8.
     * 
     * @param percent Percent of app memory to use.
     */
    private static int getMemCacheSizePercent(Context context, float percent) {
        // Both bounds are inclusive, so 0.05 and 0.8 pass and 0.04 throws.
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.05 and 0.8 (inclusive)");
        }

        // use 1024byte = 1k
        int size = Math.round(getMemoryClass(context) * percent * 1024 * 1024);

        // For a memory class of 48 MB and 0.25 this is 48 * 0.25 * 1048576 = 12582912 bytes.
        return size;
    }

    private static int getMemoryClass(Context context) {
        return ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    public static File getCacheDir(Context ctx) {
        // java.io.File drops the trailing separator, so the result names the same directory as
        // getExternalCacheDir.
        String path = getExternalCacheDir(ctx).getPath();
        return new File(path + File.separator);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private static File getExternalCacheDir(Context context) {
        String cachePath = Environment.getExternalStorageDirectory().getPath();
        if (TextUtils.isEmpty(cachePath)) {
            // Used only when the storage root comes back empty.
            cachePath = "mnt/sdcard/";
        }
        // A directory shared under Android/data rather than one named per package; it is created
        // on demand.
        File cacheDir = new File(cachePath + "/Android/data/cache/img/");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        return cacheDir;
    }

    /**
     * get Image Options
     * 
     * @param cornerRadiusPixels int
     * @return DisplayImageOptions
     */
    public static DisplayImageOptions getRoundImageOptions(int cornerRadiusPixels) {
        // Only the rounded displayer is set; caching and placeholders keep the library defaults.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))
                .build();
        return options;
    }

    /**
     * get Image Options
     * 
     * @param cornerRadiusPixels int
     * @param defaultImageId int
     * @return DisplayImageOptions
     */
    public static DisplayImageOptions getRoundImageOptions(int cornerRadiusPixels,
            int defaultImageId) {
        // Unlike the one-argument form, this also caches on disk and in memory and shows
        // defaultImageId for empty URIs and failures.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(cornerRadiusPixels))
                .showImageForEmptyUri(defaultImageId).showImageOnFail(defaultImageId)
                .cacheOnDisk(true).cacheInMemory(true).build();

        return options;
    }

    /**
     * Stub class to be used with a UIL ImageLoadingListener
     */

    public static class SimpleImageLoadingListener implements ImageLoadingListener {
        /**
         * Every callback is empty, so a subclass overrides only the events it needs.
         */
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        }
    }
}

/*
 * Keeps decoded bitmaps in a size-bounded in-memory map and fills it on demand, first from a
 * FileCache and, failing that, by downloading the URL. retrieveImage starts one background thread
 * per accepted request, guarded by a list of URLs in progress. The thread stores any result
 * through addImageToCache and then notifies the listener, which reads the bitmap back with
 * getImage. The size budget counts pixels, not bytes.
 */
package com.ey.apps.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImageCache {
    private final Map<String, Bitmap> cache;
    private final long maxCacheSize;
    private final List<String> currentlyRetrieving;

    private final FileCache fileCache;

    private final int MAX_SIMULTANEOUS_DOWNLOADS = 10;
    private final long BASE_CACHE_SIZE = 3000000;

    public ImageCache(Context context, FileCache fileCache) {
        this.fileCache = fileCache;

        // The access-order flag makes iteration start at the least recently read or written entry,
        // which addImageToCache evicts first; 10 is only the initial capacity.
        cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(MAX_SIMULTANEOUS_DOWNLOADS, 0.75f, true));
        currentlyRetrieving = Collections.synchronizedList(new ArrayList<String>());
        maxCacheSize = BASE_CACHE_SIZE;
    }

    /**
     * Running total of calculateBitmapSize over the cached images, changed only inside the
     * synchronized addImageToCache.
     */
    private long currentCacheSize = 0;

    private synchronized void addImageToCache(String url, Bitmap image) {
        long imageSize = calculateBitmapSize(image);
        // Removes at most one entry per addition, the least recently used. Example: with 2,500,000
        // pixels cached, a 1000x1000 image (1,000,000) would exceed the 3,000,000 budget, so the
        // oldest entry is dropped before the new one is counted.
        if (currentCacheSize + imageSize > maxCacheSize) {
            try {
                final String oldUrl = cache.keySet().iterator().next();
                final Bitmap oldBitmap = cache.remove(oldUrl);
                currentCacheSize -= calculateBitmapSize(oldBitmap);
            }
            catch (Exception e) {
            }
            System.gc();
        }
        currentCacheSize += imageSize;
        cache.put(url, image);
    }

    private long calculateBitmapSize(Bitmap bitmap) {
        // Width times height, so a 1000x1000 bitmap counts as 1,000,000 whatever its pixel format.
        return (bitmap == null) ? 0 : bitmap.getWidth() * bitmap.getHeight();
    }

    public Bitmap getImage(String key) {
        return cache.get(key);
    }

    public synchronized void retrieveImage(final String url, final ImageUpdateListener imageListener) {
        try {
            // Skips a URL that is already being fetched, and any request while 10 fetches are in
            // flight; skipped requests are not queued and their listener is never called.
            if (currentlyRetrieving.contains(url) || currentlyRetrieving.size() == MAX_SIMULTANEOUS_DOWNLOADS) {
                return;
            }

            currentlyRetrieving.add(url);
        }
        catch (Exception ex) {
        }

        // Load from the file cache or download in the background
        Runnable action = new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;

                if (fileCache != null) {
                    image = fileCache.loadBitmap(url);
                }

                if (image == null) {
                    image = downloadImage(url);
                    if (fileCache != null && image != null) {
                        fileCache.saveBitmap(url, image);
                    }
                }

                if (image != null) {
                    addImageToCache(url, image);
                }

                // Fires even when no image was found, so the listener must cope with getImage
                // returning null.
                if (imageListener != null) {
                    imageListener.imageUpdate();
                }

                try {
                    // Released only after the cache and listener steps, so a repeat request for
                    // this URL is ignored until then.
                    currentlyRetrieving.remove(url);
                }
                catch (Exception ex) {

                }
            }
        };
        new Thread(action).start();
    }

    private Bitmap downloadImage(String url) {
        Bitmap image = null;

        try {
            URL imageURL = new URL(url);
            URLConnection urlConn = imageURL.openConnection();
            InputStream in = urlConn.getInputStream();
            try {
                image = BitmapFactory.decodeStream(in);
            }
            finally {
                in.close();
            }
        }
        catch (Exception ex) {
        }

        return image;
    }
}

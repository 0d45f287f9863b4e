/*
 * Gives the app one Volley RequestQueue and one ImageLoader. Both are created on the first
 * getInstance call and rebuilt only for a different application context. Requests go through
 * addToRequestQueue onto the lazily created queue. The image loader shares that queue and keeps up
 * to 20 bitmaps in memory.
 */
package com.cydatix.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's single Volley queue, on the application context, with an image loader over a small
 * in-memory cache.
 */
public class VolleyRequestQueue {

    /**
     * Counted in entries, not bytes, because the LruCache does not override sizeOf.
     */
    private static final int IMAGE_CACHE_ENTRIES = 20;

    private static VolleyRequestQueue mInstance;

    private final Context mContext;
    private RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private VolleyRequestQueue(Context context) {
        // Must be set before the image loader is built, because the next statement already calls
        // getRequestQueue, which needs mContext.
        mContext = context.getApplicationContext();
        mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<>(IMAGE_CACHE_ENTRIES);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * One queue per application: a new application (a fresh process) gets a new queue.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        // Compared by identity, so a run that gets a new Application object gets a fresh queue
        // rather than one tied to the old context.
        if (mInstance == null || mInstance.mContext != context.getApplicationContext()) {
            mInstance = new VolleyRequestQueue(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Volley.newRequestQueue also starts the queue's threads, so requests run as soon as
            // they are added.
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}

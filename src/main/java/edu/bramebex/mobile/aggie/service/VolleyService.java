/*
 * Owns the single Volley request queue that every service enqueues on, plus a shared image loader.
 * The queue is built on the first getInstance call with a HurlStack. Its URL rewriter can send
 * HTTPS requests to another server set in preferences. The add methods only enqueue; requests run
 * and respond asynchronously.
 */
package edu.bramebex.mobile.aggie.service;

import android.graphics.Bitmap;

import com.android.volley.RequestQueue;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import androidx.collection.LruCache;

import edu.bramebex.mobile.aggie.MainApplication;

public class VolleyService {

    /**
     * Static and assigned in the constructor, so it exists once getInstance has run; the add
     * methods rely on that.
     */
    private static RequestQueue mRequestQueue;

    private static VolleyService volleyServiceInstance = null;

    private static ImageLoader mImageLoader;

    private VolleyService() {
        mRequestQueue = Volley.newRequestQueue(
                MainApplication.getContext(), new HurlStack(
                        new HurlStack.UrlRewriter() {
            // With a "server" setting, https://HOST/PATH goes to SERVER/HOST/PATH; it is read on
            // every request, so a later change applies.
            @Override
            public String rewriteUrl(String url) {
                String server = PreferenceService.getInstance().getPreferences().getString("server", null);
                return (server == null || !url.startsWith("https://")) ? url : server + "/" + url.substring(8);
            }
        }));
    }

    public static VolleyService getInstance() {
        if (volleyServiceInstance == null) {
            volleyServiceInstance = new VolleyService();
        }
        return volleyServiceInstance;
    }

    public void addJsonArrayRequest(JsonArrayRequest request) {
        mRequestQueue.add(request);
    }

    public void addJsonObjectRequest(JsonObjectRequest request) {
        mRequestQueue.add(request);
    }

    public void addStringRequest(StringRequest request) {
        mRequestQueue.add(request);
    }

    /**
     * Built once, on the first call, over the same request queue.
     */
    public ImageLoader getImageLoader(){
        if (mImageLoader == null){
            mImageLoader = new ImageLoader(
                    mRequestQueue, new ImageLoader.ImageCache() {
                // The default entry size is 1, so the cache holds at most 10 bitmaps and evicts
                // the least recently used.
                private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

                // mCache is keyed by image URL: getBitmap reads from it and putBitmap stores into it.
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
        return mImageLoader;
    }
}

package edu.bramebex.mobile.aggie.service;

import android.graphics.Bitmap;

import b.a.a.o;

import com.android.volley.toolbox.n;

import edu.bramebex.mobile.aggie.MainApplication;

/**
 * One request queue for the whole app, built from the application context on the first
 * getInstance. The three add methods differ only in the parameter type they accept.
 */
public class VolleyService {

    private static o mRequestQueue;

    private static VolleyService volleyServiceInstance = null;

    private static com.android.volley.toolbox.h mImageLoader;

    private VolleyService() {
        mRequestQueue = com.android.volley.toolbox.o.a(
                MainApplication.getContext());
    }

    public static VolleyService getInstance() {
        if (volleyServiceInstance == null) {
            volleyServiceInstance = new VolleyService();
        }
        return volleyServiceInstance;
    }

    public void addJsonArrayRequest(com.android.volley.toolbox.j request) {
        mRequestQueue.a(request);
    }

    public void addJsonObjectRequest(com.android.volley.toolbox.k request) {
        mRequestQueue.a(request);
    }

    public void addStringRequest(n request) {
        mRequestQueue.a(request);
    }

    /**
     * The constructor sets mRequestQueue, so it is present whenever this runs. One loader and one
     * mCache serve every caller and are created on first use.
     */
    public com.android.volley.toolbox.h getImageLoader(){
        if (mImageLoader == null){
            mImageLoader = new com.android.volley.toolbox.h(
                    mRequestQueue, new com.android.volley.toolbox.h.e() {
                private final a.d.e<String, Bitmap> mCache = new a.d.e<>(10);

                // mCache is keyed by image URL: a reads from it and b stores into it.
                @Override
                public Bitmap a(String url) {
                    return mCache.c(url);
                }

                @Override
                public void b(String url, Bitmap bitmap) {
                    mCache.d(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }
}

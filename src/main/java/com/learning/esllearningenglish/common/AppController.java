/*
 * Works as a process-wide registry. onCreate stores the instance and opens the database helper, so
 * getInstance and getResourses work only after the application has been created. The Volley queue,
 * the image loader built on it and the media player are made on first request and then reused by
 * every caller. The repeat mode and the shuffle flag live only in memory, so they go back to None
 * and off whenever the process restarts.
 */
package com.learning.esllearningenglish.common;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.learning.esllearningenglish.baseclass.CustomMediaPlayer;
import com.learning.esllearningenglish.database.DBHelper;

/**
 * The application: holds the database helper, the Volley queue, the shared media player and the
 * play modes for every screen.
 */
public class AppController extends Application {
    private static AppController mInstance;
    private DBHelper dbHelper;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private CustomMediaPlayer mediaPlayer;
    private Enumaration.RepreatType repreatType = Enumaration.RepreatType.None;
    private boolean shuffle = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        dbHelper = new DBHelper(this);
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Reads mInstance, so it throws NullPointerException if called before onCreate.
     */
    public static Resources getResourses() {
        return mInstance.getResources();
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public DBHelper getDBHelper() {
        return dbHelper;
    }

    public RequestQueue getRequestQueue() {
        // The queue is built with the application context, so it holds on to no activity.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // Decoded bitmaps are cached in memory by URL. sizeOf is not overridden, so the
            // LruCache counts entries, not bytes. At most 20 images are kept, and the least
            // recently used one is evicted first.
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * A released player is replaced here, so callers may always ask the player for its state.
     */
    public CustomMediaPlayer getMediaPlayer() {
        if (mediaPlayer == null)
            mediaPlayer = new CustomMediaPlayer();
        return mediaPlayer;
    }

    public void renewMediaPlayer() {
        // The old player is released before the new one is made, so this method never holds two
        // players at once.
        releaseMediaPlayer();
        mediaPlayer = new CustomMediaPlayer();
    }

    public void resetMediaPlayer() {
        // Keeps the same instance, unlike renewMediaPlayer, and does nothing when no player has
        // been made yet.
        if (mediaPlayer != null)
            mediaPlayer.reset();
    }

    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Clearing the field makes the next getMediaPlayer call build a new player instead of
            // handing out the released one.
            mediaPlayer = null;
        }
    }

    public Enumaration.RepreatType getRepreatType() {
        return repreatType;
    }

    public void setRepreatType(Enumaration.RepreatType repreatType) {
        this.repreatType = repreatType;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }
}

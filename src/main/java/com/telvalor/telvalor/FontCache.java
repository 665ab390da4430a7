/*
 * Loads a Typeface from the app's assets at most once per file name and returns the cached
 * instance on later calls. A failed load returns null and caches nothing, so the next call tries
 * again; the lock keeps the check and the put together across threads.
 */
package com.telvalor.telvalor;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    public static Typeface loadTypeface(Context context, String filename) {
        synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(filename)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), filename);
                    typefaceCache.put(filename, t);
                } catch (Exception e) {
                    System.out.println(e);
                    return null;
                }
            }
            return typefaceCache.get(filename);
        }
    }
}

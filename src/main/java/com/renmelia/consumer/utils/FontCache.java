package com.renmelia.consumer.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.renmelia.utils.FileLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cache for keeping the loaded fonts in memory and avoiding
 * reloads of the font from the APK assets.
 *
 * Resolve the appropriate ids once with loadFont(), then use getFont() with the obtained int ids.
 */
public final class FontCache {
    private static final String logTag = FontCache.class.getName();

    // Don't let anyone instantiate this class.
    private FontCache() {
        // Thrown so that reaching the private constructor through reflection also fails.
        throw new AssertionError("Use static utilities instead of trying to instantiate this class!");
    }

    /**
     * Map of cached font ids (auto-incremented ones) by font name
     */
    private static final Map<String, Integer> fontIdsByName = new HashMap<String, Integer>();
    private static final SparseArray<Typeface> typefacesById = new SparseArray<Typeface>();

    /**
     * Guards concurrent access to the caches
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock(false);

    /**
     * The last font id generated
     */
    private static int lastFontId = 0;

    /**
     * Loads and caches the font for later use.
     * <p/>
     * If the font was already loaded it will only
     * give you the stored id from the cache.
     *
     * @param context  the android context
     * @param fontName the name of the font
     * @return The key (Integer id) under which the font is stored
     * or -1 on failure load
     */
    public static int loadFont(Context context, String fontName) {
        // The write lock is taken even on a cache hit so the check and the insert act as one step.
        // Two threads loading the same name therefore cannot be given two different ids.
        final Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            if (fontIdsByName.containsKey(fontName)) {
                return fontIdsByName.get(fontName);
            }

            try {
                // A failed load is not cached, so every later call with that name tries the asset
                // again.
                final Typeface newTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
                // Incremented only after a successful load, so ids start at 1 and a failed load
                // consumes none. Neither -1 nor 0 ever names a font, and getFont returns null for
                // both.
                ++lastFontId;

                fontIdsByName.put(fontName, lastFontId);
                typefacesById.put(lastFontId, newTypeface);

                return lastFontId;
            } catch (RuntimeException e) {
                FileLogger.logError(logTag, "Unable to load the request font: " + fontName);
                return -1;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Simply grabs the cache entry for you (or null)
     *
     * @param fontId the font id obtained from {@link #loadFont(android.content.Context, String)}
     * @return the cached font data (or null if it wasn't cached)
     */
    public static Typeface getFont(int fontId) {
        final Lock readLock = lock.readLock();
        readLock.lock();
        try {
            // SparseArray does no locking of its own, so reads still take the read lock to keep
            // out a concurrent insert from loadFont.
            return typefacesById.get(fontId);
        } finally {
            readLock.unlock();
        }
    }
}

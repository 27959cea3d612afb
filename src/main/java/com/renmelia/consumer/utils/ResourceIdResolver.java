/*
 * Looks up R.string and R.drawable ids by field name through reflection. Found ids are cached per
 * resource type in a Hashtable, so repeated names skip reflection. Failed lookups return -1 and
 * are not cached, so they are attempted again on every call.
 */
package com.renmelia.consumer.utils;

import android.support.annotation.DrawableRes;

import com.renmelia.utils.FileLogger;

import java.util.Hashtable;
import java.util.Map;

public class ResourceIdResolver {
	
    private static final String TAG = ResourceIdResolver.class.getSimpleName();

    /**
     * Hashtable synchronizes each get and put, so concurrent lookups can share these maps.
     */
    private static final Map<String, Integer> stringIds = new Hashtable<String, Integer>();
    private static final Map<String, Integer> drawableIds = new Hashtable<String, Integer>();
    private static final Map<String, Integer> rawIds = new Hashtable<String, Integer>();

    private static final Class stringClass = com.renmelia.consumer.R.string.class;
    private static final Class drawableClass = com.renmelia.consumer.R.drawable.class;
    private static final Class rawClass = com.renmelia.consumer.R.raw.class;
    
    /**
     * Field.getInt ignores the target object for static fields, so any object works here.
     */
    private static Object reflectTarget = new Object();

    public static int getStringId(String resourceName) {
        return lookupResourceId(stringClass, resourceName, stringIds);
    }

    public static int getDrawableId(String resourceName) {
        return lookupResourceId(drawableClass, resourceName, drawableIds);
    }

    @DrawableRes
    public static int getDrawableIdOrDefault(String resourceName, @DrawableRes int defaultDrawable) {
        final int id = getDrawableId(resourceName);
        // -1 is the not-found marker from lookupResourceId, which is replaced by the caller's
        // default.
        return (id == -1) ? defaultDrawable : id;
    }

    private static int lookupResourceId(Class resourceClass, String resourceName, Map<String, Integer> cache) {
        int value = -1;
        Integer aValue = cache.get(resourceName);
        if (aValue == null) {
            try {
                // An unknown name makes getDeclaredField throw; the exception is logged and -1 is
                // returned without touching the cache.
                aValue = resourceClass.getDeclaredField(resourceName).getInt(reflectTarget);
                cache.put(resourceName, aValue);
                value = aValue;
            } catch (Exception e) {
                FileLogger.logError(TAG, "Cannot get resource id for: " + resourceName + " in " + resourceClass.getSimpleName());
            }
        } else {
            value = aValue;
        }
        return value;
    }

}

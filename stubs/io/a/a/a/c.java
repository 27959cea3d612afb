package io.a.a.a;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the crash-reporting framework's entry point (obfuscated as io.a.a.a.c): starts
 * the reporting kits the app hands it and finds them again by class.
 */
public class c {

    private static final List<Object> kits = new CopyOnWriteArrayList<>();

    public static void a(Context context, Object... started) {
        for (Object kit : started) {
            kits.add(kit);
        }
    }

    /** The started kit of the given class, or null when none was started. */
    public static <T> T a(Class<T> kitClass) {
        for (Object kit : kits) {
            if (kitClass.isInstance(kit)) {
                return kitClass.cast(kit);
            }
        }
        return null;
    }
}

/*
 * Compares the explicit component class of an Intent with a class name or a Class, treating a null
 * intent, a missing component and a null class alike as "no name".
 */
package com.renmelia.consumer.utils;

import android.content.ComponentName;
import android.content.Intent;

public final class ComponentUtils {

    public static String getComponentClassName(Intent intent) {
        String className = null;

        if (intent != null) {
            ComponentName component = intent.getComponent();

            if (component != null) {
                className = component.getClassName();
            }
        }

        return className;
    }

    /**
     * Two missing names match, so an Intent with no component matches a null class name and no
     * other.
     */
    public static boolean isComponentNamed(Intent intent, String className) {
        String intentClass = getComponentClassName(intent);

        if (intentClass == null) {
            return className == null;
        }

        return intentClass.equals(className);
    }

    public static boolean isComponentOf(Intent intent, Class<?> componentClass) {
        return isComponentNamed(intent, componentClass == null ? null : componentClass.getName());
    }
}

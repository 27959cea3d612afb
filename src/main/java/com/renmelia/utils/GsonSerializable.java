package com.renmelia.utils;

/**
 * Marks classes as being serializable with Gson.
 */
public interface GsonSerializable {
}

package com.renmelia.consumer.persistence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.renmelia.utils.GsonSerializable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Isolated JSON marshalling. Always work with concrete classes.
 * Prefer GSON style marshalling with interface a type "implements GsonSerializable".
 * 
 */
public class JsonMapper {

    private static final Class<?>[] allowedTypes = new Class<?>[] { Integer.class, Long.class, Short.class, Float.class,
            Double.class, Byte.class, Boolean.class, Character.class, String.class, Map.class, List.class };
    private Gson gson = new Gson();
    private boolean strict;

    /**
     * In strict mode every type Gson builds an adapter for is validated, nested field types
     * included.
     */
    JsonMapper(boolean strict) {
        this.strict = strict;
        gson = buildGson();
    }

    public JsonMapper() {
        this(false);
    }

    private Gson buildGson() {
        GsonBuilder gsonBuilder = new GsonBuilder().serializeSpecialFloatingPointValues();

        if (strict) {
            gsonBuilder.registerTypeAdapterFactory(new TypeAdapterFactory() {
                @Override
                public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
                    // Primitives are allowed. Types in com.renmelia must implement
                    // GsonSerializable and, unless they are enums, have a no-arg constructor. Any
                    // other type must pass isKnownType.
                    Class<? super T> rawType = type.getRawType();
                    if (rawType.isPrimitive()) {
                         // ignore primitives
                    } else if (rawType.getPackage() != null && rawType.getPackage().getName().startsWith("com.renmelia")) {
                        if (!implementsSerializable(rawType)) {
                            throw new IllegalArgumentException(rawType.getName() + " does not implement required interface: "
                                    + GsonSerializable.class.getName());
                        } else if (!rawType.isEnum() && !hasNoArgConstructor(rawType)) {
                            // Non-enums MUST have a default/no-arg constructor for deserialisation to work!
                            // Enums do not need a default constructor as they are special in that they're initialised
                            // once.
                            throw new IllegalArgumentException(rawType.getName()
                                    + " does not have a default or no-arg constructor");
                        }
                    } else if (!isKnownType(rawType)) {
                        // Only com.renmelia (and all its subpackages of the above) classes can implement
                        // GsonSerializable
                        // Other types coming from other libs need to be handled specially
                        throw new IllegalArgumentException(rawType.getName() + " does not implement required interface: "
                                + GsonSerializable.class.getName()
                                + "! Please don't use types not created by us! We don't control their fields and names or order.");
                    }
                    // Returning null means this factory never supplies an adapter. It only
                    // validates, and Gson falls back to its default handling.
                    return null;
                };
            });
        }

        return gsonBuilder.create();
    }

    /**
     * Only interfaces declared directly on the class count. One inherited through a superclass
     * does not.
     */
    private boolean implementsSerializable(Class<?> clazz) {
        return Arrays.asList(clazz.getInterfaces()).indexOf(GsonSerializable.class) >= 0;
    }

    /**
     * getDeclaredConstructor also finds a private no-arg constructor.
     */
    private boolean hasNoArgConstructor(Class<?> clazz) {
        boolean hasNoArgConstructor = false;
        try {
            clazz.getDeclaredConstructor();
            hasNoArgConstructor = true;
        } catch (NoSuchMethodException e) {
        }
        return hasNoArgConstructor;
    }

    /**
     * Arrays pass unconditionally. isAssignableFrom also admits subtypes such as ArrayList or
     * HashMap.
     */
    private boolean isKnownType(Class<?> clazz) {
        boolean isArray = clazz.isArray();
        if (isArray) {
            return true;
        }

        for (Class<?> t : allowedTypes) {
            if (t.isAssignableFrom(clazz)) {
                return true;
            }
        }

        return false;
    }

    public String toJson(GsonSerializable object) {
        String json = gson.toJson(object);

        // Do not allow obfuscated field names (the obfuscator generates a and b)
        if (strict && json.contains("\"a\"")) {
            throw new IllegalArgumentException("Detected obfuscated field name \"a\" in GSON generated json = " + json);
        }

        return json;
    }

    public <T extends GsonSerializable> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}

package com.selrolin.android.utils;

/**
 * A value with a display name, e.g. a country code with its French name. toString gives the name,
 * which is what spinner adapters show.
 */
public class NamedObject<T> {

    private final String name;
    private final T object;

    /**
     * Neither argument is checked. A null name makes toString return null.
     */
    public NamedObject(String name, T object) {
        this.name = name;
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    @Override
    public String toString() {
        return name;
    }
}

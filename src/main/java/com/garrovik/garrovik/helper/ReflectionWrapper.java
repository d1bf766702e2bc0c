package com.garrovik.garrovik.helper;

import java.lang.reflect.Field;

/**
 * Reads and writes one field of an object, also a private one declared by a superclass.
 */
public class ReflectionWrapper {

    private final Object target;
    private final Field field;

    private ReflectionWrapper(Object target, Field field) {
        this.target = target;
        this.field = field;
    }

    /**
     * fieldName is looked up among the fields declared by cls, which target must be an instance of.
     */
    public static ReflectionWrapper ReflectAround(Object target, Class<?> cls, String fieldName) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(fieldName);
        field.setAccessible(true);
        return new ReflectionWrapper(target, field);
    }

    public float getFloat() throws IllegalAccessException {
        return field.getFloat(target);
    }

    public void setFloat(float value) throws IllegalAccessException {
        field.setFloat(target, value);
    }

    public void setBoolean(boolean value) throws IllegalAccessException {
        field.setBoolean(target, value);
    }
}

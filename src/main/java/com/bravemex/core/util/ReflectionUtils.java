package com.bravemex.core.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Looks up classes, fields and methods by name. The get* forms throw the reflection exception when
 * the name is absent, the maybe* forms return null. Fields and methods found are made accessible.
 */
public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static Class<?> getClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    public static Class<?> maybeGetClass(String name) {
        try {
            return getClass(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Field getField(Class<?> type, String name) throws NoSuchFieldException {
        return accessible(type.getDeclaredField(name));
    }

    public static Field maybeGetField(Class<?> type, String name) {
        try {
            return getField(type, name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return accessible(type.getDeclaredMethod(name, parameterTypes));
    }

    public static Method maybeGetMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return getMethod(type, name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Calls Class.getDeclaredField through reflection, so that Android's hidden-API check sees the
     * framework rather than the app as the caller and does not hide a restricted field.
     */
    public static Field getBlacklistedField(Class<?> type, String name) throws NoSuchFieldException {
        try {
            Method getDeclaredField = Class.class.getDeclaredMethod("getDeclaredField", String.class);
            return accessible((Field) getDeclaredField.invoke(type, name));
        } catch (ReflectiveOperationException e) {
            NoSuchFieldException absent = new NoSuchFieldException(name);
            absent.initCause(e);
            throw absent;
        }
    }

    public static Field maybeGetBlacklistedField(Class<?> type, String name) {
        try {
            return getBlacklistedField(type, name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }
}

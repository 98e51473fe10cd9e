package com.bravemex.core.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionUtils {
    public static Class<?> getClass(String name) throws ClassNotFoundException { throw new UnsupportedOperationException(); }
    public static Class<?> maybeGetClass(String name) { throw new UnsupportedOperationException(); }
    public static Field getField(Class<?> type, String name) throws NoSuchFieldException { throw new UnsupportedOperationException(); }
    public static Field maybeGetField(Class<?> type, String name) { throw new UnsupportedOperationException(); }
    public static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException { throw new UnsupportedOperationException(); }
    public static Method maybeGetMethod(Class<?> type, String name, Class<?>... parameterTypes) { throw new UnsupportedOperationException(); }
    public static Field getBlacklistedField(Class<?> type, String name) throws NoSuchFieldException { throw new UnsupportedOperationException(); }
    public static Field maybeGetBlacklistedField(Class<?> type, String name) { throw new UnsupportedOperationException(); }
}

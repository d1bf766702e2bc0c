/*
 * Static helpers that rebuild record-style hashCode and toString from explicit values, for classes
 * that cannot be records.
 */
package com.garrovik.garrovik.activities;

import java.util.Objects;

/**
 * Java 17 compat. for record methods
 */
public final class RecordSupport
{
    /**
     * Combines the hash codes of a boolean and an object the way a record does.
     */
    public static int hash(boolean b, Object ordinal)
    {
        // Boolean.hashCode is 1231 for true and 1237 for false, and a null object adds 0. For
        // example, hash(true, null) is 31 × 1231 + 0, which is 38161.
        return (31 * Boolean.hashCode(b)) + Objects.hashCode(ordinal);
    }

    public static int hash(boolean b1, boolean b2, Object ordinal, Object value, Object addressType)
    {
        // The two booleans are combined first, then each object is folded in with a multiplier of
        // 31; a null object contributes 0.
        int result = 31 * Boolean.hashCode(b1) + Boolean.hashCode(b2);
        result = 31 * result + Objects.hashCode(ordinal);
        result = 31 * result + Objects.hashCode(value);
        result = 31 * result + Objects.hashCode(addressType);

        return result;
    }

    public static String recordToString(Object[] values, Class<?> clazz, String fieldNames)
    {
        // The names are split on ';' and paired with values by index, so values needs at least as
        // many entries as there are names. For example, values {1, 2}, class Foo and "a;b" give
        // "Foo[a=1, b=2]", while "" gives "Foo[]".
        String[] vars = (fieldNames.length() == 0) ? new String[0] : fieldNames.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(clazz.getSimpleName()).append("[");
        for (int i = 0; i < vars.length; i++)
        {
            builder.append(vars[i]).append("=").append(values[i]);
            if (i != vars.length - 1)
                builder.append(", ");
        }

        return builder.append("]").toString();
    }
}

/*
 * Null-tolerant helpers: a null or whitespace-only string counts as blank, and two nulls are
 * equal.
 */
package z9.util;

import java.util.Objects;

public final class NullSafe {
    private NullSafe() {}

    public static boolean isNullOrBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}

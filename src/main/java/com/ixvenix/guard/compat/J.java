/*
 * Thin static wrappers over JDK collection, string and file calls, each passing straight through
 * to the single JDK method it names.
 */
package com.ixvenix.guard.compat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Short helpers for the collection and I/O calls the plugin uses everywhere; they hand on to the JDK. */
public final class J {
    private J() { }

    @SafeVarargs
    public static <T> List<T> list(T... items) { return List.of(items); }

    public static <T> List<T> listCopy(Collection<? extends T> c) { return List.copyOf(c); }

    @SafeVarargs
    public static <T> Set<T> set(T... items) { return Set.of(items); }

    public static <K, V> Map<K, V> map() { return new HashMap<>(); }

    /**
     * Null and whitespace-only text both count as blank, so callers need no separate null check.
     */
    public static boolean blank(String s) { return s == null || s.isBlank(); }

    public static byte[] readAll(InputStream in) throws IOException { return in.readAllBytes(); }

    public static Path writeString(Path p, CharSequence s, OpenOption... opts) throws IOException {
        // Always writes UTF-8, whatever the platform's default charset.
        return Files.writeString(p, s, StandardCharsets.UTF_8, opts);
    }

    public static String stripTrailing(String s) { return s.stripTrailing(); }
}

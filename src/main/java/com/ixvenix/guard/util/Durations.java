/*
 * Turns duration text such as "1h30m" into milliseconds, and turns milliseconds back into a clock
 * reading or short words. parse takes an optional sign, then either a bare number of minutes or
 * number-and-unit parts that run back to back. clock rounds up to whole seconds, while words
 * rounds down.
 */
package com.ixvenix.guard.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Durations {

    private Durations() {}

    /**
     * Whitespace is allowed only between the digits and their unit letter, not between parts.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(w|d|h|m|s)");

    // returns the length in ms, or null if it can't be read
    public static Long parse(String in) {
        if (in == null) return null;
        String s = in.trim().toLowerCase(Locale.ROOT);

        // The sign is taken off first, so "-2h" gives -7,200,000.
        long sign = 1;
        if (s.startsWith("+")) s = s.substring(1);
        else if (s.startsWith("-")) { sign = -1; s = s.substring(1); }
        // This makes "", "+" and "-" give null.
        if (s.isEmpty()) return null;

        // a bare number means minutes
        if (s.chars().allMatch(Character::isDigit)) {
            // "12" gives 720,000; digits too long for a long give null.
            try { return sign * Long.parseLong(s) * 60_000L; } catch (NumberFormatException e) { return null; }
        }

        Matcher m = PART.matcher(s);
        long total = 0;
        int end = 0;
        while (m.find()) {
            // Each match must begin where the last one ended, so "1h 30m" and "x1h" both give
            // null.
            if (m.start() != end) return null;   // stray characters in there somewhere
            long n;
            try { n = Long.parseLong(m.group(1)); } catch (NumberFormatException e) { return null; }
            // The pattern captures only these five letters, so the default is "s"; "1h30m" gives
            // 3,600,000 + 1,800,000 = 5,400,000.
            total += n * switch (m.group(2)) {
                case "w" -> 604_800_000L;
                case "d" -> 86_400_000L;
                case "h" -> 3_600_000L;
                case "m" -> 60_000L;
                default  -> 1_000L;
            };
            end = m.end();
        }
        // Trailing text, no match at all, or a zero total such as "0m" gives null.
        if (end != s.length() || total == 0) return null;
        return sign * total;
    }

    public static String clock(long ms) {
        // 1,001 ms shows as "0:02" and 3,725,000 as "1:02:05"; negative input shows "0:00".
        long s = Math.max(0, (ms + 999) / 1000);
        long h = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                     : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    public static String words(long ms) {
        // 90,061,000 ms gives "1d 1h 1m", because seconds appear only under an hour; zero or less
        // gives "0s".
        long s = Math.max(0, ms / 1000);
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60, sec = s % 60;
        StringBuilder b = new StringBuilder();
        if (d > 0) b.append(d).append("d ");
        if (h > 0) b.append(h).append("h ");
        if (m > 0) b.append(m).append("m ");
        if (sec > 0 && d == 0 && h == 0) b.append(sec).append("s ");
        return b.length() == 0 ? "0s" : b.toString().trim();
    }
}

/*
 * Shows how long ago an instant was in its largest whole unit, so 5,400 s reads "1h ago"; future
 * instants read "0s ago".
 */
package com.ixvenix.guard.util;

import java.time.Duration;
import java.time.Instant;

public final class TimeFmt {

    private TimeFmt() {}

    public static String ago(Instant t) {
        long s = Math.max(0, Duration.between(t, Instant.now()).getSeconds());
        if (s < 60) return s + "s ago";
        if (s < 3600) return (s / 60) + "m ago";
        if (s < 86400) return (s / 3600) + "h ago";
        return (s / 86400) + "d ago";
    }
}

// Stand-in of the server API for running and testing the plugin: an ARGB colour.
package org.bukkit;

public final class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromARGB(int a, int r, int g, int b) {
        for (int v : new int[]{a, r, g, b}) if (v < 0 || v > 255) throw new IllegalArgumentException("component out of range: " + v);
        return new Color(a << 24 | r << 16 | g << 8 | b);
    }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return "Color:[argb0x" + Integer.toHexString(argb).toUpperCase() + "]"; }
}

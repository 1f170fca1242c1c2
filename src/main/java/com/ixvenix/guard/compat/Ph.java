/*
 * Carries one named placeholder value for Msg.mm; a null value becomes the text "null", and parsed
 * decides whether its tags are interpreted.
 */
package com.ixvenix.guard.compat;

public final class Ph {
    public final String name, value;
    public final boolean parsed;

    public Ph(String name, String value, boolean parsed) {
        this.name = name;
        this.value = value == null ? "null" : value;
        this.parsed = parsed;
    }

    public static Ph unparsed(String name, Object v) {
        return new Ph(name, String.valueOf(v), false);
    }

    public static Ph parsed(String name, Object v) {
        return new Ph(name, String.valueOf(v), true);
    }
}

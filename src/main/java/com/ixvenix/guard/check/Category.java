package com.ixvenix.guard.check;

import com.ixvenix.guard.compat.M;

import org.bukkit.Material;

/**
 * Top-level categories shown in the settings GUI. Every check and engine
 * belongs to exactly one.
 */
public enum Category {

    /** Item and block duplication exploits. */
    DUPE("dupes", "Dupes", M.SHULKER_BOX, "Item and block duplication exploits"),

    /** Builds and actions that lag the server. */
    LAG("lag", "Lag Machines", M.OBSERVER, "Builds and actions that lag the server"),

    /** Packet and item abuse that crashes servers or clients. */
    CRASH("crash", "Crash Exploits", M.TNT, "Packets, books and items that crash servers or players"),

    /** Smaller abuse such as bedrock breaking and spam floods. */
    MEDIUM("medium", "Medium Issues", M.BEDROCK, "Smaller abuse: bedrock breaking, spam floods and more"),

    /** Player traps. Off by default so traps work. */
    TRAP("traps", "Trap Settings", M.ANVIL, "Player traps. OFF by default so traps work"),

    /** Jail events. */
    JAIL("jail", "Jail", M.IRON_BARS, "Dupe Jail events"),

    /** Player reports sent with /report. */
    REPORT("reports", "Reports", M.WRITABLE_BOOK, "Player reports sent with /report"),

    /** Plugin-internal events. */
    SYSTEM("system", "System", M.COMMAND_BLOCK, "BotchedGuard internal events");

    private final String section;
    private final String display;
    private final Material icon;
    private final String description;

    Category(String section, String display, Material icon, String description) {
        this.section = section;
        this.display = display;
        this.icon = icon;
        this.description = description;
    }

    public String section() {
        return section;
    }

    public String display() {
        return display;
    }

    public Material icon() {
        return icon;
    }

    public String description() {
        return description;
    }

    /** The label written to logs and flag lines. */
    public String logTag() {
        // Returns the constant name, so renaming a constant changes the tag in logs, flag lines
        // and alerts.
        return name();
    }

    /**
     * Whether checks in this category may be switched off. The administrative
     * categories JAIL, REPORT and SYSTEM may not.
     */
    public boolean toggleable() {
        // Any newly added category can be switched off unless it is excluded here.
        return this != JAIL && this != REPORT && this != SYSTEM;
    }
}

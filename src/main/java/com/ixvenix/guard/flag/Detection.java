package com.ixvenix.guard.flag;

import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.check.Setting;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

/**
 * What a check reports before a {@link Flag} exists. Checks build one of these and hand it to
 * {@link FlagManager#submit}.
 */
public final class Detection {
    final Category category;
    final String checkTag;
    final Setting setting;

    /**
     * Defaults keep a playerless detection printable: name "unknown", empty details, action
     * "logged", one point.
     */
    String playerName = "unknown";
    UUID playerUuid;
    Location location;
    String details = "";
    String action = "logged";
    int points = 1;
    boolean confirmed;
    boolean test;

    private Detection(Category category, String checkTag, Setting setting) {
        this.category = category;
        this.checkTag = checkTag;
        this.setting = setting;
    }

    /** Start a detection for a known check — category, tag and {@link Setting} all taken from it. */
    public static Detection of(Setting setting) {
        Objects.requireNonNull(setting, "setting");
        // The setting is kept so submit can check whether it is enabled and build the per-check
        // bypass permission from its key.
        return new Detection(setting.category(), setting.logTag(), setting);
    }

    /** Detection for a non-check source (jail, report, system). No setting and zero points. */
    public static Detection of(Category category, String tag) {
        // A null setting makes submit skip both the enabled check and the bypass permission check.
        return new Detection(category, tag, null).points(0);
    }

    public Detection player(OfflinePlayer p) {
        if (p != null) {
            this.playerUuid = p.getUniqueId();
            // A player the server never saw may have no name, so the UUID string stands in for it.
            this.playerName = p.getName() == null ? p.getUniqueId().toString() : p.getName();
        }
        return this;
    }

    public Detection player(String name, UUID uuid) {
        this.playerName = name == null ? "unknown" : name;
        this.playerUuid = uuid;
        return this;
    }

    public Detection at(Location loc) {
        // The location is copied, so later changes to the caller's Location do not move the stored
        // one.
        this.location = loc == null ? null : loc.clone();
        return this;
    }

    public Detection details(String d) {
        this.details = d == null ? "" : d;
        return this;
    }

    public Detection action(String a) {
        this.action = a == null ? "logged" : a;
        return this;
    }

    public Detection points(int p) {
        // Negative input is stored as 0, so a detection never lowers a player's total; points(-3)
        // adds nothing.
        this.points = Math.max(0, p);
        return this;
    }

    /** Mark this as practically certain: it escalates straight to extreme. */
    public Detection confirmed(boolean c) {
        // A punishable confirmed detection goes to EXTREME whatever its running total is.
        this.confirmed = c;
        return this;
    }

    /** Mark as a test — alerts fire but no punishment is taken. */
    public Detection test(boolean t) {
        this.test = t;
        return this;
    }

    public Setting setting() { return setting; }
    public Category category() { return category; }
    public String checkTag() { return checkTag; }
    public String playerName() { return playerName; }
    public UUID playerUuid() { return playerUuid; }
    public Location location() { return location; }
    public String details() { return details; }
    public String action() { return action; }
    public int points() { return points; }
    public boolean confirmed() { return confirmed; }
    public boolean test() { return test; }
}

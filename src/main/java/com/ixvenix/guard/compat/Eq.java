package com.ixvenix.guard.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** Equipment/inventory helpers across single-hand and main+off hand versions. */
public final class Eq {
    private Eq() {
    }

    /** Setters for every equipment slot present on this version. */
    public static List<Consumer<ItemStack>> setters(EntityEquipment eq) {
        List<Consumer<ItemStack>> l = new ArrayList<>();
        l.add(eq::setHelmet);
        l.add(eq::setChestplate);
        l.add(eq::setLeggings);
        l.add(eq::setBoots);
        // The order is always the four armour slots, then the hand slots: two from 1.9, one
        // before. items() uses the same order, so the same index refers to the same slot in both
        // lists.
        if (V.at(9)) {
            l.add(i -> X.call(eq, "setItemInMainHand", new Class[]{ItemStack.class}, i));
            l.add(i -> X.call(eq, "setItemInOffHand", new Class[]{ItemStack.class}, i));
        } else {
            l.add(eq::setItemInHand);
        }
        return l;
    }

    /** Every worn/held stack for this version. */
    public static List<ItemStack> items(EntityEquipment eq) {
        List<ItemStack> l = new ArrayList<>();
        l.add(eq.getHelmet());
        l.add(eq.getChestplate());
        l.add(eq.getLeggings());
        l.add(eq.getBoots());
        if (V.at(9)) {
            // These casts pass a null result straight into the list, so entries may be null.
            l.add((ItemStack) X.call(eq, "getItemInMainHand"));
            l.add((ItemStack) X.call(eq, "getItemInOffHand"));
        } else {
            l.add(eq.getItemInHand());
        }
        return l;
    }

    /** All text on a sign, front lines first then the back side's lines where sign sides exist. */
    public static List<String> signLines(Sign s) {
        List<String> out = new ArrayList<>();
        // Null lines become "", so callers never see null text.
        for (String l : s.getLines()) out.add(l == null ? "" : l);
        Class<?> side = X.cls("org.bukkit.block.sign.Side");
        if (side != null) {
            // The back lines are appended after the front lines, so the front lines are always the
            // first getLines().length entries.
            Object back = X.enumConst(side, "BACK");
            Object sd = X.call(s, "getSide", new Class[]{side}, back);
            Object lines = sd == null ? null : X.call(sd, "getLines");
            if (lines instanceof String[]) {
                for (String l : (String[]) lines) out.add(l == null ? "" : l);
            }
        }
        return out;
    }

    /** Blanks the front lines and, where sign sides exist, the back side's lines too. */
    public static void clearSign(Sign s) {
        // This assumes exactly four front lines, at indices 0 to 3.
        for (int i = 0; i < 4; i++) s.setLine(i, "");
        Class<?> side = X.cls("org.bukkit.block.sign.Side");
        if (side != null) {
            Object sd = X.call(s, "getSide", new Class[]{side}, X.enumConst(side, "BACK"));
            if (sd != null) {
                for (int i = 0; i < 4; i++) {
                    X.call(sd, "setLine", new Class[]{int.class, String.class}, i, "");
                }
            }
        }
    }

    /** The stack an item display entity is showing, or null if it isn't an item display / has no stack. */
    public static ItemStack displayItem(Entity e) {
        // The check uses the class's simple name, so it needs no compile-time display type.
        if (!e.getClass().getSimpleName().contains("ItemDisplay")) return null;
        Object o = X.call(e, "getItemStack");
        return o instanceof ItemStack ? (ItemStack) o : null;
    }

    public static void clearDisplay(Entity e) {
        // The null is wrapped in an array so that it is passed as the single argument rather than
        // being taken as the whole argument array.
        X.call(e, "setItemStack", new Class[]{ItemStack.class}, new Object[]{null});
    }

    /** The thrower of a dropped item, or null if unknown or unsupported. */
    public static UUID thrower(Item i) {
        Object o = X.call(i, "getThrower");
        // A result that is not a UUID becomes null.
        return o instanceof UUID ? (UUID) o : null;
    }
}

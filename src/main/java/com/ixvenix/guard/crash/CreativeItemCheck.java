/*
 * Reacts to creative-inventory clicks by inspecting the item on the cursor. Severe cases are
 * refused: the event is cancelled and the cursor cleared. These are an operator material taken
 * without op or permission, nesting deeper than the limit, or exact data over the byte limit.
 * Otherwise fix() builds a clamped copy and records a text per change, and only a non-empty list
 * puts that copy on the cursor. Both paths schedule an inventory update, send the player a message
 * key and flag them. The limits are volatile fields rewritten by load() and read by the handler.
 */
package com.ixvenix.guard.crash;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.M;
import com.ixvenix.guard.compat.Sched;
import com.ixvenix.guard.compat.X;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/**
 * Checks items a player takes in the creative inventory.
 * <p>
 * An item is refused outright when it is an operator item taken without permission, or when it is
 * nested too deep or its exact data is too large. Anything else that is over a limit is cut down
 * in a copy - stack sized to its max, enchants and potion levels clamped, extreme attribute
 * modifiers removed, name and lore trimmed - and the cleaned copy is put on the cursor instead.
 */
public final class CreativeItemCheck extends CrashCheck {

    /**
     * Holding this permission, or being op, lets a player take operator materials.
     */
    public static final String OP_PERM = "botchedguard.creative.operator-items";
    /** Operator-only materials, as far as they exist on this server version. */
    private static final Set<Material> OPERATOR = EnumSet.noneOf(Material.class);
    static {
        for (String n : new String[]{ "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK", "REPEATING_COMMAND_BLOCK",
            "COMMAND_BLOCK_MINECART", "STRUCTURE_BLOCK", "STRUCTURE_VOID", "JIGSAW", "BARRIER", "LIGHT",
            "DEBUG_STICK", "TEST_BLOCK", "TEST_INSTANCE_BLOCK", "COMMAND", "COMMAND_CHAIN",
            "COMMAND_REPEATING", "COMMAND_MINECART" }) {
            // Names are looked up one at a time so those absent on this server version return null
            // and are skipped rather than failing the whole set.
            Material m = Material.getMaterial(n);
            if (m != null) OPERATOR.add(m);
        }
    }

    /**
     * Defaults only; load() overwrites every limit, and volatile makes a reload's values visible
     * to the thread running the event.
     */
    private volatile long maxItemBytes = 1048576L;
    private volatile int maxNesting = 16, maxEnchant = 10, maxName = 256, maxLoreLines = 64, maxLoreLine = 256, maxAmplifier = 32;
    private volatile double maxAttribute = 2048.0;
    private volatile boolean blockOperatorItems = true;

    public CreativeItemCheck(BotchedGuard plugin, Setting setting, CrashSystem system) { super(plugin, setting, system); }

    @Override
    protected void load() {
        // Each setting has a floor, so a too-small value cannot switch a check off, e.g.
        // max-name-length 5 becomes 16 and max-item-bytes 100 becomes 4096.
        maxItemBytes = Math.max(4096L, bytes("max-item-bytes", 1048576L));
        maxNesting = Math.max(1, num("max-nesting", 16));
        maxEnchant = Math.max(1, num("max-enchant-level", 10));
        maxName = Math.max(16, num("max-name-length", 256));
        maxLoreLines = Math.max(1, num("max-lore-lines", 64));
        maxLoreLine = Math.max(16, num("max-lore-line-length", 256));
        maxAmplifier = Math.max(0, num("max-potion-amplifier", 32));
        maxAttribute = Math.max(1.0, dbl("max-attribute-amount", 2048));
        blockOperatorItems = bool("block-operator-items", true);
    }

    /**
     * HIGHEST runs after lower priorities, and ignoreCancelled skips clicks another listener
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreative(InventoryCreativeEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        if (!enabled(p.getWorld())) return;

        ItemStack it = e.getCursor();
        if (it == null || M.isAir(it.getType())) return;

        String severe = null;
        // Ops and OP_PERM holders pass, and nothing is refused here when block-operator-items is
        // false.
        if (blockOperatorItems && OPERATOR.contains(it.getType())
                && !p.isOp() && !p.hasPermission(OP_PERM)) {
            severe = "operator item " + it.getType().name().toLowerCase() + " without permission";
        } else if (it.hasItemMeta()) {
            int d = ItemSize.depth(it);
            if (d > maxNesting) severe = "item nested " + d + " deep (limit " + maxNesting + ")";
            else {
                long size = ItemSize.exact(it);
                if (size > maxItemBytes) severe = "item data " + ItemSize.human(size) + " (limit " + ItemSize.human(maxItemBytes) + ")";
            }
        }

        if (severe != null) {
            e.setCancelled(true);
            e.setCursor(new ItemStack(M.AIR));
            refresh(p);
            tell(p, "crash.creative-blocked");
            flagPlayer(p, null, "creative " + severe, "item refused");
            return;
        }

        // fix works on a clone, so it still holds the original amount and type for the log text.
        List<String> fixes = new ArrayList<>();
        ItemStack fixed = fix(it, fixes);
        // Nothing over any limit: the event is left exactly as the client sent it.
        if (fixes.isEmpty()) return;

        e.setCursor(fixed);
        refresh(p);
        tell(p, "crash.creative-fixed");
        flagLimited(p, "creative-fix", null,
                "creative item " + it.getType().name().toLowerCase() + ": " + String.join(", ", fixes),
                "item cleaned");
    }

    /** Snap the client's cursor copy back to truth, one tick after we rewrote it. */
    private void refresh(Player p) {
        Sched.of(p).runDelayed(plugin, t -> p.updateInventory(), null, 1L);
    }

    /** Return a copy with every over-limit part pulled back within the limits. */
    private ItemStack fix(ItemStack in, List<String> fixes) {
        ItemStack it = in.clone();
        // Amounts are clamped into 1..max, e.g. 127 of a 64-stack item becomes 64 and 0 becomes 1.
        int max = Math.max(1, it.getMaxStackSize());
        if (it.getAmount() > max || it.getAmount() < 1) {
            fixes.add("stack of " + it.getAmount() + " set to " + Math.min(max, Math.max(1, it.getAmount())));
            it.setAmount(Math.min(max, Math.max(1, it.getAmount())));
        }
        // Without meta only the stack size can be over a limit.
        if (!it.hasItemMeta()) return it;
        // A spawn egg that differs in any way from a fresh egg of its type is replaced by a plain
        // one of the same amount, and no other meta fix runs for it.
        if (it.getType().name().endsWith("_SPAWN_EGG") && !it.isSimilar(new ItemStack(it.getType()))) {
            fixes.add("spawn egg data removed");
            return new ItemStack(it.getType(), it.getAmount());
        }
        ItemMeta m = it.getItemMeta();
        boolean changed = false;

        // Loops over a copy because removing and re-adding changes the meta's map; a level outside
        // 1..maxEnchant is re-added clamped, e.g. 32767 with limit 10 becomes 10 and 0 becomes 1.
        for (Map.Entry<Enchantment, Integer> en : new ArrayList<>(m.getEnchants().entrySet())) {
            if (en.getValue() <= maxEnchant && en.getValue() >= 1) continue;
            m.removeEnchant(en.getKey());
            m.addEnchant(en.getKey(), Math.max(1, Math.min(maxEnchant, en.getValue())), true);
            fixes.add(en.getKey().getName() + " " + en.getValue() + " set to " + Math.max(1, Math.min(maxEnchant, en.getValue())));
            changed = true;
        }

        if (m.hasDisplayName()) {
            String n = m.getDisplayName();
            // Length is measured without colour codes, and a cut name keeps only the stripped
            // text, e.g. 300 visible characters with limit 256 keep the first 256 and lose all
            // colours.
            if (ChatColor.stripColor(n).length() > maxName) {
                m.setDisplayName(ChatColor.stripColor(n).substring(0, maxName));
                fixes.add("name cut to " + maxName);
                changed = true;
            }
        }

        // Lines within the limit keep their colour codes; an over-long line is stripped of colour and cut.
        if (m.hasLore() && m.getLore() != null) {
            List<String> lore = m.getLore();
            // Too many lines marks the lore bad even if each line is short; the loop keeps only
            // the first maxLoreLines.
            boolean loreBad = lore.size() > maxLoreLines;
            List<String> out = new ArrayList<>();
            for (String c : lore) {
                if (out.size() >= maxLoreLines) break;
                String s = ChatColor.stripColor(c);
                if (s.length() > maxLoreLine) { out.add(s.substring(0, maxLoreLine)); loreBad = true; }
                else out.add(c);
            }
            // Lore is rewritten only when a line was cut or lines were dropped.
            if (loreBad) { m.setLore(out); fixes.add("lore trimmed"); changed = true; }
        }

        if (X.has(m, "hasAttributeModifiers") && Boolean.TRUE.equals(X.call(m, "hasAttributeModifiers"))) {
            Object mods = X.call(m, "getAttributeModifiers");
            Object entries = mods == null ? null : X.call(mods, "entries");
            if (entries instanceof Collection) {
                // Iterates over a copy since removing a modifier changes the collection being
                // read.
                for (Object o : new ArrayList<>((Collection<?>) entries)) {
                    Map.Entry<?, ?> en = (Map.Entry<?, ?>) o;
                    Object amt = X.call(en.getValue(), "getAmount");
                    double a = amt instanceof Double ? (Double) amt : 0.0;
                    // An out-of-range modifier is removed, not clamped; an amount that is not a
                    // Double counts as 0 and is kept.
                    if (Double.isNaN(a) || Double.isInfinite(a) || Math.abs(a) > maxAttribute) {
                        X.call(m, "removeAttributeModifier", new Class<?>[]{
                                X.cls("org.bukkit.attribute.Attribute"), X.cls("org.bukkit.attribute.AttributeModifier")
                        }, en.getKey(), en.getValue());
                        fixes.add("attribute " + en.getKey() + " " + a + " removed");
                        changed = true;
                    }
                }
            }
        }

        if (m instanceof PotionMeta) {
            PotionMeta pm = (PotionMeta) m;
            if (pm.hasCustomEffects()) {
                for (PotionEffect pe : new ArrayList<>(pm.getCustomEffects())) {
                    // Amplifier is outside 0..maxAmplifier; the effect is re-added with the same
                    // duration, ambient and particle flags and a clamped amplifier, replacing the
                    // old one.
                    if (pe.getAmplifier() <= maxAmplifier && pe.getAmplifier() >= 0) continue;
                    pm.removeCustomEffect(pe.getType());
                    pm.addCustomEffect(new PotionEffect(pe.getType(), pe.getDuration(),
                            Math.max(0, Math.min(maxAmplifier, pe.getAmplifier())), pe.isAmbient(), pe.hasParticles()), true);
                    // The reported level is amplifier plus one, e.g. amplifier 127 is reported as
                    // level 128.
                    fixes.add("potion level " + (pe.getAmplifier() + 1) + " lowered");
                    changed = true;
                }
            }
        }

        // getItemMeta returns a copy, so edits take effect only when written back here.
        if (changed) it.setItemMeta(m);
        return it;
    }
}

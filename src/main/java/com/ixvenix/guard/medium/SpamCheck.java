/*
 * Stops player spam in three channels (chat, commands and sign edits), each with its own per-UUID
 * Window counter. Chat and signs also track repeated text through hashed, normalized histories in
 * dupCount. Chat flooding sets an expiry in mutedUntil, which onChat checks before counting
 * anything; duplicate messages only cancel the one message. Handlers run at LOWEST, so they can
 * cancel before later listeners act. Players with the bypass permission skip every check. purge
 * trims the windows and expired mutes, and onQuit clears the duplicate histories.
 */
package com.ixvenix.guard.medium;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.config.Messages;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Stops human spam: chat flooding / duplicate chat, command spam, and sign-writing spam.
 */
public final class SpamCheck extends MediumCheck {

    private int chatMax, dupMax, cmdMax, signMax, signDupMax, minDupLength, muteSeconds;
    private long chatWindowMs, dupWindowMs, cmdWindowMs, signWindowMs;
    /**
     * Holds lowercase command labels with slashes removed, in the same form as the label built in
     * onCommand.
     */
    private List<String> ignoredCommands = J.list();

    private final Window chat = new Window();
    private final Window cmds = new Window();
    private final Window signs = new Window();
    /**
     * Each deque holds at most 30 [time, hash] entries, oldest first, and is locked on itself
     * while read or changed.
     */
    private final Map<UUID, Deque<long[]>> recentChat = new ConcurrentHashMap<>(); // [time, hash]
    private final Map<UUID, Deque<long[]>> recentSigns = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds until which a flooding player's chat is cancelled.
     */
    private final Map<UUID, Long> mutedUntil = new ConcurrentHashMap<>();

    public SpamCheck(BotchedGuard plugin, MediumSystem sys) {
        super(plugin, Setting.get("chat-command-sign-spam"), sys);
    }

    @Override protected int defaultPoints() { return 1; }

    @Override protected void load() {
        chatMax = num("chat-messages", 6); chatWindowMs = num("chat-window-seconds", 5) * 1000L;
        dupMax = num("duplicate-messages", 3); dupWindowMs = num("duplicate-window-seconds", 30) * 1000L;
        minDupLength = num("duplicate-min-length", 4);
        cmdMax = num("commands", 12); cmdWindowMs = num("command-window-seconds", 5) * 1000L;
        signMax = num("sign-edits", 8); signWindowMs = num("sign-window-seconds", 10) * 1000L;
        signDupMax = num("duplicate-signs", 6);
        muteSeconds = num("slow-down-seconds", 10);
        // All slashes are removed, not only a leading one, so "/Spawn" becomes "spawn" and
        // "//wand" becomes "wand".
        ignoredCommands = list("ignore-commands").stream().map(s -> s.toLowerCase(Locale.ROOT).replace("/", "")).collect(Collectors.toList());
    }

    private boolean exempt(Player p) { return p.hasPermission("botchedguard.medium.spam-bypass"); }

    /**
     * Lowercases the text, then drops everything outside a-z and 0-9, so "Hi!! THERE" and "hi
     * there" both become "hithere"; text made only of other characters becomes empty.
     */
    private static String norm(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""); }

    /** Returns repeat count for a duplicate hash within window. */
    private int dupCount(Map<UUID, Deque<long[]>> map, UUID id, String text, long now, long windowMs) {
        // Matching is by String hash, so two different texts with equal hashes count as repeats of
        // each other.
        long h = text.hashCode();
        Deque<long[]> d = map.computeIfAbsent(id, k -> new ArrayDeque<>());
        // Locking is needed because chat events can arrive off the main thread while the same
        // player's deque is being used.
        synchronized (d) {
            while (!d.isEmpty() && now - d.peekFirst()[0] > windowMs) d.pollFirst();
            // Starts at 1 to include the current text: two earlier matching entries still inside
            // the window give 3.
            int n = 1;
            for (long[] e : d) if (e[1] == h) n++;
            d.addLast(new long[]{now, h});
            while (d.size() > 30) d.pollFirst();
            return n;
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld()) || exempt(p)) return;
        long now = System.currentTimeMillis();
        Long m = mutedUntil.get(p.getUniqueId());
        // Remaining seconds are rounded up: 4500 ms left shows 5, and exactly 4000 ms also shows
        // 5.
        if (m != null && now < m) { e.setCancelled(true); tell(p, "medium.slow-down", Messages.ph("seconds", String.valueOf((m - now) / 1000 + 1))); return; }
        // Every message past the mute check is counted, including ones that go on to be blocked.
        int n = chat.hit(p.getUniqueId(), now, chatWindowMs);
        String text = norm(e.getMessage());
        // Texts shorter than minDupLength after normalizing are neither recorded nor checked for
        // repeats.
        int dup = text.length() >= minDupLength ? dupCount(recentChat, p.getUniqueId(), text, now, dupWindowMs) : 0;
        boolean block = false; String why = null;
        // A flooding breach takes precedence: its reason is used even when the duplicate limit is
        // also exceeded.
        if (n > chatMax) { block = true; why = n + " chat messages in " + (chatWindowMs / 1000) + "s (limit " + chatMax + ")"; }
        else if (dup > dupMax) { block = true; why = "sent the same message " + dup + " times in " + (dupWindowMs / 1000) + "s (limit " + dupMax + ")"; }
        if (!block) return;
        e.setCancelled(true);
        // Only flooding starts a mute; a duplicate just cancels this message.
        if (n > chatMax) mutedUntil.put(p.getUniqueId(), now + muteSeconds * 1000L);
        tell(p, n > chatMax ? "medium.slow-down" : "medium.duplicate", Messages.ph("seconds", muteSeconds));
        flagLimited(p, "chat", null, why, "message blocked");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld()) || exempt(p)) return;
        // Label is the first word after the leading character, lowercased: "/Home set" gives
        // "home". A message of length 1 gives an empty label.
        String label = e.getMessage().length() > 1 ? e.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT) : "";
        if (ignoredCommands.contains(label)) return;
        // Ignored commands return before this line and so never add to the command window.
        int n = cmds.hit(p.getUniqueId(), System.currentTimeMillis(), cmdWindowMs);
        if (n <= cmdMax) return;
        e.setCancelled(true);
        tell(p, "medium.command-spam");
        flagLimited(p, "cmd", null, n + " commands in " + (cmdWindowMs / 1000) + "s (limit " + cmdMax + ")", "command blocked");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld()) || exempt(p)) return;
        long now = System.currentTimeMillis();
        int n = signs.hit(p.getUniqueId(), now, signWindowMs);
        StringBuilder text = new StringBuilder();
        // Lines are joined with no separator after colour codes are stripped, so "ab"/"c" and
        // "a"/"bc" read as the same text.
        for (String line : e.getLines()) if (line != null) text.append(ChatColor.stripColor(line));
        String t = norm(text.toString());
        // Sign repeats use a fixed 60 s window rather than signWindowMs, which matches the 60s
        // shown in the reason below.
        int dup = t.length() >= minDupLength ? dupCount(recentSigns, p.getUniqueId(), t, now, 60_000) : 0;
        boolean block = false; String why = null;
        if (n > signMax) { block = true; why = n + " sign edits in " + (signWindowMs / 1000) + "s (limit " + signMax + ")"; }
        else if (dup > signDupMax) { block = true; why = "wrote the same sign text " + dup + " times in 60s (limit " + signDupMax + ")"; }
        if (!block) return;
        e.setCancelled(true);
        tell(p, "medium.sign-spam");
        flagLimited(p, "sign", e.getBlock().getLocation(), why, "sign edit blocked");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) { UUID id = e.getPlayer().getUniqueId(); recentChat.remove(id); recentSigns.remove(id); }

    @Override public void purge(long now) {
        // Window entries are kept for 120 s, longer than the default windows of 5 to 10 s.
        chat.purge(now, 120_000); cmds.purge(now, 120_000); signs.purge(now, 120_000);
        mutedUntil.values().removeIf(t -> t < now);
    }
}

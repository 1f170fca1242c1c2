/*
 * Refuses book edits whose new content goes over the configured page count, page length, title
 * length or total UTF-8 size. It also refuses acceptable edits made too often by one player within
 * a fixed window. Each refused edit is cancelled with a message, and flagAttempt runs when the
 * per-player cooldown allows. Window state lives in a concurrent map, is cleared on reload, and is
 * dropped when the player quits.
 */
package com.ixvenix.guard.dupe;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Setting;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.meta.BookMeta;

/** Writable-book limits: edits over the page, title or size limits, or made too often, are refused. */
public final class BookDupeCheck extends DupeCheck {

    private int maxPages;
    private int maxPageChars;
    private int maxTitleChars;
    private int maxTotalBytes;
    private int maxEdits;
    private long windowMs;

    /** uuid -> {windowStart, count}. */
    private final Map<UUID, long[]> edits = new ConcurrentHashMap<>();

    public BookDupeCheck(BotchedGuard plugin, Setting setting) {
        super(plugin, setting);
    }

    @Override
    protected void load() {
        maxPages = Math.max(1, num("max-pages", 100));
        maxPageChars = Math.max(1, num("max-page-characters", 1024));
        maxTitleChars = Math.max(1, num("max-title-characters", 32));
        // Never below 1024 bytes; the default is 64000.
        maxTotalBytes = Math.max(1024, num("max-book-bytes", 64000));
        maxEdits = Math.max(1, num("max-edits", 8));
        // Seconds become milliseconds; for example, 10 gives 10000, and 0 is raised to 1 second.
        windowMs = Math.max(1, num("window-seconds", 10)) * 1000L;
        // Clearing on reload drops windows counted under the old limits.
        edits.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onEdit(PlayerEditBookEvent e) {
        Player p = e.getPlayer();
        if (!enabled(p.getWorld())) return;
        String why = problem(e.getNewBookMeta());
        if (why == null) {
            // Edit rate is only counted when the content itself is acceptable.
            long now = System.currentTimeMillis();
            long[] w = edits.computeIfAbsent(p.getUniqueId(), k -> new long[2]);
            // The map only guards its own entries, so the two-slot array is locked while its start
            // and count are read and changed together.
            synchronized (w) {
                // A window starts at the first edit and lasts windowMs. With 8 edits per 10 s, the
                // 9th edit within 10 s of the first is refused, and refused edits keep adding to
                // the count until the window expires.
                if (now - w[0] >= windowMs) {
                    w[0] = now;
                    w[1] = 0;
                }
                if (++w[1] > maxEdits) why = "edited or signed books " + w[1] + " times in "
                        + (windowMs / 1000L) + "s (limit " + maxEdits + ")";
            }
        }
        if (why == null) return;
        e.setCancelled(true);
        blockedMessage(p);
        // The cancel and message happen every time; only the report is throttled per player.
        if (!cooldownOk("book|" + p.getUniqueId())) return;
        flagAttempt(p, p.getLocation(), why, "book edit refused");
    }

    /** Why this book is over a limit, or null if it is acceptable. Null meta is accepted. */
    private String problem(BookMeta m) {
        if (m == null) return null;
        // The page count is checked before any page is read.
        int pages = m.getPageCount();
        if (pages > maxPages) return "book has " + pages + " pages (limit " + maxPages + ")";
        long bytes = 0;
        int n = 0;
        for (String s : m.getPages()) {
            n++;
            if (s == null) s = "";
            // Length counts UTF-16 chars, while the total uses UTF-8 bytes; for example, "é" is 1
            // character but 2 bytes.
            if (s.length() > maxPageChars)
                return "page " + n + " has " + s.length() + " characters (limit " + maxPageChars + ")";
            bytes += s.getBytes(StandardCharsets.UTF_8).length;
        }
        if (m.hasTitle()) {
            String t = m.getTitle();
            if (t != null && t.length() > maxTitleChars)
                return "title has " + t.length() + " characters (limit " + maxTitleChars + ")";
            // The title adds to the same byte total as the pages.
            if (t != null) bytes += t.getBytes(StandardCharsets.UTF_8).length;
        }
        if (bytes > maxTotalBytes)
            return "book is " + bytes + " bytes (limit " + maxTotalBytes + ")";
        return null;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        // Drops the rate window so players who leave keep no entry.
        edits.remove(e.getPlayer().getUniqueId());
    }
}

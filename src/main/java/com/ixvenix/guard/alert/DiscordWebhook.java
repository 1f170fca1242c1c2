/*
 * Forwards detection flags to Discord without making the caller wait on the network. load() reads
 * the discord config into fresh maps and starts a single daemon worker once. offer() filters each
 * flag by the enabled switch, its category's send switch and whether any URL applies, then puts it
 * in a 200-slot queue. The worker polls that queue, builds an embed JSON by hand in body() and
 * posts it with post() to the category's URL or the main one. Counters and lastError are written
 * by the worker and read by the status getters from other threads.
 */
package com.ixvenix.guard.alert;

import com.ixvenix.guard.BotchedGuard;
import com.ixvenix.guard.check.Category;
import com.ixvenix.guard.compat.J;
import com.ixvenix.guard.flag.Flag;
import com.ixvenix.guard.log.DetectionLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.FileConfiguration;


/**
 * Sends flags to a Discord webhook. offer() only queues (bounded; a full queue drops the flag);
 * one worker thread posts each flag as an embed, to the category's own URL when it has one.
 *
 * <p>Config: {@code discord.enabled}, {@code discord.webhook-url}, {@code discord.username},
 * {@code discord.send.<category>} and {@code discord.channels.<category>} (category = section
 * name, e.g. {@code dupes}).
 */
public final class DiscordWebhook {

    /** Check tag of the flag /bg discord test builds; it is sent whatever the category switches say. */
    private static final String TEST_TAG = "DISCORD-TEST";

    private final BotchedGuard plugin;
    /**
     * Capacity 200 bounds memory while Discord is slow or down. offer() uses the non-blocking
     * queue.offer, so a flag arriving when 200 are already waiting is counted in dropped instead
     * of stalling the caller.
     */
    private final BlockingQueue<Flag> queue = new ArrayBlockingQueue<>(200);
    /**
     * The counters are atomic because the worker increments them while sent(), failed() and
     * dropped() are read from other threads. dropped is incremented on whatever thread calls
     * offer().
     */
    private final AtomicInteger sent = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger dropped = new AtomicInteger();
    // Replaced whole on load, so readers on other threads never see a half-filled map.
    private volatile Map<Category, Boolean> send = new EnumMap<>(Category.class);
    private volatile Map<Category, String> channels = new EnumMap<>(Category.class);
    private volatile boolean enabled;
    private volatile String url = "";
    private volatile String username = "BotchedGuard";
    private volatile String lastError = "none";
    private volatile boolean running;
    /**
     * Assigned only in load() before worker.start(), so the worker thread sees the built client.
     * Later reloads never replace it.
     */
    private HttpClient http;
    private Thread worker;

    public DiscordWebhook(BotchedGuard plugin) {
        this.plugin = plugin;
    }

    /** Reads the discord section and starts the worker the first time. */
    public synchronized void load() {
        FileConfiguration c = plugin.getConfig();
        enabled = c.getBoolean("discord.enabled", false);
        url = c.getString("discord.webhook-url", "").trim();
        username = c.getString("discord.username", "BotchedGuard");
        Map<Category, Boolean> s = new EnumMap<>(Category.class);
        Map<Category, String> ch = new EnumMap<>(Category.class);
        for (Category cat : Category.values()) {
            // Off by default: the noisy medium, trap and system findings.
            boolean def = cat != Category.MEDIUM && cat != Category.TRAP && cat != Category.SYSTEM;
            s.put(cat, c.getBoolean("discord.send." + cat.section(), def));
            ch.put(cat, c.getString("discord.channels." + cat.section(), "").trim());
        }
        send = s;
        channels = ch;
        // Later reloads only swap the settings and keep the worker and client. Once shutdown() has
        // set worker to null, the next load() starts a new worker.
        if (worker == null) {
            http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            // running is set before start so the worker's loop condition is already true when it
            // first runs.
            running = true;
            worker = new Thread(this::work, "BotchedGuard-Discord");
            // As a daemon, the thread does not keep the JVM alive if shutdown() is never called.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /** Gives the queue up to three seconds to empty, then stops the worker. */
    public synchronized void shutdown() {
        // Clearing running first makes offer() reject new flags while the worker keeps draining
        // what is already queued, because its loop runs on while the queue is not empty.
        running = false;
        if (worker == null) return;
        try {
            worker.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If flags remain after 3000 ms, the interrupt ends a pending poll or an in-flight send
        // and the worker returns. The remaining flags stay unsent.
        worker.interrupt();
        worker = null;
    }

    /** Queues the flag when its category is switched on; never blocks. */
    public void offer(Flag f) {
        if (!enabled || !running) return;
        // A category missing from the map reads as null and counts as off. The test tag skips only
        // this switch; the URL check below still applies to it.
        if (!TEST_TAG.equals(f.checkTag()) && !Boolean.TRUE.equals(send.get(f.category()))) return;
        // Checked here so that flags with nowhere to go never take a queue slot.
        if (J.blank(target(f.category()))) return;
        if (!queue.offer(f)) dropped.incrementAndGet();
    }

    private String target(Category c) {
        String own = channels.get(c);
        // A blank per-category URL falls back to the main webhook-url, which may itself be blank.
        return J.blank(own) ? url : own;
    }

    private void work() {
        // The 500 ms poll timeout lets the loop notice running going false at least twice a
        // second. The condition keeps it going until the queue is drained.
        while (running || !queue.isEmpty()) {
            Flag f;
            try {
                f = queue.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (f == null) continue;
            try {
                // target() runs again here, so a reload between offer() and this post uses the new
                // URL. If the category's own URL was cleared in the meantime, the main URL is
                // used.
                post(target(f.category()), body(f));
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Any other failure, such as a connection error or a URI that URI.create rejects,
                // is counted and recorded, and the loop goes on to the next flag.
                failed.incrementAndGet();
                lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            }
        }
    }

    private void post(String to, String json) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(to)).timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)).build();
        HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
        // Integer division maps 200 to 299 onto 2, so both 200 and 204 count as sent. A 429 or 404
        // is recorded with up to 200 characters of the response body.
        if (r.statusCode() / 100 == 2) {
            sent.incrementAndGet();
            return;
        }
        failed.incrementAndGet();
        lastError = "HTTP " + r.statusCode() + ": " + clip(r.body(), 200);
    }

    private String body(Flag f) {
        // The prefixes stack in this order: a confirmed test flag gets "[TEST] [CONFIRMED] "
        // followed by the category's log tag and the check tag.
        String title = (f.test() ? "[TEST] " : "") + (f.confirmed() ? "[CONFIRMED] " : "")
                + f.category().logTag() + ": " + f.checkTag();
        // The JSON is built by concatenation, with every string value passed through
        // DetectionLogger.quote. The clip lengths cap the title at 250, the description at 2000
        // and each field value at 1000 characters.
        return "{\"username\":" + DetectionLogger.quote(username)
                + ",\"embeds\":[{\"title\":" + DetectionLogger.quote(clip(title, 250))
                + ",\"description\":" + DetectionLogger.quote(clip(f.details(), 2000))
                + ",\"color\":" + color(f) + ",\"timestamp\":" + DetectionLogger.quote(f.time().toString())
                + ",\"footer\":{\"text\":" + DetectionLogger.quote("Flag #" + f.id()) + "},\"fields\":["
                + field("Player", f.playerName() + " (" + f.uuidString() + ")")
                + "," + field("Location", f.world() + " " + f.x() + ", " + f.y() + ", " + f.z())
                + "," + field("Points", String.valueOf(f.points()))
                + "," + field("Action", f.action()) + "]}]}";
    }

    /**
     * A blank or null value becomes "-". Every field is inline except Action, which gets its own
     * row.
     */
    private static String field(String name, String value) {
        return "{\"name\":" + DetectionLogger.quote(name)
                + ",\"value\":" + DetectionLogger.quote(J.blank(value) ? "-" : clip(value, 1000))
                + ",\"inline\":" + !name.equals("Action") + "}";
    }

    private static int color(Flag f) {
        // A confirmed flag gets one fixed colour whatever its category. Otherwise the category
        // picks the colour, and unlisted categories share the default.
        if (f.confirmed()) return 0xC0392B;
        return switch (f.category()) {
            case DUPE, CRASH -> 0xE74C3C;
            case LAG, MEDIUM -> 0xE67E22;
            case JAIL, REPORT -> 0x9B59B6;
            default -> 0x3498DB;
        };
    }

    private static String clip(String s, int max) {
        if (s == null) return "";
        // A clipped result is exactly max long: with max 250, a 300-character string keeps 247
        // characters plus "...". A null becomes an empty string.
        return s.length() > max ? s.substring(0, max - 3) + "..." : s;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean hasUrl() {
        return !J.blank(url);
    }

    /** The main URL with its secret token hidden, or "not set". */
    public String masked() {
        String u = url;
        if (J.blank(u)) return "not set";
        // Everything after the last slash counts as the token: a URL ending in "/abc" keeps its
        // prefix through that slash and shows "****" in place of "abc". With no slash past index
        // 0, the whole value is hidden.
        int cut = u.lastIndexOf('/');
        return cut > 0 ? u.substring(0, cut + 1) + "****" : "****";
    }

    public int sent() {
        return sent.get();
    }

    public int failed() {
        return failed.get();
    }

    public int dropped() {
        return dropped.get();
    }

    public int waiting() {
        return queue.size();
    }

    public String lastError() {
        return lastError;
    }

    /** Every category and whether its flags are sent. */
    public Map<Category, Boolean> sendMap() {
        // Returns a copy, so callers cannot change the live map; it reflects the last load().
        return new EnumMap<>(send);
    }

    /** Whether the category has its own webhook URL. */
    public boolean channelUrl(Category c) {
        return !J.blank(channels.get(c));
    }
}

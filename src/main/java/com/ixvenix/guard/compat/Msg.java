/*
 * Turns tag-based markup such as <red>, <bold> or <gradient:…> into a list of styled text runs,
 * then renders them as legacy colour-code strings or as BungeeCord chat components. mm collects
 * placeholders and hands the source to parse. parse tracks open tags on a stack and calls flush to
 * cut the text into parts whenever the style changes. send prefers components for players and
 * falls back to the legacy string. Hex colours go through ChatColor.of, found by reflection at
 * class load; when that is missing or fails, the nearest of the sixteen legacy colours is used.
 */
package com.ixvenix.guard.compat;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Msg {

    /**
     * One run of text and the style it is drawn with; the factories and parse never store a null
     * text, which legacy, components and isEmpty rely on.
     */
    private static final class Part {
        final String text;
        final Style style;

        Part(String t, Style s) {
            text = t;
            style = s;
        }
    }

    /**
     * Boolean fields use null for unset, which apply leaves untouched on the component and codes
     * treats as off; the parser sets at most one of color and hex, clearing the other.
     */
    static final class Style implements Cloneable {
        ChatColor color;
        String hex;
        String[] grad;
        Boolean bold, italic, underlined, strike, obf;
        String clickAction, clickValue;
        Msg hover;

        /**
         * Shallow clone, so grad and hover are shared with the source; the parser only ever
         * replaces those fields, never edits them in place.
         */
        Style copy() {
            try {
                return (Style) this.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        String codes() {
            StringBuilder sb = new StringBuilder();
            // A named colour wins over hex, and hex is approximated by nearest; with neither set
            // the run starts with RESET so it drops the previous part's colour and formats.
            ChatColor c = (color != null) ? color : (hex != null ? nearest(hex) : null);
            sb.append(c == null ? ChatColor.RESET : c);
            // Format codes come after the colour because in legacy text a colour code clears
            // formats set before it.
            if (Boolean.TRUE.equals(bold))
                sb.append(ChatColor.BOLD);
            if (Boolean.TRUE.equals(italic))
                sb.append(ChatColor.ITALIC);
            if (Boolean.TRUE.equals(underlined))
                sb.append(ChatColor.UNDERLINE);
            if (Boolean.TRUE.equals(strike))
                sb.append(ChatColor.STRIKETHROUGH);
            if (Boolean.TRUE.equals(obf))
                sb.append(ChatColor.MAGIC);
            return sb.toString();
        }

        void apply(TextComponent c) {
            // A real hex colour is used only when ChatColor.of was found at load time; if invoking
            // it throws, the nearest legacy colour is set instead.
            if (hex != null && HEX_OF != null) {
                try {
                    c.setColor((net.md_5.bungee.api.ChatColor) HEX_OF.invoke(null, hex));
                } catch (Throwable t) {
                    setNamed(c, nearest(hex));
                }
            } else if (hex != null) {
                setNamed(c, nearest(hex));
            } else if (color != null) {
                setNamed(c, color);
            }
            if (bold != null)
                c.setBold(bold);
            if (italic != null)
                c.setItalic(italic);
            if (underlined != null)
                c.setUnderlined(underlined);
            if (strike != null)
                c.setStrikethrough(strike);
            if (obf != null)
                c.setObfuscated(obf);
            if (clickAction != null) {
                ClickEvent.Action a = null;
                try {
                    // The action name is matched case-insensitively against the Bungee enum; an
                    // unknown name makes valueOf throw, so no click event is attached and the rest
                    // of the message still renders.
                    a = ClickEvent.Action.valueOf(clickAction.toUpperCase(Locale.ROOT));
                } catch (Exception e) {
                    a = null;
                }
                if (a != null)
                    c.setClickEvent(new ClickEvent(a, clickValue));
            }
            if (hover != null) {
                // The hover message is rendered to its own component array, so its tags and
                // gradients show in the tooltip.
                c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover.components()));
            }
        }

        /**
         * Converts a Bukkit colour to the Bungee one through their shared legacy code character;
         * any failure leaves the component without a colour.
         */
        private static void setNamed(TextComponent c, ChatColor bc) {
            try {
                c.setColor(net.md_5.bungee.api.ChatColor.getByChar(bc.getChar()));
            } catch (Throwable ignored) {
            }
        }
    }

    // ChatColor.of(String) only exists on servers with hex colour support
    private static final Method HEX_OF;
    /**
     * Lower-case colour names accepted as tags: every Bukkit colour plus the two grey spellings,
     * with format entries such as BOLD excluded by isColor.
     */
    private static final Map<String, ChatColor> NAMED = new HashMap<>();

    static {
        Method m = null;
        try {
            // Any lookup failure leaves HEX_OF null, which switches apply and flush to
            // legacy-colour fallbacks.
            m = net.md_5.bungee.api.ChatColor.class.getMethod("of", String.class);
        } catch (Throwable t) {
            m = null;
        }
        HEX_OF = m;
        for (ChatColor c : ChatColor.values()) {
            if (c.isColor())
                NAMED.put(c.name().toLowerCase(Locale.ROOT), c);
        }
        NAMED.put("grey", ChatColor.GRAY);
        NAMED.put("dark_grey", ChatColor.DARK_GRAY);
    }

    /**
     * Used to turn named gradient stops into hex; anything not listed, WHITE and format codes
     * included, maps to white.
     */
    private static int legacyRgb(ChatColor c) {
        switch (c) {
            case BLACK:
                return 0x000000;
            case DARK_BLUE:
                return 0x0000AA;
            case DARK_GREEN:
                return 0x00AA00;
            case DARK_AQUA:
                return 0x00AAAA;
            case DARK_RED:
                return 0xAA0000;
            case DARK_PURPLE:
                return 0xAA00AA;
            case GOLD:
                return 0xFFAA00;
            case GRAY:
                return 0xAAAAAA;
            case DARK_GRAY:
                return 0x555555;
            case BLUE:
                return 0x5555FF;
            case GREEN:
                return 0x55FF55;
            case AQUA:
                return 0x55FFFF;
            case RED:
                return 0xFF5555;
            case LIGHT_PURPLE:
                return 0xFF55FF;
            case YELLOW:
                return 0xFFFF55;
            default:
                return 0xFFFFFF;
        }
    }

    /**
     * RGB and COLORS are parallel arrays: entry i of RGB is the colour of COLORS[i], so their order must
     * stay in step.
     */
    private static final int[] RGB = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA, 0x555555,
            0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };
    private static final ChatColor[] COLORS = {
            ChatColor.BLACK, ChatColor.DARK_BLUE, ChatColor.DARK_GREEN, ChatColor.DARK_AQUA, ChatColor.DARK_RED,
            ChatColor.DARK_PURPLE, ChatColor.GOLD, ChatColor.GRAY, ChatColor.DARK_GRAY, ChatColor.BLUE, ChatColor.GREEN,
            ChatColor.AQUA, ChatColor.RED, ChatColor.LIGHT_PURPLE, ChatColor.YELLOW, ChatColor.WHITE
    };

    // Closest legacy colour to a "#rrggbb" value by squared RGB distance
    static ChatColor nearest(String hex) {
        try {
            // Skips the leading '#'; a malformed string throws and is caught below, yielding
            // WHITE. Example: #ff0000 is 7225 from DARK_RED (only red differs, by 85) but 14450
            // from RED, so DARK_RED wins.
            int v = Integer.parseInt(hex.substring(1), 16);
            int r = (v >> 16) & 0xFF, g = (v >> 8) & 0xFF, b = v & 0xFF;
            int best = 0;
            long bd = Long.MAX_VALUE;
            for (int i = 0; i < RGB.length; i++) {
                int dr = r - ((RGB[i] >> 16) & 0xFF);
                int dg = g - ((RGB[i] >> 8) & 0xFF);
                int db = b - (RGB[i] & 0xFF);
                long d = (long) dr * dr + (long) dg * dg + (long) db * db;
                // Strict less-than keeps the earlier entry on ties, so array order decides between
                // equally close colours.
                if (d < bd) {
                    bd = d;
                    best = i;
                }
            }
            return COLORS[best];
        } catch (Exception e) {
            return ChatColor.WHITE;
        }
    }

    // Linear interpolation between gradient stops, t in [0, 1]
    private static String blend(String[] stops, double t) {
        // Needs at least two stops. With stops black and white and t=0.5: pos=0.5, i=0, frac=0.5,
        // and each channel rounds 127.5 to 128, giving #808080.
        double pos = t * (stops.length - 1);
        int i = (int) Math.floor(pos);
        // Clamp so t=1 uses the last pair with frac=1 instead of indexing past the end: with three
        // stops pos=2 becomes i=1, frac=1, giving the third stop exactly.
        i = Math.min(stops.length - 2, i);
        double frac = pos - i;
        int a = Integer.parseInt(stops[i].substring(1), 16), b = Integer.parseInt(stops[i + 1].substring(1), 16);
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - frac) + ((b >> 16) & 0xFF) * frac);
        int gg = (int) Math.round(((a >> 8) & 0xFF) * (1 - frac) + ((b >> 8) & 0xFF) * frac);
        int bb = (int) Math.round((a & 0xFF) * (1 - frac) + (b & 0xFF) * frac);
        return String.format("#%02x%02x%02x", r, gg, bb);
    }

    /**
     * Never exposed or modified after construction; append builds a new list, so existing messages
     * don't change.
     */
    private final List<Part> parts;

    private Msg(List<Part> p) {
        parts = p;
    }

    public static Msg text(String plain) {
        List<Part> l = new ArrayList<>();
        l.add(new Part(plain == null ? "" : plain, new Style()));
        return new Msg(l);
    }

    public static Msg text(String plain, ChatColor color) {
        Style s = new Style();
        s.color = color;
        List<Part> l = new ArrayList<>();
        l.add(new Part(plain == null ? "" : plain, s));
        return new Msg(l);
    }

    public static Msg empty() {
        return new Msg(new ArrayList<>());
    }

    public Msg append(Msg other) {
        List<Part> l = new ArrayList<>(parts);
        l.addAll(other.parts);
        return new Msg(l);
    }

    /**
     * Placeholder names are matched case-insensitively; null entries are skipped and a later
     * duplicate name replaces an earlier one.
     */
    public static Msg mm(String src, Ph... ph) {
        Map<String, Ph> map = new HashMap<>();
        if (ph != null)
            for (Ph p : ph)
                if (p != null)
                    map.put(p.name.toLowerCase(Locale.ROOT), p);
        List<Part> out = new ArrayList<>();
        parse(src == null ? "" : src, map, new Style(), out);
        return new Msg(out);
    }

    public static void sendTo(CommandSender to, Msg m) {
        if (m != null)
            m.send(to);
    }

    public void send(CommandSender to) {
        if (to == null)
            return;
        // If sending components throws for any reason, the player gets the legacy string like any
        // other sender.
        if (to instanceof Player) {
            try {
                ((Player) to).spigot().sendMessage(components());
                return;
            } catch (Throwable ignored) {
            }
        }
        to.sendMessage(legacy());
    }

    public String plain() {
        StringBuilder sb = new StringBuilder();
        for (Part p : parts)
            sb.append(p.text);
        return sb.toString();
    }

    public String legacy() {
        StringBuilder sb = new StringBuilder();
        for (Part p : parts) {
            if (p.text.isEmpty())
                continue;
            sb.append(p.style.codes());
            // Re-emits the style codes after every line break so each following line starts in the
            // part's style again.
            sb.append(p.text.replace("\n", "\n" + p.style.codes()));
        }
        return sb.toString();
    }

    public String itemText() {
        return ChatColor.RESET + legacy();
    }

    public BaseComponent[] components() {
        List<BaseComponent> list = new ArrayList<>();
        for (Part p : parts) {
            if (p.text.isEmpty())
                continue;
            TextComponent c = new TextComponent(p.text);
            p.style.apply(c);
            list.add(c);
        }
        // Never returns an empty array; a message with no visible text yields one empty component.
        if (list.isEmpty())
            list.add(new TextComponent(""));
        return list.toArray(new BaseComponent[0]);
    }

    public boolean isEmpty() {
        for (Part p : parts)
            if (!p.text.isEmpty())
                return false;
        return true;
    }

    @Override
    public String toString() {
        return plain();
    }

    /**
     * Walks s once, keeping a stack of open tag names alongside the style that was active before
     * each opened; text gathers in buf until a style change makes flush emit it.
     */
    private static void parse(String s, Map<String, Ph> ph, Style base, List<Part> out) {
        Deque<String> names = new ArrayDeque<>();
        Deque<Style> styles = new ArrayDeque<>();
        Style cur = base.copy();
        StringBuilder buf = new StringBuilder();
        int i = 0, n = s.length();
        while (i < n) {
            char ch = s.charAt(i);
            // Backslash escapes only '<' and another backslash; any other backslash stays as text.
            if (ch == '\\' && i + 1 < n && (s.charAt(i + 1) == '<' || s.charAt(i + 1) == '\\')) {
                buf.append(s.charAt(i + 1));
                i += 2;
                continue;
            }
            if (ch != '<') {
                buf.append(ch);
                i++;
                continue;
            }
            int end = tagEnd(s, i);
            // A '<' with no '>' before the next '<' or the end of input is literal text.
            if (end < 0) {
                buf.append(ch);
                i++;
                continue;
            }
            String inner = s.substring(i + 1, end);
            boolean close = inner.startsWith("/");
            String body = close ? inner.substring(1) : inner;
            List<String> args = splitArgs(body);
            String name = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);

            // Placeholders are checked before built-in tags, but only as a bare opening tag with
            // no arguments. A parsed value runs through parse with the current style as base and
            // fresh stacks, so its tags can't leak past the insertion; an unparsed value is
            // inserted verbatim.
            if (!close && ph.containsKey(name) && args.size() == 1) {
                flush(buf, cur, out);
                Ph p = ph.get(name);
                if (p.parsed)
                    parse(p.value, ph, cur, out);
                else
                    out.add(new Part(p.value, cur.copy()));
                i = end + 1;
                continue;
            }
            // Checked before the close branch, so </br> and </newline> also insert a line break.
            if (name.equals("newline") || name.equals("br")) {
                buf.append('\n');
                i = end + 1;
                continue;
            }
            if (close) {
                // unmatched closing tags are dropped
                if (name.isEmpty() || !names.contains(name)) {
                    i = end + 1;
                    flush(buf, cur, out);
                    continue;
                }
                flush(buf, cur, out);
                // Pops until the matching name, restoring the style saved when it opened, so
                // closing an outer tag also closes inner ones still open: <b><red>x</b> pops red,
                // then b.
                while (!names.isEmpty()) {
                    String top = names.pop();
                    cur = styles.pop();
                    if (top.equals(name))
                        break;
                }
                i = end + 1;
                continue;
            }

            Style next = cur.copy();
            boolean known = true;
            // A leading '!' negates decorations, so <!bold> sets bold to false and is pushed under
            // the bare key, closable by </bold>; <!red> matches nothing and stays literal.
            boolean neg = name.startsWith("!");
            String key = neg ? name.substring(1) : name;
            // Discards every open tag and returns to the starting style, which inside a parsed
            // placeholder is the style at its insertion point.
            if (key.equals("reset")) {
                flush(buf, cur, out);
                names.clear();
                styles.clear();
                cur = base.copy();
                i = end + 1;
                continue;
            }
            if (NAMED.containsKey(key) && !neg) {
                next.color = NAMED.get(key);
                next.hex = null;
            } else if (key.startsWith("#") && key.length() == 7) {
                next.hex = key;
                next.color = null;
            } else if ((key.equals("color") || key.equals("colour") || key.equals("c")) && args.size() > 1) {
                String c = args.get(1).toLowerCase(Locale.ROOT);
                if (NAMED.containsKey(c)) {
                    next.color = NAMED.get(c);
                    next.hex = null;
                } else if (c.startsWith("#")) {
                    next.hex = c;
                    next.color = null;
                }
            } else if (key.equals("gradient") || key.equals("rainbow")) {
                // rainbow starts with six fixed stops; arguments of either tag add more, as
                // #rrggbb hex or a colour name converted via legacyRgb, and anything else is
                // skipped.
                List<String> stops = new ArrayList<>();
                if (key.equals("rainbow")) {
                    stops.add("#ff0000");
                    stops.add("#ffff00");
                    stops.add("#00ff00");
                    stops.add("#00ffff");
                    stops.add("#0000ff");
                    stops.add("#ff00ff");
                }
                for (int k = 1; k < args.size(); k++) {
                    String c = args.get(k).toLowerCase(Locale.ROOT);
                    if (c.matches("#[0-9a-f]{6}"))
                        stops.add(c);
                    else if (NAMED.containsKey(c)) {
                        stops.add(String.format("#%06x", legacyRgb(NAMED.get(c))));
                    }
                }
                // A lone stop is doubled because blend needs two; with no valid stops the tag is
                // still consumed and pushed, leaving the style unchanged until it closes.
                if (stops.size() == 1)
                    stops.add(stops.get(0));
                if (!stops.isEmpty()) {
                    next.grad = stops.toArray(new String[0]);
                    // The first stop goes into hex so renderers that ignore grad still colour the
                    // text.
                    next.hex = stops.get(0);
                    next.color = null;
                }
            } else if (key.equals("bold") || key.equals("b"))
                next.bold = !neg;
            else if (key.equals("italic") || key.equals("i") || key.equals("em"))
                next.italic = !neg;
            else if (key.equals("underlined") || key.equals("u"))
                next.underlined = !neg;
            else if (key.equals("strikethrough") || key.equals("st"))
                next.strike = !neg;
            else if (key.equals("obfuscated") || key.equals("obf"))
                next.obf = !neg;
            else if (key.equals("click") && args.size() > 2) {
                // The value is every argument after the action rejoined with ':', so
                // <click:suggest_command:/tp 1:2> keeps '/tp 1:2'.
                next.clickAction = args.get(1);
                next.clickValue = join(args, 2);
            } else if (key.equals("hover") && args.size() > 2) {
                // Hover text is parsed as a new message, without this call's placeholders.
                next.hover = mm(join(args, 2));
            } else
                known = false;
            // unknown tags are kept as literal text
            if (!known) {
                // Brackets and arguments are copied as written; click and hover with fewer than
                // three arguments end up here too.
                buf.append(s, i, end + 1);
                i = end + 1;
                continue;
            }
            // Text so far is emitted in the old style before the new one takes effect.
            flush(buf, cur, out);
            names.push(key);
            styles.push(cur);
            cur = next;
            i = end + 1;
        }
        // Trailing text is emitted; tags still open simply end with the input.
        flush(buf, cur, out);
    }

    private static String join(List<String> items, int from) {
        StringBuilder sb = new StringBuilder();
        for (int k = from; k < items.size(); k++) {
            if (k > from)
                sb.append(':');
            sb.append(items.get(k));
        }
        return sb.toString();
    }

    // Emits buffered text; gradients are split into one part per code point
    private static void flush(StringBuilder buf, Style style, List<Part> out) {
        if (buf.length() == 0)
            return;
        // Per-character colours only when hex colours are available; otherwise the whole buffer
        // becomes one part whose hex is the first stop. t is k/(len-1) over code points, so 'abc'
        // gets 0, 0.5 and 1, and a single character gets 0.
        if (style.grad != null && HEX_OF != null) {
            String text = buf.toString();
            int len = text.codePointCount(0, text.length());
            int k = 0;
            for (int off = 0; off < text.length();) {
                int cp = text.codePointAt(off);
                Style piece = style.copy();
                // Each piece drops grad so it renders as a plain hex colour.
                piece.grad = null;
                piece.color = null;
                piece.hex = blend(style.grad, len <= 1 ? 0 : (double) k / (len - 1));
                out.add(new Part(new String(Character.toChars(cp)), piece));
                off += Character.charCount(cp);
                k++;
            }
            buf.setLength(0);
            return;
        }
        out.add(new Part(buf.toString(), style.copy()));
        buf.setLength(0);
    }

    // Index of the '>' closing the tag at start, skipping quoted arguments; -1 if none
    private static int tagEnd(String s, int start) {
        char quote = 0;
        for (int k = start + 1; k < s.length(); k++) {
            char c = s.charAt(k);
            if (quote != 0) {
                if (c == '\\' && k + 1 < s.length())
                    k++;
                else if (c == quote)
                    quote = 0;
                continue;
            }
            // A quote opens only right after ':', so apostrophes elsewhere don't start quoting;
            // inside quotes '<' and '>' are ignored and a backslash skips the next character, so
            // <hover:show_text:'a>b'> ends at its last '>'.
            if ((c == '\'' || c == '"') && k > start + 1 && s.charAt(k - 1) == ':') {
                quote = c;
                continue;
            }
            if (c == '>')
                return k;
            // Another '<' before any '>' means the first was not a tag start.
            if (c == '<')
                return -1;
        }
        return -1;
    }

    private static List<String> splitArgs(String body) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        // Quotes open only at the start of an argument and are dropped, with backslash escaping
        // inside them, so click:run_command:'/say a:b' yields click, run_command and /say a:b.
        for (int k = 0; k < body.length(); k++) {
            char c = body.charAt(k);
            if (quote != 0) {
                if (c == '\\' && k + 1 < body.length()) {
                    cur.append(body.charAt(++k));
                } else if (c == quote)
                    quote = 0;
                else
                    cur.append(c);
            } else if ((c == '\'' || c == '"') && cur.length() == 0) {
                quote = c;
            } else if (c == ':') {
                out.add(cur.toString());
                cur.setLength(0);
            } else
                cur.append(c);
        }
        // The last argument is always added, so an empty body yields one empty name and a trailing
        // ':' an empty final argument.
        out.add(cur.toString());
        return out;
    }
}

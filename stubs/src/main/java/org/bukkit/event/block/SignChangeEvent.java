// Stand-in of the server API for running and testing the plugin.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final Player player;
    private final List<Component> lines;
    private final Side side;

    public SignChangeEvent(Block theBlock, Player thePlayer, List<Component> adventureLines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = new ArrayList<>(adventureLines);
        this.side = side;
    }

    public SignChangeEvent(Block theBlock, Player thePlayer, String[] theLines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = new ArrayList<>();
        // Each string becomes literal text, so a section-sign colour code stays in the text; Paper
        // reads these lines as legacy section-coded text instead.
        for (String l : theLines) lines.add(l == null ? null : Component.text(l));
        this.side = side;
    }

    public Player getPlayer() { return player; }

    public List<Component> lines() { return lines; }

    public Component line(int index) { return lines.get(index); }

    public void line(int index, Component line) { lines.set(index, line); }

    /** The lines as plain text. */
    public String[] getLines() {
        String[] out = new String[lines.size()];
        for (int i = 0; i < out.length; i++) out[i] = getLine(i);
        return out;
    }

    /**
     * Returns plain text, so colours are lost; Paper's getLine gives legacy section-coded text.
     */
    public String getLine(int index) {
        Component c = lines.get(index);
        return c == null ? null : PlainTextComponentSerializer.plainText().serialize(c);
    }

    public void setLine(int index, String line) { lines.set(index, line == null ? null : Component.text(line)); }

    public Side getSide() { return side; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}

// Stand-in of the server internals for running and testing the plugin: a player's network connection.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoop;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/**
 * The game's packet handler ("packet_handler") and the player's channel: "splitter" cuts
 * length-prefixed frames, "decoder" turns a frame into a packet, and packets that reach this
 * handler are handed on to the channel's inbound queue (what the game received, readInbound()).
 * Packets written to the channel end in its outbound queue (what the client got, readOutbound()).
 */
public class Connection extends ChannelInboundHandlerAdapter {
    public final EmbeddedChannel channel = new Wire();

    public Connection() {
        channel.pipeline().addLast("splitter", new Varint21FrameDecoder())
                .addLast("decoder", new PacketDecoder())
                .addLast("packet_handler", this);
    }

    /**
     * A frame as a client sends it: length, packet id, then each field (Integer as VarInt, String
     * as VarInt length + UTF-8, Boolean as one byte, byte[] as is).
     */
    public static ByteBuf frame(int id, Object... fields) {
        ByteBuf body = Unpooled.buffer();
        PacketDecoder.writeVarInt(body, id);
        for (Object f : fields) {
            if (f instanceof Integer i) PacketDecoder.writeVarInt(body, i);
            else if (f instanceof String s) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                PacketDecoder.writeVarInt(body, b.length);
                body.writeBytes(b);
            } else if (f instanceof Boolean b) body.writeBoolean(b);
            else if (f instanceof byte[] b) body.writeBytes(b);
            else throw new IllegalArgumentException("cannot encode " + f);
        }
        ByteBuf out = Unpooled.buffer(body.readableBytes() + 3);
        PacketDecoder.writeVarInt(out, body.readableBytes());
        out.writeBytes(body);
        body.release();
        return out;
    }

    /** An embedded channel whose event loop runs a task at once, as a server's network thread soon would. */
    private static final class Wire extends EmbeddedChannel {
        private EventLoop now;

        @Override
        public EventLoop eventLoop() {
            EventLoop loop = super.eventLoop();
            if (now == null) {
                now = (EventLoop) Proxy.newProxyInstance(EventLoop.class.getClassLoader(), new Class<?>[]{EventLoop.class}, (p, m, a) -> {
                    // Netty's EmbeddedEventLoop would queue such a task until runPendingTasks.
                    // Here a one-argument execute runs inline on the caller's thread. Every other
                    // call, including schedule and inEventLoop, goes to the real embedded loop,
                    // and its exceptions are rethrown unwrapped.
                    if (m.getName().equals("execute") && a != null && a.length == 1) {
                        ((Runnable) a[0]).run();
                        return null;
                    }
                    try {
                        return m.invoke(loop, a);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
            }
            return now;
        }
    }
}

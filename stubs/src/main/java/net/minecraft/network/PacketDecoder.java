// Stand-in of the server internals for running and testing the plugin: frame -> packet decoder.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.network.protocol.game.ServerboundEditBookPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;

/** Reads one frame as a VarInt packet id and the fields of that packet; a frame must be used up exactly. */
public class PacketDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int id = readVarInt(in);
        Object p = switch (id) {
            case ServerboundSwingPacket.ID -> new ServerboundSwingPacket(readVarInt(in));
            case ServerboundCustomPayloadPacket.ID -> new ServerboundCustomPayloadPacket(
                    new DiscardedPayload(readString(in), ByteBufUtil.getBytes(in.readSlice(in.readableBytes()))));
            case ServerboundEditBookPacket.ID -> {
                int slot = readVarInt(in);
                int n = readVarInt(in);
                List<String> pages = new ArrayList<>();
                for (int i = 0; i < n; i++) pages.add(readString(in));
                yield new ServerboundEditBookPacket(slot, pages, in.readBoolean() ? Optional.of(readString(in)) : Optional.empty());
            }
            default -> throw new DecoderException("unknown packet id " + id);
        };
        if (in.isReadable()) throw new DecoderException(in.readableBytes() + " bytes left after " + p.getClass().getSimpleName());
        out.add(p);
    }

    public static int readVarInt(ByteBuf in) {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            byte b = in.readByte();
            v |= (b & 0x7F) << (7 * i);
            if (b >= 0) return v;
        }
        throw new DecoderException("VarInt too big");
    }

    public static void writeVarInt(ByteBuf out, int v) {
        while ((v & ~0x7F) != 0) {
            out.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out.writeByte(v);
    }

    public static String readString(ByteBuf in) {
        int n = readVarInt(in);
        if (n < 0 || n > in.readableBytes()) throw new DecoderException("string of " + n + " bytes");
        return in.readCharSequence(n, StandardCharsets.UTF_8).toString();
    }
}

// Stand-in of the server internals for running and testing the plugin: the frame splitter.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

/** Cuts the byte stream into frames, each prefixed by its length as a VarInt of at most 3 bytes. */
public class Varint21FrameDecoder extends ByteToMessageDecoder {
    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        in.markReaderIndex();
        int len = 0;
        for (int i = 0; i < 3; i++) {
            if (!in.isReadable()) { in.resetReaderIndex(); return; }
            byte b = in.readByte();
            len |= (b & 0x7F) << (7 * i);
            if (b >= 0) {
                if (in.readableBytes() < len) { in.resetReaderIndex(); return; }
                out.add(in.readRetainedSlice(len));
                return;
            }
        }
        throw new CorruptedFrameException("length wider than 21 bits");
    }
}

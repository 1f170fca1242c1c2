package com.ixvenix.guard.lag;

/** Packed long keys so we can hash chunk/block coordinates without allocations or tuples. */
public final class Keys {
    private Keys() {}

    /** Pack a chunk (x,z) into a long. */
    public static long chunk(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32 bits, masked to unsigned. For example,
        // chunk(1, -1) = 0x1_FFFFFFFF, which unpacks to 1 and -1.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    public static int chunkX(long key) { return (int) (key >> 32); }
    public static int chunkZ(long key) { return (int) key; }

    /** Pack a coarse area (a square of size x size chunks) into a long. */
    public static long area(int cx, int cz, int size) {
        // floorDiv keeps negatives grouped: with size 4, chunks -4..-1 map to area -1.
        return chunk(Math.floorDiv(cx, size), Math.floorDiv(cz, size));
    }

    /** Pack a block (x,y,z) into a long. */
    public static long block(int x, int y, int z) {
        // Only the low 26 bits of x and z and 12 bits of y are kept, so wider values collide.
        return ((long) (x & 0x3FFFFFF)) |
               ((long) (z & 0x3FFFFFF) << 26) |
               ((long) (y & 0xFFF) << 52);
    }
}

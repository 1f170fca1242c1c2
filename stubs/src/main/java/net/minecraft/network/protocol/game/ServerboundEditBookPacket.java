// Stand-in of the server internals for running and testing the plugin: book edit (slot, pages, title when signing).
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.Optional;

public record ServerboundEditBookPacket(int slot, List<String> pages, Optional<String> title) {
    public static final int ID = 2;
}

package com.ixvenix.guard.lag;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/** A lag check that looks over the entities of a loaded chunk on each scan cycle. */
public interface ChunkScan {
    void scan(Chunk chunk, Entity[] entities, long now);
}

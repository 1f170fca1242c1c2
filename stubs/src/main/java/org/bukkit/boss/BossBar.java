// Stand-in of the server API for running and testing the plugin: a bar shown to chosen players (standin.world.StandInBossBar).
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setColor(BarColor color);
    void setProgress(double progress);
    void addPlayer(Player player);
    void removeAll();
    void setVisible(boolean visible);
}

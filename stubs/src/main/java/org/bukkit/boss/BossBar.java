// Stand-in of the server API for running and testing the plugin: a bar shown to chosen players (standin.world.StandInBossBar).
package org.bukkit.boss;

import java.util.List;

import org.bukkit.entity.Player;

public interface BossBar {
    String getTitle();
    void setTitle(String title);
    void setColor(BarColor color);
    void setProgress(double progress);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
    void setVisible(boolean visible);
}

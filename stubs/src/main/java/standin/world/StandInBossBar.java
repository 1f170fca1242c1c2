// Stand-in of the server API for running and testing the plugin: a boss bar that no player is shown.
package standin.world;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    /**
     * All arguments are dropped here, while a Bukkit boss bar keeps its title, colour, style and
     * flags.
     */
    public StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { }

    @Override public void setTitle(String title) { }
    @Override public void setColor(BarColor color) { }

    @Override
    public void setProgress(double p) {
        if (p < 0 || p > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + p + ")");
    }

    @Override public void addPlayer(Player p) { }
    @Override public void removeAll() { }
    @Override public void setVisible(boolean v) { }
}

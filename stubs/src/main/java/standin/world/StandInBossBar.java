// Stand-in of the server API for running and testing the plugin: a boss bar and who sees it.
package standin.world;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandInBossBar implements BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarStyle style;
    private String title;
    private BarColor color;
    private double progress = 1.0;
    private boolean visible = true;

    public StandInBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    @Override public String getTitle() { return title; }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public void setColor(BarColor color) { this.color = color; }

    @Override
    public void setProgress(double p) {
        if (p < 0 || p > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + p + ")");
        progress = p;
    }

    @Override public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    @Override public void removePlayer(Player p) { players.remove(p); }
    @Override public void removeAll() { players.clear(); }
    @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
    @Override public void setVisible(boolean v) { visible = v; }
}

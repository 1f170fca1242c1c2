// Stand-in of the server API for running and testing the plugin.
package standin.items;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Meta of a potion or tipped arrow: its custom effects, at most one per effect type. */
public class StandInPotionMeta extends StandInMeta implements PotionMeta {
    private List<PotionEffect> effects = new ArrayList<>();

    @Override public boolean hasCustomEffects() { return !effects.isEmpty(); }
    @Override public List<PotionEffect> getCustomEffects() { return new ArrayList<>(effects); }

    @Override
    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < effects.size(); i++) {
            if (!effects.get(i).getType().equals(effect.getType())) continue;
            if (!overwrite) return false;
            effects.set(i, effect);
            return true;
        }
        return effects.add(effect);
    }

    @Override public boolean removeCustomEffect(PotionEffectType type) { return effects.removeIf(e -> e.getType().equals(type)); }
    @Override protected String kind() { return "POTION"; }

    @Override
    protected Map<String, Object> state() {
        Map<String, Object> m = super.state();
        if (!effects.isEmpty()) m.put("custom-effects", new ArrayList<>(effects));
        return m;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> m = super.serialize();
        if (!effects.isEmpty()) m.put("custom-effects", serializable(effects)); // effects the stand-in cannot write are left out
        return m;
    }

    @Override
    protected void load(Map<String, ?> m) {
        super.load(m);
        if (m.get("custom-effects") instanceof List<?> l) for (Object o : l) if (o instanceof PotionEffect e) effects.add(e);
    }

    @Override
    public StandInPotionMeta clone() {
        StandInPotionMeta c = (StandInPotionMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }
}

// Stand-in for Minecraft 1.20.1's MobEffectInstance: an effect with a real duration (ticks) and amplifier.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect effect() {
        return effect;
    }

    public int duration() {
        return duration;
    }

    public int amplifier() {
        return amplifier;
    }

    // Vanilla's update when the same effect is added again: a stronger amplifier, or the same one lasting longer, wins.
    public boolean mergeFrom(MobEffectInstance other) {
        // Vanilla keeps a replaced longer, weaker effect hidden to resume later; here it is
        // dropped.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && other.duration > duration) {
            duration = other.duration;
            changed = true;
        }
        if (changed) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
        }
        return changed;
    }

    // One tick: true while the effect still lasts.
    public boolean tickDown() {
        if (duration > 0) {
            duration--;
        }
        return duration > 0;
    }

    @Override
    public String toString() {
        return effect + " x " + (amplifier + 1) + ", duration: " + duration;
    }
}

// Stand-in for the host (Minecraft 26.2): an active status effect with duration and amplifier.
package net.minecraft.world.effect;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
	public static final int INFINITE_DURATION = -1;
	public static final Codec<MobEffectInstance> CODEC = Codec.of(MobEffectInstance::encode, MobEffectInstance::parse);
	private final Holder<MobEffect> effect;
	private int duration, amplifier;
	private boolean ambient, visible, showIcon;

	public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
	public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
	public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
		this.effect = effect; this.duration = duration; this.amplifier = Math.clamp(amplifier, 0, 255); this.ambient = ambient; this.visible = visible; this.showIcon = showIcon;
	}
	public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon); }

	public Holder<MobEffect> getEffect() { return effect; }
	public int getAmplifier() { return amplifier; }
	public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
	public boolean is(Holder<MobEffect> other) { return effect.equals(other) || effect.value() == other.value(); }
	/** Counts the duration down by one tick; false once it has run out. */
	public boolean tick() { if (isInfiniteDuration()) return true; if (duration > 0) duration--; return duration > 0; }
	/** Takes over a stronger or longer effect of the same kind; true if anything changed. */
	public boolean update(MobEffectInstance other) {
		boolean changed = false;
		// Minecraft keeps a weaker but longer effect hidden under the stronger one and restores it
		// later; here the old duration is simply dropped.
		if (other.amplifier > amplifier) { amplifier = other.amplifier; duration = other.duration; changed = true; }
		else if (other.amplifier == amplifier && (other.isInfiniteDuration() || (!isInfiniteDuration() && other.duration > duration))) { duration = other.duration; changed = true; }
		if (other.ambient != ambient) { ambient = other.ambient; changed = true; }
		if (other.visible != visible) { visible = other.visible; changed = true; }
		if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
		return changed;
	}
	@Override public int compareTo(MobEffectInstance other) { return Integer.compare(amplifier, other.amplifier) != 0 ? Integer.compare(amplifier, other.amplifier) : Integer.compare(duration, other.duration); }
	@Override public boolean equals(Object o) { return o instanceof MobEffectInstance m && m.effect.value() == effect.value() && m.duration == duration && m.amplifier == amplifier && m.ambient == ambient && m.visible == visible && m.showIcon == showIcon; }
	@Override public int hashCode() { return java.util.Objects.hash(effect.value(), duration, amplifier, ambient); }
	@Override public String toString() { return effect.value().name() + " x " + (amplifier + 1) + ", Duration: " + duration; }

	private static JsonElement encode(MobEffectInstance e) {
		JsonObject o = new JsonObject();
		o.addProperty("id", e.effect.value().toString());
		o.addProperty("amplifier", e.amplifier); o.addProperty("duration", e.duration);
		o.addProperty("ambient", e.ambient); o.addProperty("show_particles", e.visible); o.addProperty("show_icon", e.showIcon);
		return o;
	}
	private static MobEffectInstance parse(JsonElement json) {
		JsonObject o = json.getAsJsonObject();
		String id = o.get("id").getAsString();
		Holder<MobEffect> e = MobEffects.byName(id);
		if (e == null) throw new IllegalArgumentException("Unknown effect: " + id);
		boolean visible = !o.has("show_particles") || o.get("show_particles").getAsBoolean();
		return new MobEffectInstance(e, o.has("duration") ? o.get("duration").getAsInt() : 0, o.has("amplifier") ? o.get("amplifier").getAsInt() : 0,
			o.has("ambient") && o.get("ambient").getAsBoolean(), visible, o.has("show_icon") ? o.get("show_icon").getAsBoolean() : visible);
	}
}

// Stand-in for the host (Minecraft 26.2): a kind of status effect (name, category, colour only).
package net.minecraft.world.effect;

public class MobEffect {
	private final String name; private final MobEffectCategory category; private final int color;
	public MobEffect(String name, MobEffectCategory category, int color) { this.name = name; this.category = category; this.color = color; }
	public MobEffect(MobEffectCategory category, int color) { this("unnamed", category, color); }
	public String name() { return name; }
	public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
	@Override public String toString() { return "minecraft:" + name; }
}

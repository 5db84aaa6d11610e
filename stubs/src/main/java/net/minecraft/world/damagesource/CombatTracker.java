// Stand-in for the host (Minecraft 26.2): CombatTracker, the damage a living entity took and its death message.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
	private final List<CombatEntry> entries = new ArrayList<>();
	private final LivingEntity mob;
	private int lastDamageTime;
	private boolean inCombat;

	public CombatTracker(LivingEntity mob) { this.mob = mob; }
	public void recordDamage(DamageSource source, float damage) {
		entries.add(new CombatEntry(source, damage));
		lastDamageTime = mob.tickCount;
		inCombat = source.getEntity() instanceof LivingEntity;
	}
	/**
	 * Plain English text only, unlike Minecraft, which builds translatable messages from the
	 * damage type's message id.
	 */
	public Component getDeathMessage() {
		MutableComponent message = Component.literal("").append(mob.getDisplayName());
		if (entries.isEmpty()) return message.append(" died");
		DamageSource source = entries.getLast().source();
		Entity killer = source.getEntity();
		if (killer != null && killer != mob) return message.append(" was slain by ").append(killer.getDisplayName());
		return message.append(" died");
	}

	public record CombatEntry(DamageSource source, float damage) {}
}

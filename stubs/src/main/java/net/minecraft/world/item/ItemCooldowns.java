// Stand-in for the host (Minecraft 26.2): per-player item use cooldowns, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
	private final Map<Item, long[]> cooldowns = new HashMap<>();
	private long tickCount;

	public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }

	public float getCooldownPercent(ItemStack stack, float partialTick) {
		long[] cooldown = this.cooldowns.get(stack.getItem());
		if (cooldown == null) return 0.0F;
		float total = cooldown[1] - cooldown[0];
		float left = cooldown[1] - (this.tickCount + partialTick);
		return total <= 0 ? 0.0F : Math.clamp(left / total, 0.0F, 1.0F);
	}

	public void tick() {
		this.tickCount++;
		this.cooldowns.values().removeIf(cooldown -> cooldown[1] <= this.tickCount);
	}

	public void addCooldown(ItemStack stack, int ticks) { addCooldown(stack.getItem(), ticks); }

	/**
	 * Cooldowns are keyed by item alone here; Minecraft keys them by cooldown group, which a
	 * use_cooldown component can change.
	 */
	public void addCooldown(Item item, int ticks) { this.cooldowns.put(item, new long[] {this.tickCount, this.tickCount + ticks}); }
}

// Stand-in for the host (Minecraft 26.2): the blocks_attacks component of shields.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale, List<DamageReduction> damageReductions,
		ItemDamageFunction itemDamage, Optional<TagKey<DamageType>> bypassedBy, Optional<Holder<SoundEvent>> blockSound,
		Optional<Holder<SoundEvent>> disableSound) {

	/**
	 * The type here takes any object, where the game holds a set of damage types.
	 */
	public record DamageReduction(float horizontalBlockingAngle, Optional<Object> type, float base, float factor) {
	}

	public record ItemDamageFunction(float threshold, float base, float factor) {
		public static final ItemDamageFunction DEFAULT = new ItemDamageFunction(1.0F, 0.0F, 1.0F);
	}
}

// Stand-in for the host (Minecraft 26.2): the equippable component (slot, sound, asset).
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Holder<SoundEvent> equipSound, Optional<ResourceKey<EquipmentAsset>> assetId, boolean dispensable, boolean swappable, boolean damageOnHurt) {
	public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

	public static final class Builder {
		private final EquipmentSlot slot;
		/**
		 * Left null until setEquipSound is called, unlike Minecraft, whose builder starts from the
		 * generic armour equip sound.
		 */
		private Holder<SoundEvent> equipSound;
		private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();
		private boolean dispensable = true;
		private boolean swappable = true;
		private boolean damageOnHurt = true;

		private Builder(EquipmentSlot slot) { this.slot = slot; }

		public Builder setEquipSound(Holder<SoundEvent> equipSound) { this.equipSound = equipSound; return this; }

		public Builder setAsset(ResourceKey<EquipmentAsset> assetId) { this.assetId = Optional.of(assetId); return this; }

		public Equippable build() { return new Equippable(this.slot, this.equipSound, this.assetId, this.dispensable, this.swappable, this.damageOnHurt); }
	}
}

// Stand-in for the host (Minecraft 26.2): DamageSources, factory of damage sources from the damage type registry.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
	private final Registry<DamageType> damageTypes;

	/**
	 * Unlike Minecraft, which only looks the registry up, this stub registers each default type,
	 * with its tags, that is missing or unbound.
	 */
	public DamageSources(RegistryAccess registryAccess) {
		this.damageTypes = registryAccess.lookupOrThrow(Registries.DAMAGE_TYPE);
		for (ResourceKey<DamageType> key : DamageTypes.all()) {
			if (damageTypes.get(key).map(Holder::isBound).orElse(false)) continue;
			Registry.register(damageTypes, key, DamageTypes.defaultType(key));
			damageTypes.get(key).ifPresent(holder -> DamageTypes.defaultTags(key).forEach(holder::addTag));
		}
	}

	/**
	 * Builds a new source on every call, whereas Minecraft shares one instance for each type that
	 * has no entity.
	 */
	public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
	public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }
	public DamageSource source(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) { return new DamageSource(holder(key), directEntity, causingEntity); }
	private Holder<DamageType> holder(ResourceKey<DamageType> key) { return damageTypes.getOrThrow(key); }

	public DamageSource generic() { return source(DamageTypes.GENERIC); }
	public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
	public DamageSource fall() { return source(DamageTypes.FALL); }
	public DamageSource magic() { return source(DamageTypes.MAGIC); }
	public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
	public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
	public DamageSource arrow(Entity arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
	public DamageSource trident(Entity trident, Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }
	public DamageSource indirectMagic(Entity directEntity, Entity causingEntity) { return source(DamageTypes.INDIRECT_MAGIC, directEntity, causingEntity); }
	public DamageSource sonicBoom(Entity entity) { return source(DamageTypes.SONIC_BOOM, entity); }
}

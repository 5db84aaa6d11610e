// Stand-in for the host (Minecraft 26.2): DamageSource, a damage type with the causing and direct entities.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
	private final Holder<DamageType> type;
	private final Entity causingEntity;
	private final Entity directEntity;
	private final Vec3 damageSourcePosition;

	public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 damageSourcePosition) {
		this.type = type;
		this.directEntity = directEntity;
		this.causingEntity = causingEntity;
		this.damageSourcePosition = damageSourcePosition;
	}
	public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
	public DamageSource(Holder<DamageType> type, Vec3 damageSourcePosition) { this(type, null, null, damageSourcePosition); }
	public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
	public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

	public Entity getEntity() { return causingEntity; }
	public Entity getDirectEntity() { return directEntity; }
	public Holder<DamageType> typeHolder() { return type; }
	public DamageType type() { return type.value(); }
	/**
	 * An unbound holder yields its key path or "generic" here, whereas Minecraft reads the message
	 * id from the bound type only.
	 */
	public String getMsgId() { return type.isBound() ? type().msgId() : type.unwrapKey().map(key -> key.identifier().getPath()).orElse("generic"); }
	public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
	public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
	@Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}

// Stand-in for the host (Minecraft 26.2): a kind of entity: factory, category, size and flags.
package net.minecraft.world.entity;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
	private final EntityFactory<T> factory;
	private final MobCategory category;
	private final EntityDimensions dimensions;
	private final boolean serialize, summon, fireImmune;
	private final int clientTrackingRange, updateInterval;
	private final ResourceKey<EntityType<?>> key;
	private final String descriptionId;

	public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune, EntityDimensions dimensions, int clientTrackingRange, int updateInterval, ResourceKey<EntityType<?>> key) {
		this.factory = factory; this.category = category; this.serialize = serialize; this.summon = summon; this.fireImmune = fireImmune; this.dimensions = dimensions;
		this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval; this.key = key;
		Identifier id = key == null ? null : key.identifier();
		this.descriptionId = id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.');
	}

	/**
	 * The game returns null when the type's required features are not enabled in the level; this
	 * stub skips that check and returns null only when no factory is set.
	 */
	public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }
	/**
	 * A null entity gives null here, where the game's version fails on the getType call.
	 */
	@SuppressWarnings("unchecked") @Override public T tryCast(Entity entity) { return entity != null && entity.getType() == this ? (T) entity : null; }
	@Override public Class<? extends Entity> getBaseClass() { return Entity.class; }
	public EntityDimensions getDimensions() { return dimensions; }
	public float getWidth() { return dimensions.width(); }
	public float getHeight() { return dimensions.height(); }
	public AABB getSpawnAABB(double x, double y, double z) { float h = getWidth() / 2.0F; return new AABB(x - h, y, z - h, x + h, y + getHeight(), z + h); }
	public boolean canSerialize() { return serialize; }
	public boolean fireImmune() { return fireImmune; }
	public Component getDescription() { return Component.translatable(descriptionId); }
	@Override public String toString() { return key == null ? "entity.unregistered" : key.identifier().toString(); }

	// The type parameter is raw so that T is inferred from the constructor even when it is overloaded (Builder.of(X::new, ...).sized(...)).
	@SuppressWarnings("rawtypes") @FunctionalInterface public interface EntityFactory<T extends Entity> { T create(EntityType type, Level level); }

	public static class Builder<T extends Entity> {
		private final EntityFactory<T> factory;
		private final MobCategory category;
		private boolean serialize = true, summon = true, fireImmune;
		private float width = 0.6F, height = 1.8F;
		private Float eyeHeight;
		private int clientTrackingRange = 5, updateInterval = 3;
		private Supplier<AttributeSupplier.Builder> defaultAttributes;

		protected Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
		public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
		public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null, category); }
		public Builder<T> sized(float width, float height) { this.width = width; this.height = height; return this; }
		public Builder<T> eyeHeight(float eyeHeight) { this.eyeHeight = eyeHeight; return this; }
		public Builder<T> noSave() { serialize = false; return this; }
		public Builder<T> noSummon() { summon = false; return this; }
		public Builder<T> fireImmune() { fireImmune = true; return this; }
		public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }
		public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }
		/** Stand-in hook for Fabric's mob builder: the attributes living entities of the built type start with. */
		public Builder<T> defaultAttributes(Supplier<AttributeSupplier.Builder> attributes) { defaultAttributes = attributes; return this; }
		@SuppressWarnings({"unchecked", "rawtypes"})
		public EntityType<T> build(ResourceKey<EntityType<?>> key) {
			EntityDimensions dims = EntityDimensions.scalable(width, height);
			if (eyeHeight != null) dims = dims.withEyeHeight(eyeHeight);
			EntityType<T> type = new EntityType<>(factory, category, serialize, summon, fireImmune, dims, clientTrackingRange, updateInterval, key);
			if (defaultAttributes != null) DefaultAttributes.put((EntityType) type, defaultAttributes.get().build());
			return type;
		}
	}
}

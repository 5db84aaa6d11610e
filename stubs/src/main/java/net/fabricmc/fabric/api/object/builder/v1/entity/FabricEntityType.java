// Stand-in for the host (Minecraft 26.2): Fabric API entity type builder helpers for mobs.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.levelgen.Heightmap;

public interface FabricEntityType {
	final class Builder {
		private Builder() {}
		public static <T extends net.minecraft.world.entity.Mob> EntityType.Builder<T> createMob(EntityType.EntityFactory<T> factory, MobCategory category, UnaryOperator<Mob<T>> mobBuilder) {
			Mob<T> settings = mobBuilder.apply(new Mob<>());
			EntityType.Builder<T> builder = EntityType.Builder.of(factory, category);
			if (settings.defaultAttributes != null) builder.defaultAttributes(settings.defaultAttributes);
			// Only the default attributes reach the builder here: the spawn placement set through
			// Mob is kept but never applied, whereas Fabric API registers it when the type is
			// built.
			return builder;
		}
		public static final class Mob<T extends net.minecraft.world.entity.Mob> {
			private Supplier<AttributeSupplier.Builder> defaultAttributes;
			private SpawnPlacementType spawnPlacementType;
			private Heightmap.Types spawnHeightmap;
			private SpawnPlacements.SpawnPredicate<T> spawnPredicate;
			public Mob<T> defaultAttributes(Supplier<AttributeSupplier.Builder> defaultAttributes) { this.defaultAttributes = defaultAttributes; return this; }
			public Mob<T> spawnPlacement(SpawnPlacementType type, Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {
				this.spawnPlacementType = type; this.spawnHeightmap = heightmap; this.spawnPredicate = predicate; return this;
			}
		}
	}
}

/*
 * Registers the mod's entity types in the built-in entity registry through static fields that run
 * in source order when the class loads. initialize is empty and only gives callers a way to force
 * that load. Each helper makes a ResourceKey from a name, sets the builder's size, tracking range,
 * update interval and flags, builds the type with that key, and registers it. Mobs use the Fabric
 * mob builder, which attaches default attributes and, for the sentinel, a spawn placement rule.
 * The portal, the body part and the fire charge use the plain vanilla builder.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.entity.FrostWardenEntity;
import com.jalsaza.entity.InsoFireChargeEntity;
import com.jalsaza.entity.NexusSentinelEntity;
import com.jalsaza.entity.StadiumNpcEntity;
import com.jalsaza.entity.ThoriumColossusEntity;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.finale.CosmicPortalEntity;
import com.jalsaza.finale.boss.KingBodyPart;
import com.jalsaza.finale.boss.ThoriumKingEntity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ModEntities {
	/**
	 * Registration order follows the order of the fields, not the helper methods: the portal is
	 * registered first and the three NPC types last.
	 */
	public static final EntityType<CosmicPortalEntity> COSMIC_PORTAL = registerCosmicPortal();

	private static EntityType<CosmicPortalEntity> registerCosmicPortal() {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, ThoriumSMP.id("cosmic_portal"));
		// The 64-wide, 3-tall box gives a broad, flat hitbox. noSave keeps the entity out of saved
		// data, and noSummon keeps it out of the summon command, so it only exists when code
		// spawns it.
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, EntityType.Builder
				.of(CosmicPortalEntity::new, MobCategory.MISC).sized(64.0F, 3.0F).noSave().noSummon()
				.clientTrackingRange(24).updateInterval(2).fireImmune().build(key));
	}

	public static final EntityType<KingBodyPart> KING_BODY_PART = registerKingBodyPart();

	private static EntityType<KingBodyPart> registerKingBodyPart() {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, ThoriumSMP.id("king_body_part"));
		// A one-block cube whose position updates reach clients every 20 ticks, far less often
		// than the King's interval of 2.
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, EntityType.Builder
				.of(KingBodyPart::new, MobCategory.MISC).sized(1.0F, 1.0F).noSave().noSummon()
				.clientTrackingRange(24).updateInterval(20).fireImmune().build(key));
	}

	public static final EntityType<ThoriumKingEntity> THORIUM_KING = registerThoriumKing();

	private static EntityType<ThoriumKingEntity> registerThoriumKing() {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, ThoriumSMP.id("thorium_king"));
		// With an eye height of 10.5 out of a 12-block height, the King's view point sits near the
		// top of its tall hitbox.
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, FabricEntityType.Builder
				.createMob(ThoriumKingEntity::new, MobCategory.CREATURE, mob -> mob
						.defaultAttributes(ThoriumKingEntity::createAttributes))
				.sized(4.8F, 12.0F).eyeHeight(10.5F).clientTrackingRange(24).updateInterval(2).fireImmune()
				.build(key));
	}

	public static final EntityType<FrostWardenEntity> FROST_WARDEN = registerFrostWarden();
	public static final EntityType<NexusSentinelEntity> NEXUS_SENTINEL = registerNexusSentinel();
	public static final EntityType<ThoriumJuggernautEntity> THORIUM_JUGGERNAUT = registerThoriumJuggernaut();
	public static final EntityType<ThoriumColossusEntity> THORIUM_COLOSSUS = registerThoriumColossus();
	public static final EntityType<InsoFireChargeEntity> INSO_FIRE_CHARGE = registerInsoFireCharge();

	public static final EntityType<StadiumNpcEntity> STADIUM_CROWD = registerNpc("stadium_crowd");

	public static final EntityType<StadiumNpcEntity> SHOWCASE_NPC = registerNpc("showcase_npc");

	public static final EntityType<StadiumNpcEntity> SEASON_MVP_NPC = registerNpc("season_mvp_npc");

	/**
	 * All three NPC types share one entity class and identical builder settings, and only the
	 * registry name differs. Any difference between them must therefore come from the registered
	 * type rather than the class.
	 */
	private static EntityType<StadiumNpcEntity> registerNpc(String name) {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, ThoriumSMP.id(name));
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, FabricEntityType.Builder
				.createMob(StadiumNpcEntity::new, MobCategory.MISC, mob -> mob
						.defaultAttributes(StadiumNpcEntity::createAttributes))
				.sized(0.6F, 1.95F).eyeHeight(1.7F).clientTrackingRange(12).updateInterval(20)
				.fireImmune().build(key));
	}

	private ModEntities() {
	}

	/**
	 * The only mob type here registered without fireImmune, so fire and lava can hurt it.
	 */
	private static EntityType<FrostWardenEntity> registerFrostWarden() {
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, ThoriumSMP.id("frost_warden"));
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, FabricEntityType.Builder
				.createMob(FrostWardenEntity::new, MobCategory.MONSTER, mob -> mob
						.defaultAttributes(FrostWardenEntity::createAttributes))
				.sized(1.9F, 3.5F).eyeHeight(2.9F).clientTrackingRange(16).updateInterval(2).build(key));
	}

	/**
	 * The body is empty. Calling it only makes the JVM load this class, which runs every static
	 * registration above.
	 */
	public static void initialize() {
	}

	private static EntityType<NexusSentinelEntity> registerNexusSentinel() {
		Identifier id = ThoriumSMP.id("nexus_sentinel");
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
		// The spawn placement puts natural spawns on the ground, using the heightmap that ignores
		// leaves, and checkSentinelSpawnRules decides whether each attempt succeeds.
		EntityType<NexusSentinelEntity> entityType = FabricEntityType.Builder
				.createMob(NexusSentinelEntity::new, MobCategory.CREATURE, mob -> mob
						.defaultAttributes(NexusSentinelEntity::createAttributes)
						.spawnPlacement(SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
								NexusSentinelEntity::checkSentinelSpawnRules))
				.sized(0.8F, 1.15F).eyeHeight(0.85F).clientTrackingRange(12).updateInterval(2)
				.fireImmune().build(key);
		// Building and registering happen as separate steps here, but the result is the same as
		// the inline form used by the other helpers.
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, entityType);
	}

	private static EntityType<ThoriumJuggernautEntity> registerThoriumJuggernaut() {
		Identifier id = ThoriumSMP.id("thorium_juggernaut");
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
		EntityType<ThoriumJuggernautEntity> entityType = FabricEntityType.Builder
				.createMob(ThoriumJuggernautEntity::new, MobCategory.MONSTER, mob -> mob
						.defaultAttributes(ThoriumJuggernautEntity::createAttributes))
				.sized(1.7F, 3.4F).eyeHeight(3.0F).clientTrackingRange(12).updateInterval(2)
				.fireImmune().build(key);
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, entityType);
	}

	private static EntityType<ThoriumColossusEntity> registerThoriumColossus() {
		Identifier id = ThoriumSMP.id("thorium_colossus");
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
		EntityType<ThoriumColossusEntity> entityType = FabricEntityType.Builder
				.createMob(ThoriumColossusEntity::new, MobCategory.MONSTER, mob -> mob
						.defaultAttributes(ThoriumColossusEntity::createAttributes))
				.sized(2.8F, 5.0F).eyeHeight(4.4F).clientTrackingRange(16).updateInterval(2)
				.fireImmune().build(key);
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, entityType);
	}

	private static EntityType<InsoFireChargeEntity> registerInsoFireCharge() {
		Identifier id = ThoriumSMP.id("inso_fire_charge");
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
		// A small 0.35 cube with tracking range 4 and updates every 10 ticks. noSave means it is
		// never written to disk, so a charge in flight disappears when its chunk unloads.
		EntityType<InsoFireChargeEntity> entityType = EntityType.Builder
				.of(InsoFireChargeEntity::new, MobCategory.MISC).sized(0.35F, 0.35F)
				.clientTrackingRange(4).updateInterval(10).noSave().build(key);
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, entityType);
	}
}

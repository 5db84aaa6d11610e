/*
 * Registers block entity types in the built-in registry as a side effect of static field
 * initialization. Each type pairs a constructor or factory with the set of blocks allowed to host
 * it. Building those sets reads ModBlocks constants, which makes ModBlocks initialize first.
 * Calling initialize() is what loads this class, so it must run during mod startup, before the
 * built-in registries are frozen.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.block.ColoredVoxelBlockEntity;
import com.jalsaza.block.StadiumScreenBlockEntity;
import com.jalsaza.block.StadiumSmokeMachineBlockEntity;
import com.jalsaza.block.ThoriumVaultDoorBlockEntity;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModBlockEntities {
    public static final BlockEntityType<StadiumSmokeMachineBlockEntity> STADIUM_SMOKE_MACHINE =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ThoriumSMP.id("stadium_smoke_machine"),
                    new BlockEntityType<>(
                            StadiumSmokeMachineBlockEntity::new,
                            Set.of(ModBlocks.STADIUM_SMOKE_MACHINE)
                    )
            );

    /**
     * One type serves both scoreboard blocks, so either block creates a StadiumScreenBlockEntity
     * under the same registry id.
     */
    public static final BlockEntityType<StadiumScreenBlockEntity> STADIUM_SCREEN =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ThoriumSMP.id("stadium_screen"),
                    new BlockEntityType<>(
                            StadiumScreenBlockEntity::new,
                            Set.of(ModBlocks.STADIUM_WALL_SCOREBOARD, ModBlocks.STADIUM_SCOREBOARD_BLOCK)
                    )
            );

    public static final BlockEntityType<ColoredVoxelBlockEntity> COLORED_VOXEL =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ThoriumSMP.id("colored_voxel"),
                    new BlockEntityType<>(ColoredVoxelBlockEntity::new, Set.of(ModBlocks.COLORED_VOXEL))
            );
    /**
     * The three vault door types share one class but use different factory methods: standard, wide
     * and compact. Each needs its own registry id and block set, because a type's factory is fixed
     * per type.
     */
    public static final BlockEntityType<ThoriumVaultDoorBlockEntity> THORIUM_VAULT_DOOR =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ThoriumSMP.id("thorium_vault_door"),
                    new BlockEntityType<>(
                            ThoriumVaultDoorBlockEntity::standard,
                            Set.of(ModBlocks.THORIUM_VAULT_DOOR)
                    )
            );
    public static final BlockEntityType<ThoriumVaultDoorBlockEntity> THORIUM_VAULT_DOOR_9X5 =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ThoriumSMP.id("thorium_vault_door_9x5"),
                    new BlockEntityType<>(
                            ThoriumVaultDoorBlockEntity::wide,
                            Set.of(ModBlocks.THORIUM_VAULT_DOOR_9X5)
                    )
            );
    public static final BlockEntityType<ThoriumVaultDoorBlockEntity> THORIUM_VAULT_DOOR_4X4 =
            Registry.register(
                    BuiltInRegistries.BLOCK_ENTITY_TYPE,
                    ThoriumSMP.id("thorium_vault_door_4x4"),
                    new BlockEntityType<>(
                            ThoriumVaultDoorBlockEntity::compact,
                            Set.of(ModBlocks.THORIUM_VAULT_DOOR_4X4)
                    )
            );

    private ModBlockEntities() {
    }

    /**
     * The body is empty. Invoking any static method runs the class initializer, which performs all
     * the registrations above, and later calls do nothing more.
     */
    public static void initialize() {
    }
}

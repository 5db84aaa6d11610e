/*
 * Adds two placed features, looked up by registry key under the mod's namespace, to every biome
 * found in the Overworld through Fabric's biome modification API. The crater feature runs in the
 * local modifications step, and the other feature runs among the underground ores.
 */
package com.jalsaza.world;

import com.jalsaza.ThoriumSMP;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class ModWorldGeneration {
    private static final ResourceKey<PlacedFeature> THORIUM_CRATER_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE, ThoriumSMP.id("thorium_crater"));
    private static final ResourceKey<PlacedFeature> LAPIS_NEXUS_ORE_PLACED =
            ResourceKey.create(Registries.PLACED_FEATURE, ThoriumSMP.id("lapis_nexus_ore"));

    private ModWorldGeneration() {
    }

    /**
     * Must be called once during mod start-up; it only registers the additions, and generation
     * applies them later.
     */
    public static void initialize() {
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.LOCAL_MODIFICATIONS, THORIUM_CRATER_PLACED);
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(),
                GenerationStep.Decoration.UNDERGROUND_ORES, LAPIS_NEXUS_ORE_PLACED);
    }
}

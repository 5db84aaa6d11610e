/*
 * Registers the crater world-generation feature, which takes no configuration, from a static field
 * initializer. Calling initialize() loads the class and so performs the registration.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.world.feature.ThoriumCraterFeature;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public final class ModFeatures {
    /**
     * NoneFeatureConfiguration.CODEC lets configured features use this feature with an empty
     * configuration.
     */
    public static final Feature<NoneFeatureConfiguration> THORIUM_CRATER = Registry.register(
            BuiltInRegistries.FEATURE,
            ThoriumSMP.id("thorium_crater"),
            new ThoriumCraterFeature(NoneFeatureConfiguration.CODEC)
    );

    private ModFeatures() {
    }

    public static void initialize() {
        // Static initialization registers features.
    }
}

/*
 * Exposes BaseSpawner's setNextSpawnData through a Mixin invoker, so other code can cast a spawner
 * to this interface and call it.
 */
package com.jalsaza.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SpawnData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BaseSpawner.class)
public interface BaseSpawnerAccessor {
	@Invoker("setNextSpawnData")
	void thoriumsmp$setNextSpawnData(Level level, BlockPos pos, SpawnData spawnData);
}

/*
 * Exposes a setter for MinecraftServer's emptyTicks field, so other code can cast the server to
 * this interface and assign it.
 */
package com.jalsaza.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {
	@Accessor("emptyTicks")
	void thoriumsmp$setEmptyTicks(int emptyTicks);
}

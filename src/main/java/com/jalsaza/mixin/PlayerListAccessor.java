/*
 * Mixin accessor exposing PlayerList internals: its save method, and its stats and advancements
 * maps keyed by player UUID.
 */
package com.jalsaza.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface PlayerListAccessor {
    @Invoker("save")
    void thoriumsmp$savePlayer(ServerPlayer serverPlayer);

    /**
     * Returns the field itself, so changes to the map act on PlayerList's own state.
     */
    @Accessor("stats")
    Map<UUID, ServerStatsCounter> thoriumsmp$getStats();

    @Accessor("advancements")
    Map<UUID, PlayerAdvancements> thoriumsmp$getAdvancements();
}

/*
 * Edits the block list of a server explosion before any blocks are affected. In the THORIUM
 * dimension no blocks break at all. Elsewhere, positions covered by the stronghold, team claims,
 * admin claims or the stadium are removed, with each check given the level, position and explosion
 * source.
 */
package com.jalsaza.mixin;

import com.jalsaza.claim.AdminClaimManager;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.finale.FinaleLocations;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.stronghold.StrongholdManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerExplosion.class)
public abstract class ServerExplosionMixin {
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private Entity source;

    @Inject(method = "interactWithBlocks", at = @At("HEAD"))
    private void thoriumsmp$protectClaimBlocks(List<BlockPos> positions, CallbackInfo callback) {
        if (level.dimension().equals(FinaleLocations.THORIUM)) {
            // Clearing the list in place stops every block change, while the explosion itself
            // still happens.
            positions.clear();
            return;
        }
        TeamClaimManager teamClaims = TeamClaimManager.get(level.getServer());
        AdminClaimManager adminClaims = AdminClaimManager.get(level.getServer());
        StadiumManager stadium = StadiumManager.get(level.getServer());
        // A position is kept only if all four checks allow it, so one protecting manager is enough
        // to save a block.
        positions.removeIf(position -> StrongholdManager.protectsBlock(level, position)
                || teamClaims.blocksMobGriefing(level, position, source)
                || adminClaims.blocksMobGriefing(level, position, source)
                || stadium.blocksExplosion(level, position, source));
    }
}

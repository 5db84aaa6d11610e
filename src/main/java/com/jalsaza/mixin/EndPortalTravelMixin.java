/*
 * Hooks the start of portal-destination lookup for both End gateways and the End portal block. It
 * asks EndFightManager whether travel should be blocked, and if so it returns a null destination
 * in place of vanilla's result.
 */
package com.jalsaza.mixin;

import com.jalsaza.endfight.EndFightManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.EndGatewayBlock;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While the End fight runs, End gateways and the return portal lead nowhere. */
@Mixin({EndGatewayBlock.class, EndPortalBlock.class})
public abstract class EndPortalTravelMixin {
    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$lockEndTravel(ServerLevel level, Entity entity, BlockPos pos, CallbackInfoReturnable<TeleportTransition> cir) {
        EndFightManager manager = EndFightManager.get(level.getServer());
        // The cast through Object is needed because the mixin class itself does not extend either
        // block. Gateways and the portal are checked by different manager methods; only the portal
        // check needs the level.
        boolean blocked = (Object) this instanceof EndGatewayBlock
                ? manager.blocksGateway(entity)
                : manager.blocksReturnPortal(level, entity);
        if (blocked) {
            // A null destination cancels vanilla's lookup, so the entity is not teleported.
            cir.setReturnValue(null);
        }
    }
}

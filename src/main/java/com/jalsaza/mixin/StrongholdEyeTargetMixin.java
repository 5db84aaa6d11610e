/*
 * Intercepts ServerLevel's nearest-structure search. In the Overworld, a search for the
 * eye-of-ender structure tag always returns StrongholdBounds.EYE_TARGET.
 */
package com.jalsaza.mixin;

import com.jalsaza.stronghold.StrongholdBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Natural strongholds are gone, so eyes of ender lead to the lab island's stronghold. */
@Mixin(ServerLevel.class)
public abstract class StrongholdEyeTargetMixin {
    /**
     * The search radius and skip flag are not used, so the answer is the same from any position.
     */
    @Inject(method = "findNearestMapStructure", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$leadEyesToStronghold(TagKey<Structure> structureTag, BlockPos pos, int searchRadius, boolean skipKnownStructures,
            CallbackInfoReturnable<BlockPos> cir) {
        ServerLevel level = (ServerLevel) (Object) this;
        // The tag key is compared by reference. Other structure tags, and other dimensions, fall
        // through to vanilla's search.
        if (structureTag == StructureTags.EYE_OF_ENDER_LOCATED && StrongholdBounds.isOverworld(level)) {
            cir.setReturnValue(StrongholdBounds.EYE_TARGET);
        }
    }
}

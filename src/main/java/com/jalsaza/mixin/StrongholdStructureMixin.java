/*
 * Stops strongholds from generating naturally by giving every placement attempt no generation
 * point.
 */
package com.jalsaza.mixin;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.StrongholdStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StrongholdStructure.class)
public abstract class StrongholdStructureMixin {
    @Inject(method = "findGenerationPoint", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$disableNaturalStrongholds(
            Structure.GenerationContext context,
            CallbackInfoReturnable<Optional<Structure.GenerationStub>> cir
    ) {
        // Cancelling at HEAD with an empty Optional skips vanilla placement, so no candidate
        // position produces a stronghold.
        cir.setReturnValue(Optional.empty());
    }
}

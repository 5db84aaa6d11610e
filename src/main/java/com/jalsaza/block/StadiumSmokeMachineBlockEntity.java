/*
 * Every fourth game tick on the server, emits one campfire smoke particle from a stadium smoke
 * machine. This happens only while the stadium is open and the machine lies inside the stadium
 * claim in this dimension. It fires when both the stadium smoke setting and the block's ACTIVE
 * property are on, or when the block receives a redstone signal regardless of either.
 */
package com.jalsaza.block;

import com.jalsaza.registry.ModBlockEntities;
import com.jalsaza.stadium.StadiumManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class StadiumSmokeMachineBlockEntity extends BlockEntity {
    public StadiumSmokeMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STADIUM_SMOKE_MACHINE, pos, state);
    }

    public static void tick(Level world, BlockPos pos, BlockState state) {
        if (!(world instanceof ServerLevel level) || level.getGameTime() % 4L != 0L) {
            return;
        }

        StadiumManager stadium = StadiumManager.get(level.getServer());
        // The claim is matched by dimension id string plus position, so a machine at the same
        // coordinates in another dimension does not count.
        if (!stadium.isOpen() || !stadium.containsClaim(level.dimension().identifier().toString(), pos)) {
            return;
        }

        boolean intentionallyActive = stadium.smokeEnabled() && state.getValue(StadiumSmokeMachineBlock.ACTIVE);
        boolean redstoneRequested = level.hasNeighborSignal(pos);
        if (!intentionallyActive && !redstoneRequested) {
            return;
        }

        Direction facing = state.getValue(StadiumSmokeMachineBlock.FACING);
        // The particle starts 0.36 blocks toward the facing side of the block center; facing east
        // gives x = pos.x + 0.86 and z = pos.z + 0.5.
        double x = pos.getX() + 0.5D + facing.getStepX() * 0.36D;
        double z = pos.getZ() + 0.5D + facing.getStepZ() * 0.36D;
        // With a count of 0, the three offsets act as a direction scaled by the final speed of
        // 1.0, so the smoke drifts 0.07 forward and 0.12 up.
        level.sendParticles(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                x,
                pos.getY() + 1.87D,
                z,
                0,
                facing.getStepX() * 0.07D,
                0.12D,
                facing.getStepZ() * 0.07D,
                1.0D
        );
    }
}

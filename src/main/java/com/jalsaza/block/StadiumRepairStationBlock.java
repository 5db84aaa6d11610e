package com.jalsaza.block;

import com.jalsaza.stadium.StadiumManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The stadium's repair shop. Placing it links it as the REPAIR control, breaking it unlinks it;
 * using it is handled by the stadium's block-use hook (StadiumManager.repairPlayer).
 */
public final class StadiumRepairStationBlock extends Block {
    public StadiumRepairStationBlock(Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        StadiumButtonBlock.link(level, pos, placer, StadiumManager.ButtonRole.REPAIR);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && level.getServer() != null) {
            StadiumManager.get(level.getServer()).unlinkButton(level, pos, StadiumManager.ButtonRole.REPAIR);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}

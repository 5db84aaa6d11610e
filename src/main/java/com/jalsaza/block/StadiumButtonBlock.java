package com.jalsaza.block;

import com.jalsaza.stadium.StadiumManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * A wooden button bound to one stadium control. Placing it links it to the stadium as that role's
 * button (StadiumManager.setButton, which checks rights and the claim); breaking it unlinks it.
 * Presses are handled by the stadium's block-use hook, the button itself only clicks and powers.
 */
public final class StadiumButtonBlock extends ButtonBlock {
    private final StadiumManager.ButtonRole role;

    public StadiumButtonBlock(StadiumManager.ButtonRole role, Properties properties) {
        super(BlockSetType.OAK, 30, properties);
        this.role = role;
    }

    public StadiumManager.ButtonRole role() {
        return role;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        link(level, pos, placer, role);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && level.getServer() != null) {
            StadiumManager.get(level.getServer()).unlinkButton(level, pos, role);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Shared with the repair station: reports the link result to the placing player. */
    static void link(Level level, BlockPos pos, LivingEntity placer, StadiumManager.ButtonRole role) {
        if (level.isClientSide() || level.getServer() == null || !(placer instanceof ServerPlayer player)) {
            return;
        }
        String message = StadiumManager.get(level.getServer()).setButton(player, role, pos);
        boolean linked = message.contains(" set to ");
        player.sendSystemMessage(Component.literal(message).withStyle(linked ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }
}

/*
 * Opens the armor upgrade menu when a player uses the bench with an empty hand, but only on the
 * server and only while AdminState has the THORIUM_ARMOR_FUEL feature enabled. Otherwise the
 * player gets a "disabled" message. The menu is bound to this bench's level and position through
 * ContainerLevelAccess.
 */
package com.jalsaza.block;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.armor.ArmorUpgradeMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ArmorUpgradeBenchBlock extends Block {
    public ArmorUpgradeBenchBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client returns SUCCESS at once so the hand swings. Whether the menu opens is decided
        // only on the server, which holds the admin state.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // A level with no server also falls through to the disabled message rather than opening
        // the menu.
        if (level.getServer() != null && AdminState.get(level.getServer()).isEnabled(ServerFeature.THORIUM_ARMOR_FUEL)) {
            player.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> new ArmorUpgradeMenu(containerId, inventory, ContainerLevelAccess.create(level, pos)),
                    Component.translatable("screen.thoriumsmp.armor_upgrade.title")
            ));
        } else {
            player.sendSystemMessage(Component.translatable("message.thoriumsmp.armor_upgrade.disabled"));
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}

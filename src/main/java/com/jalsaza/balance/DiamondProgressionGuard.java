/*
 * Blocks access to diamonds and diamond gear while the DIAMOND_ITEMS feature in AdminState is off.
 * initialize hooks block breaking, block attacks, loot drops and the end of each server tick,
 * while canTake and tickDroppedItem are public checks for pickups and dropped item entities. Every
 * path asks isLocked first. The checks that act on a player skip players with instabuild, and the
 * ones that block or clear something send the same red overlay warning.
 */
package com.jalsaza.balance;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class DiamondProgressionGuard {
    /**
     * Covers the ore and block items as well as tools, armor and horse armor; membership is by
     * item alone, ignoring count and components.
     */
    private static final Set<Item> LOCKED_ITEMS = Set.of(
            Items.DIAMOND,
            Blocks.DIAMOND_BLOCK.asItem(),
            Blocks.DIAMOND_ORE.asItem(),
            Blocks.DEEPSLATE_DIAMOND_ORE.asItem(),
            Items.DIAMOND_SWORD,
            Items.DIAMOND_PICKAXE,
            Items.DIAMOND_AXE,
            Items.DIAMOND_SHOVEL,
            Items.DIAMOND_HOE,
            Items.DIAMOND_HELMET,
            Items.DIAMOND_CHESTPLATE,
            Items.DIAMOND_LEGGINGS,
            Items.DIAMOND_BOOTS,
            Items.DIAMOND_HORSE_ARMOR
    );

    private static final Component LOCKED_MESSAGE = Component.translatable("message.thoriumsmp.diamond_items_locked")
            .withStyle(ChatFormatting.RED);

    private DiamondProgressionGuard() {
    }

    public static void initialize() {
        // Returning false from BEFORE cancels the break; the attack callback below also stops the
        // first punch, returning FAIL on a locked block and PASS otherwise so other handlers still
        // run.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> canBreakBlock(level, player, pos, state));
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            BlockState state = level.getBlockState(pos);
            return canBreakBlock(level, player, pos, state) ? InteractionResult.PASS : InteractionResult.FAIL;
        });
        LootTableEvents.MODIFY_DROPS.register((holder, context, drops) -> {
            MinecraftServer server = context.getLevel().getServer();
            if (!isLocked(server)) {
                return;
            }

            // Removes locked items from the output of every loot table, not only diamond sources,
            // and only while the lock holds.
            drops.removeIf(DiamondProgressionGuard::isLockedItem);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!isLocked(server)) {
                return;
            }

            // Sweeps every online player each tick, so locked items gained by any route not hooked
            // here are still cleared within one tick.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                removeLockedItems(player);
            }
        });
    }

    public static boolean canTake(Player player, ItemStack stack) {
        // Non-locked items and instabuild players pass before the server lookup; a null server
        // also allows the take.
        if (!isLockedItem(stack) || player.getAbilities().instabuild) {
            return true;
        }

        MinecraftServer server = player.level().getServer();
        if (server == null || !isLocked(server)) {
            return true;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            warn(serverPlayer);
        }
        return false;
    }

    public static void tickDroppedItem(ItemEntity itemEntity) {
        // Only acts on server levels, and the entity is discarded, so the whole stack is destroyed
        // rather than left on the ground.
        if (!(itemEntity.level() instanceof ServerLevel serverLevel) || !isLocked(serverLevel.getServer())) {
            return;
        }

        if (isLockedItem(itemEntity.getItem())) {
            itemEntity.discard();
        }
    }

    public static boolean isLockedItem(ItemStack stack) {
        return !stack.isEmpty() && LOCKED_ITEMS.contains(stack.getItem());
    }

    /**
     * Returns an empty set when unlocked; otherwise returns the registry ids of all locked items,
     * collected into a LinkedHashSet.
     */
    public static Set<Identifier> hiddenItemIds(MinecraftServer server) {
        if (!isLocked(server)) {
            return Set.of();
        }

        return LOCKED_ITEMS.stream()
                .map(BuiltInRegistries.ITEM::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static boolean canBreakBlock(Level level, Player player, BlockPos pos, BlockState state) {
        if (!isLockedBlock(state) || player.getAbilities().instabuild) {
            return true;
        }

        MinecraftServer server = level.getServer();
        if (server == null || !isLocked(server)) {
            return true;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            warn(serverPlayer);
        }
        // The sound plays server-side with a null player, so nearby players, the breaker included,
        // hear it at volume 0.25 and pitch 1.8.
        if (!level.isClientSide()) {
            level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.25f, 1.8f);
        }
        return false;
    }

    private static boolean isLockedBlock(BlockState state) {
        return state.is(Blocks.DIAMOND_BLOCK)
                || state.is(Blocks.DIAMOND_ORE)
                || state.is(Blocks.DEEPSLATE_DIAMOND_ORE);
    }

    /**
     * The lock holds whenever the DIAMOND_ITEMS feature is not enabled.
     */
    public static boolean isLocked(MinecraftServer server) {
        return !AdminState.get(server).isEnabled(ServerFeature.DIAMOND_ITEMS);
    }

    private static void removeLockedItems(ServerPlayer player) {
        if (player.getAbilities().instabuild) {
            return;
        }

        boolean removed = false;
        // Each matching slot is emptied whole, and one warning goes to the player per tick however
        // many slots were cleared.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!isLockedItem(stack)) {
                continue;
            }

            player.getInventory().setItem(slot, ItemStack.EMPTY);
            removed = true;
        }

        if (removed) {
            warn(player);
        }
    }

    private static void warn(ServerPlayer player) {
        // The true flag shows the message as an overlay above the hotbar instead of in chat.
        player.sendSystemMessage(LOCKED_MESSAGE, true);
    }
}

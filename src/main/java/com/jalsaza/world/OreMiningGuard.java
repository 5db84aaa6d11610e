/*
 * Hooks the before-break event so that breaking either of two mod ore blocks is cancelled, unless
 * the player is in creative mode or holds a main-hand item that can harvest that block. A refused
 * break pushes a server-side player away from the block, shows a red action-bar message and plays
 * a quiet anvil sound on the server. The check only runs once initialize has registered it.
 */
package com.jalsaza.world;

import com.jalsaza.registry.ModBlocks;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stops players in survival from breaking protected ores without a tool that can
 * harvest them, knocking them back and warning them instead.
 */
public final class OreMiningGuard {
	private OreMiningGuard() {
	}

	public static void initialize() {
		// Returning false from this callback cancels the break; the block entity argument is
		// unused.
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> allowBreak(level, player, pos, state));
	}

	private static boolean allowBreak(Level level, Player player, BlockPos pos, BlockState state) {
		if (!isProtectedOre(state) || player.getAbilities().instabuild) {
			return true;
		}

		// Only the main hand counts, so a suitable tool held in the off hand does not allow the
		// break.
		if (player.getMainHandItem().isCorrectToolForDrops(state)) {
			return true;
		}

		if (player instanceof ServerPlayer serverPlayer) {
			knockBackFromOre(serverPlayer, pos);
			serverPlayer.sendSystemMessage(Component.literal("A diamond pickaxe or better is required.")
					.withStyle(ChatFormatting.RED), true);
		}

		if (!level.isClientSide()) {
			// A null player makes the sound play for every nearby listener, the breaker included.
			level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.35F, 1.7F);
		}

		return false;
	}

	private static boolean isProtectedOre(BlockState state) {
		return state.is(ModBlocks.THORIUM_ORE) || state.is(ModBlocks.LAPIS_NEXUS_ORE);
	}

	private static void knockBackFromOre(ServerPlayer player, BlockPos pos) {
		// Horizontal offset from the block centre: a player at x=10.2 beside a block at x=11 gets
		// dx=-1.3 and is pushed toward negative x.
		double dx = player.getX() - (pos.getX() + 0.5D);
		double dz = player.getZ() - (pos.getZ() + 0.5D);
		double length = Math.sqrt((dx * dx) + (dz * dz));
		if (length < 0.001D) {
			// Player stands on the block centre: push opposite to where they are looking
			dx = -player.getLookAngle().x;
			dz = -player.getLookAngle().z;
			length = Math.max(0.001D, Math.sqrt((dx * dx) + (dz * dz)));
		}

		// Normalising the offset gives a fixed 0.75 horizontal push at any distance, plus 0.25
		// upward.
		player.push(dx / length * 0.75D, 0.25D, dz / length * 0.75D);
		// This flag makes the server send the new velocity to the client, so the push takes effect
		// for the player.
		player.hurtMarked = true;
	}
}

/*
 * Builds the /stadium command tree and turns each command into a call on the server's
 * StadiumManager, or on StadiumNpcManager for NPC removal. The text that call returns is sent back
 * as an aqua chat reply. Player-only actions go through withPlayer, which refuses non-player
 * sources. Management branches are gated by canManage, and the npc branch by the admin check
 * alone. Helper builders make the repeated nodes, such as on/off settings and item-give nodes with
 * an optional count.
 */
package com.jalsaza.stadium;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.registry.ModItems;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class StadiumCommands {
	private StadiumCommands() {
	}

	/**
	 * Only adds a listener to Fabric's command registration event; the tree is built when that
	 * event fires.
	 */
	public static void initialize() {
		// A requires predicate hides a branch and all its children from sources that fail it.
		// Branches without one, such as trust, join, leave, repair and cleanup, are open to any
		// source, though the player-only ones still refuse non-players through withPlayer. The
		// bare /stadium runs the same status call as /stadium status.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("stadium")
				.executes(context -> reply(context.getSource(), manager(context.getSource()).status()))
				.then(Commands.literal("status").executes(context -> reply(context.getSource(), manager(context.getSource()).status())))
				.then(Commands.literal("open").requires(StadiumCommands::canManage).executes(context -> reply(context.getSource(), manager(context.getSource()).setStadiumOpen(true))))
				.then(Commands.literal("close").requires(StadiumCommands::canManage).executes(context -> reply(context.getSource(), manager(context.getSource()).setStadiumOpen(false))))
				.then(Commands.literal("gate").requires(StadiumCommands::canManage).then(Commands.literal("give").executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).giveGate(player)))))
				.then(Commands.literal("trust").then(Commands.argument("player", StringArgumentType.word()).executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).trustPlayer(player, StringArgumentType.getString(context, "player"))))))
				.then(Commands.literal("untrust").then(Commands.argument("player", StringArgumentType.word()).executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).untrustPlayer(player, StringArgumentType.getString(context, "player"))))))
				.then(Commands.literal("trusted").executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).showTrustedPlayers(player))))
				.then(Commands.literal("scoreboard").requires(StadiumCommands::canManage)
					.then(Commands.literal("give")
						.then(scoreboard("small", ModItems.STADIUM_WALL_SCOREBOARD))
						.then(scoreboard("large", ModItems.STADIUM_LARGE_SCOREBOARD))
						.then(scoreboard("block", ModItems.STADIUM_SCOREBOARD_BLOCK))))
				.then(Commands.literal("smoke").requires(StadiumCommands::canManage)
					.then(scoreboard("give", ModItems.STADIUM_SMOKE_MACHINE)))
				.then(Commands.literal("npc").requires(PermissionChecks::canUseAdminCommands)
					.then(Commands.literal("give")
						.then(scoreboard("crowd", ModItems.STADIUM_CROWD))
						.then(scoreboard("showcase", ModItems.SHOWCASE_NPC))
						.then(scoreboard("mvp", ModItems.SEASON_MVP_NPC)))
					.then(Commands.literal("remove").executes(context -> withPlayer(context.getSource(), player -> StadiumNpcManager.get(context.getSource().getServer()).removeTarget(player)))))
				.then(Commands.literal("join")
					.then(Commands.literal("red").executes(context -> join(context.getSource(), StadiumManager.Side.RED)))
					.then(Commands.literal("blue").executes(context -> join(context.getSource(), StadiumManager.Side.BLUE))))
				.then(Commands.literal("leave").executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).leave(player))))
				.then(Commands.literal("repair").executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).repairPlayer(player))))
				.then(Commands.literal("cleanup").executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).cleanupCommand(player))))
				.then(Commands.literal("match")
					.then(Commands.literal("start").requires(StadiumCommands::canManage).then(Commands.argument("size", IntegerArgumentType.integer(1, 4))
						.executes(context -> reply(context.getSource(), manager(context.getSource()).startQueuedMatch(IntegerArgumentType.getInteger(context, "size"))))))
					.then(Commands.literal("cancel").requires(StadiumCommands::canManage).executes(context -> reply(context.getSource(), manager(context.getSource()).cancelMatch()))))
				.then(Commands.literal("settings").requires(StadiumCommands::canManage)
					.then(setting("access"))
					.then(setting("border"))
					.then(setting("mobspawning"))
					.then(setting("blockbreaking"))
					.then(setting("keepitems")))
				.then(Commands.literal("setup").requires(StadiumCommands::canManage)
					.then(Commands.literal("claim")
						.then(Commands.literal("pos1").executes(context -> setCorner(context.getSource(), true, 1)))
						.then(Commands.literal("pos2").executes(context -> setCorner(context.getSource(), true, 2))))
					.then(Commands.literal("battle")
						.then(Commands.literal("pos1").executes(context -> setCorner(context.getSource(), false, 1)))
						.then(Commands.literal("pos2").executes(context -> setCorner(context.getSource(), false, 2))))
					.then(Commands.literal("button")
						.then(button("red", StadiumManager.ButtonRole.RED))
						.then(button("blue", StadiumManager.ButtonRole.BLUE))
						.then(button("start", StadiumManager.ButtonRole.START))
						.then(button("cleanup", StadiumManager.ButtonRole.CLEANUP))
						.then(button("repair", StadiumManager.ButtonRole.REPAIR)))
					.then(Commands.literal("exit")
						.then(exit("red", StadiumManager.Side.RED))
						.then(exit("blue", StadiumManager.Side.BLUE))))));
	}

	/**
	 * Builds the "<name> on|off" pair. The literal name itself is the key handed to setSetting, so
	 * renaming a literal changes the key that is sent.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> setting(String name) {
		return Commands.literal(name)
			.then(Commands.literal("on").executes(context -> reply(context.getSource(), manager(context.getSource()).setSetting(name, true))))
			.then(Commands.literal("off").executes(context -> reply(context.getSource(), manager(context.getSource()).setSetting(name, false))));
	}

	/**
	 * Builds a give node for any item; smoke and npc reuse it too. The bare literal gives one
	 * item, and the optional count argument, which Brigadier limits to 1..64, gives that many.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> scoreboard(String name, Item item) {
		return Commands.literal(name)
			.executes(context -> giveScoreboard(context.getSource(), item, 1))
			.then(Commands.argument("count", IntegerArgumentType.integer(1, 64))
				.executes(context -> giveScoreboard(context.getSource(), item, IntegerArgumentType.getInteger(context, "count"))));
	}

	/**
	 * Splits the count into stacks no larger than the item's default max stack size and places
	 * each one into the player's inventory. For example, 40 with a max of 16 runs as 16, 16, then
	 * 8, leaving 0. The reply text is the same whatever the count.
	 */
	private static int giveScoreboard(CommandSourceStack source, Item item, int count) {
		return withPlayer(source, player -> {
			int remaining = count;
			while (remaining > 0) {
				int stackSize = Math.min(remaining, item.getDefaultMaxStackSize());
				player.getInventory().placeItemBackInInventory(new ItemStack(item, stackSize));
				remaining -= stackSize;
			}
			return "Stadium items given.";
		});
	}

	private static LiteralArgumentBuilder<CommandSourceStack> button(String name, StadiumManager.ButtonRole role) {
		return Commands.literal(name).executes(context -> giveButton(context.getSource(), role));
	}

	/**
	 * Like button, this is a single literal with no arguments; the player and the side are all
	 * that setExit receives.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> exit(String name, StadiumManager.Side side) {
		return Commands.literal(name).executes(context -> withPlayer(context.getSource(), player -> manager(context.getSource()).setExit(player, side)));
	}

	/**
	 * The flag picks the claim area or the battle area. The corner comes from the player's current
	 * block position, and the pos1/pos2 nodes pass 1 or 2.
	 */
	private static int setCorner(CommandSourceStack source, boolean stadiumClaim, int corner) {
		return withPlayer(source, player -> stadiumClaim
			? manager(source).setClaimCorner(player, corner, player.blockPosition())
			: manager(source).setBattleCorner(player, corner, player.blockPosition()));
	}

	private static int giveButton(CommandSourceStack source, StadiumManager.ButtonRole role) {
		return withPlayer(source, player -> manager(source).giveSetupControl(player, role));
	}

	private static int join(CommandSourceStack source, StadiumManager.Side side) {
		return withPlayer(source, player -> manager(source).joinQueue(player, side));
	}

	/**
	 * Looks the manager up from the source's server on every call, so no instance is held here.
	 */
	private static StadiumManager manager(CommandSourceStack source) {
		return StadiumManager.get(source.getServer());
	}

	/**
	 * Admins always pass. Otherwise the source must be a player whose UUID is a stadium owner. A
	 * non-player source has no player, so for it only the admin check counts.
	 */
	private static boolean canManage(CommandSourceStack source) {
		ServerPlayer player = source.getPlayer();
		return PermissionChecks.canUseAdminCommands(source) || player != null && StadiumManager.isStadiumOwner(player.getUUID());
	}

	/**
	 * Resolves the executing player, runs the action and replies with the text it returns. If the
	 * player lookup throws, as it does for a non-player source, a failure message is sent and 0 is
	 * returned without running the action.
	 */
	private static int withPlayer(CommandSourceStack source, PlayerAction action) {
		ServerPlayer player;
		try {
			player = source.getPlayerOrException();
		} catch (Exception exception) {
			source.sendFailure(Component.literal("Use this in game."));
			return 0;
		}
		return reply(source, action.run(player));
	}

	/**
	 * Always reports success and returns 1 as the command result. Passing false keeps the message
	 * from being broadcast to other operators, so only this source sees it.
	 */
	private static int reply(CommandSourceStack source, String message) {
		source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.AQUA), false);
		return 1;
	}

	/**
	 * Lets each player-only command return its message instead of sending it; withPlayer does the
	 * sending.
	 */
	@FunctionalInterface
	private interface PlayerAction {
		String run(ServerPlayer player);
	}
}

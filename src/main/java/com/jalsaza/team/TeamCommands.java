/*
 * Registers the team-related chat commands and turns each one into a call on the team, storage,
 * claim or networking managers. Every executor follows the same path: resolve the calling player,
 * check the server feature toggles in AdminState, delegate, then show the returned string to the
 * player. A keyword check on that string decides both its colour (red or green) and the command's
 * result (0 or 1). redirectVanillaTeamRoot is a separate entry point that rewrites a raw "team"
 * command into the "teams" root.
 */
package com.jalsaza.team;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.claim.TeamClaimManager;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TeamCommands {
	private TeamCommands() {
	}

	public static void initialize() {
		// Both "team" and "teams" get the identical tree from teamCommand, so every subcommand
		// works under either root.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			dispatcher.register(teamCommand("team"));
			dispatcher.register(teamCommand("teams"));
			// Top-level /trust and /untrust run the same code as /team claim trust and /team claim
			// untrust.
			dispatcher.register(Commands.literal("trust")
				.then(Commands.argument("player", StringArgumentType.word())
					.executes(context -> trustClaimPlayer(context.getSource(), StringArgumentType.getString(context, "player"), true))));
			dispatcher.register(Commands.literal("untrust")
				.then(Commands.argument("player", StringArgumentType.word())
					.executes(context -> trustClaimPlayer(context.getSource(), StringArgumentType.getString(context, "player"), false))));
			// greedyString takes the rest of the line, so the chat message can contain spaces.
			dispatcher.register(Commands.literal("tc")
				.then(Commands.argument("message", StringArgumentType.greedyString())
					.executes(context -> sendTeamChat(context.getSource(), StringArgumentType.getString(context, "message")))));
		});
	}

	/**
	 * Returns true, and runs the command as the player, only when the trimmed input is exactly
	 * "team" or starts with "team ". For example "/team claim info" is rerun as "teams claim
	 * info". Input such as "teams ..." or "teammate" returns false, so a redirected command is
	 * never redirected again.
	 */
	public static boolean redirectVanillaTeamRoot(ServerPlayer player, String rawCommand) {
		if (rawCommand == null) {
			return false;
		}
		String command = rawCommand.trim();
		// Only one leading slash is removed, and the text is trimmed again so that "/ team" is
		// still recognised.
		if (command.startsWith("/")) {
			command = command.substring(1).trim();
		}
		if (!command.equals("team") && !command.startsWith("team ")) {
			return false;
		}
		// The remainder keeps its leading space, so the arguments follow "teams" unchanged.
		String redirectedCommand = "teams" + command.substring("team".length());
		// The command runs from the player's own command source, so it passes through the same
		// checks as if the player had typed it.
		player.level().getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), redirectedCommand);
		return true;
	}

	/**
	 * Builds the subcommand tree shared by both roots. With no arguments the root opens the team
	 * menu. join, deny and decline also run without a team name, passing an empty string for
	 * TeamManager to resolve. deny and decline are the same command. "claim" and "claim fuel" both
	 * open the claim menu. "claim remove" only prints a warning; the claim is removed only by
	 * "claim remove confirm".
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> teamCommand(String root) {
		return Commands.literal(root)
			.executes(context -> openMenu(context.getSource()))
			.then(Commands.literal("inspect")
				.then(Commands.argument("team", StringArgumentType.greedyString())
					.executes(context -> inspectTeam(context.getSource(), StringArgumentType.getString(context, "team")))))
			.then(allianceCommand("alliance"))
			.then(allianceCommand("ally"))
			.then(Commands.literal("storage")
				.executes(context -> openStorage(context.getSource())))
			.then(Commands.literal("coords")
				.executes(context -> shareCoordinates(context.getSource())))
			.then(Commands.literal("rename")
				.then(Commands.argument("name", StringArgumentType.greedyString())
					.executes(context -> renameTeam(context.getSource(), StringArgumentType.getString(context, "name")))))
			.then(Commands.literal("transfer")
				.then(Commands.argument("player", StringArgumentType.word())
					.executes(context -> transferOwnership(context.getSource(), StringArgumentType.getString(context, "player")))))
			.then(Commands.literal("join")
				.executes(context -> joinInvite(context.getSource(), ""))
				.then(Commands.argument("team", StringArgumentType.greedyString())
					.executes(context -> joinInvite(context.getSource(), StringArgumentType.getString(context, "team")))))
			.then(Commands.literal("deny")
				.executes(context -> declineInvite(context.getSource(), ""))
				.then(Commands.argument("team", StringArgumentType.greedyString())
					.executes(context -> declineInvite(context.getSource(), StringArgumentType.getString(context, "team")))))
			.then(Commands.literal("decline")
				.executes(context -> declineInvite(context.getSource(), ""))
				.then(Commands.argument("team", StringArgumentType.greedyString())
					.executes(context -> declineInvite(context.getSource(), StringArgumentType.getString(context, "team")))))
			.then(Commands.literal("chat")
				.then(Commands.argument("message", StringArgumentType.greedyString())
					.executes(context -> sendTeamChat(context.getSource(), StringArgumentType.getString(context, "message")))))
			.then(Commands.literal("claim")
				.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::openClaimMenu))
				.then(Commands.literal("create")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::giveClaimBeacon)))
				.then(Commands.literal("info")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::showInfo)))
				.then(Commands.literal("fuel")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::openClaimMenu)))
				.then(Commands.literal("upgrade")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::upgradeFromHand)))
				.then(Commands.literal("pvp")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::togglePvP)))
				.then(Commands.literal("griefing")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::toggleGriefing)))
				.then(Commands.literal("mobgriefing")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::toggleMobGriefing)))
				.then(Commands.literal("membermanage")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::toggleMemberManagement)))
				.then(Commands.literal("trust")
					.then(Commands.argument("player", StringArgumentType.word())
						.executes(context -> trustClaimPlayer(context.getSource(), StringArgumentType.getString(context, "player"), true))))
				.then(Commands.literal("untrust")
					.then(Commands.argument("player", StringArgumentType.word())
						.executes(context -> trustClaimPlayer(context.getSource(), StringArgumentType.getString(context, "player"), false))))
				.then(Commands.literal("trusted")
					.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::showTrustedPlayers)))
				.then(Commands.literal("remove")
					.executes(context -> requestClaimRemovalConfirmation(context.getSource()))
					.then(Commands.literal("confirm")
						.executes(context -> runClaimAction(context.getSource(), TeamClaimManager::removeClaim)))));
	}

	/**
	 * "alliance" and "ally" get the same subtree. With no argument it shows the alliance summary;
	 * "decline" and "deny" call the same manager method.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> allianceCommand(String name) {
		return Commands.literal(name)
			.executes(context -> showAllianceSummary(context.getSource()))
			.then(allianceAction("invite", TeamManager::requestAlliance))
			.then(allianceAction("accept", TeamManager::acceptAlliance))
			.then(allianceAction("decline", TeamManager::declineAlliance))
			.then(allianceAction("deny", TeamManager::declineAlliance))
			.then(allianceAction("cancel", TeamManager::cancelAllianceRequest))
			.then(allianceAction("remove", TeamManager::removeAlliance));
	}

	/**
	 * Every alliance action requires a team name argument, which takes the rest of the line so
	 * names with spaces work.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> allianceAction(String name, AllianceAction action) {
		return Commands.literal(name)
			.then(Commands.argument("team", StringArgumentType.greedyString())
				.executes(context -> runAllianceAction(context.getSource(), StringArgumentType.getString(context, "team"), action)));
	}

	/**
	 * The player check runs first, so a non-player source gets only the "players only" failure and
	 * never reaches the feature check.
	 */
	private static int openMenu(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		TeamNetworking.openPanel(player, "");
		return 1;
	}

	/**
	 * Storage needs both TEAMS and TEAM_STORAGE enabled. Because || stops early, only the first
	 * disabled feature's message is sent.
	 */
	private static int openStorage(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")
			|| !enabled(source, ServerFeature.TEAM_STORAGE, "Team Storage is currently disabled.")) {
			return 0;
		}
		// An empty string from open means the storage opened and nothing is printed. Any other
		// text is shown and the command returns 0, whatever its wording.
		String feedback = TeamStorageManager.get(source.getServer()).open(player);
		if (!feedback.isEmpty()) {
			sendFeedback(player, feedback);
			return 0;
		}
		return 1;
	}

	private static int inspectTeam(CommandSourceStack source, String teamNameOrId) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		// As with storage, empty feedback means the profile opened; any text counts as failure.
		String feedback = TeamManager.get(source.getServer()).openTeamProfile(player, teamNameOrId, 0);
		if (!feedback.isEmpty()) {
			sendFeedback(player, feedback);
			return 0;
		}
		return 1;
	}

	private static int showAllianceSummary(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		String feedback = TeamManager.get(source.getServer()).allianceSummary(player);
		sendFeedback(player, feedback);
		// The summary is always shown. The result is 0 only when the keyword check flags the text
		// as an error.
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	private static int runAllianceAction(CommandSourceStack source, String teamNameOrId, AllianceAction action) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		String feedback = action.run(TeamManager.get(source.getServer()), player, teamNameOrId);
		sendFeedback(player, feedback);
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	/**
	 * Unlike most handlers, player() runs before the feature check but its null result is tested
	 * only afterwards. A non-player source can therefore get both the "players only" failure and
	 * the disabled message. The result is 1 only when sendCoordinates reports true; this handler
	 * sends no feedback of its own.
	 */
	private static int shareCoordinates(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		return player != null && TeamManager.get(source.getServer()).sendCoordinates(player) ? 1 : 0;
	}

	/**
	 * Same ordering as shareCoordinates. The chat text is passed on unchanged, and the result
	 * follows sendTeamChat's boolean.
	 */
	private static int sendTeamChat(CommandSourceStack source, String message) {
		ServerPlayer player = player(source);
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		return player != null && TeamManager.get(source.getServer()).sendTeamChat(player, message) ? 1 : 0;
	}

	private static int joinInvite(CommandSourceStack source, String teamNameOrId) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		String feedback = TeamManager.get(source.getServer()).joinTeamByNameOrId(player, teamNameOrId);
		sendFeedback(player, feedback);
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	private static int declineInvite(CommandSourceStack source, String teamNameOrId) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		String feedback = TeamManager.get(source.getServer()).declineInviteByNameOrId(player, teamNameOrId);
		sendFeedback(player, feedback);
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	private static int renameTeam(CommandSourceStack source, String name) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		String feedback = TeamManager.get(source.getServer()).renameTeam(player, name);
		sendFeedback(player, feedback);
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	private static int transferOwnership(CommandSourceStack source, String playerName) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")) {
			return 0;
		}
		String feedback = TeamManager.get(source.getServer()).transferOwnership(player, playerName);
		sendFeedback(player, feedback);
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	/**
	 * Claim actions need both TEAMS and TEAM_CLAIMS enabled. An empty result prints nothing and,
	 * since it contains no error keyword, returns 1.
	 */
	private static int runClaimAction(CommandSourceStack source, ClaimAction action) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")
			|| !enabled(source, ServerFeature.TEAM_CLAIMS, "Team claims are currently disabled.")) {
			return 0;
		}
		String feedback = action.run(TeamClaimManager.get(source.getServer()), player);
		if (!feedback.isEmpty()) {
			sendFeedback(player, feedback);
		}
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	/**
	 * The trust flag picks trustPlayer or untrustPlayer on the same manager. Unlike
	 * runClaimAction, the feedback is sent even when it is empty.
	 */
	private static int trustClaimPlayer(CommandSourceStack source, String playerName, boolean trust) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAMS, "The team system is currently disabled.")
			|| !enabled(source, ServerFeature.TEAM_CLAIMS, "Team claims are currently disabled.")) {
			return 0;
		}
		String feedback = trust
			? TeamClaimManager.get(source.getServer()).trustPlayer(player, playerName)
			: TeamClaimManager.get(source.getServer()).untrustPlayer(player, playerName);
		sendFeedback(player, feedback);
		return feedbackLooksLikeError(feedback) ? 0 : 1;
	}

	/**
	 * Changes nothing and only prints the warning with the confirm command; this step checks the
	 * TEAM_CLAIMS toggle only.
	 */
	private static int requestClaimRemovalConfirmation(CommandSourceStack source) {
		ServerPlayer player = player(source);
		if (player == null) {
			return 0;
		}
		if (!enabled(source, ServerFeature.TEAM_CLAIMS, "Team claims are currently disabled.")) {
			return 0;
		}
		player.sendSystemMessage(Component.literal("Deletes claim and beacon permanently.\nRun /team claim remove confirm to continue.")
			.withStyle(ChatFormatting.YELLOW));
		return 1;
	}

	/**
	 * Any exception from getPlayerOrException is caught and reported to the source, and null is
	 * returned. Every caller must check for null before using the player.
	 */
	private static ServerPlayer player(CommandSourceStack source) {
		try {
			return source.getPlayerOrException();
		} catch (Exception exception) {
			source.sendFailure(Component.literal("This command can only be used by a player."));
			return null;
		}
	}

	/**
	 * Uses the same keyword check as the result codes, so red text always goes with a 0 result
	 * wherever both come from the same string.
	 */
	private static void sendFeedback(ServerPlayer player, String feedback) {
		player.sendSystemMessage(Component.literal(feedback)
			.withStyle(feedbackLooksLikeError(feedback) ? ChatFormatting.RED : ChatFormatting.GREEN));
	}

	/**
	 * When the feature is off, the message goes to the source as a failure and the caller returns
	 * 0.
	 */
	private static boolean enabled(CommandSourceStack source, ServerFeature feature, String message) {
		if (AdminState.get(source.getServer()).isEnabled(feature)) {
			return true;
		}
		source.sendFailure(Component.literal(message));
		return false;
	}

	/**
	 * Decides by lowercase substring match, not by any status code from the managers. For example
	 * "You are not in a team." contains "not " and counts as an error, while "Team created."
	 * matches nothing and counts as success. The trailing spaces in "only ", "not ", "need " and
	 * "must " mean a match needs a space after the word, so "nothing" does not match "not ". Any
	 * new feedback text in the managers must use or avoid these keywords to be classified as
	 * intended.
	 */
	private static boolean feedbackLooksLikeError(String feedback) {
		String lower = feedback.toLowerCase();
		return lower.contains("cannot")
			|| lower.contains("already")
			|| lower.contains("only ")
			|| lower.contains("not ")
			|| lower.contains("need ")
			|| lower.contains("taken")
			|| lower.contains("must ")
			|| lower.contains("could not")
			|| lower.contains("invalid")
			|| lower.contains("no claim");
	}

	/**
	 * Takes the server's claim manager and the player and returns feedback text, so each claim
	 * subcommand can pass a TeamClaimManager method reference to runClaimAction.
	 */
	@FunctionalInterface
	private interface ClaimAction {
		String run(TeamClaimManager manager, ServerPlayer player);
	}

	/**
	 * Takes the team manager, the player and the raw team name or id, so each alliance subcommand
	 * can pass a TeamManager method reference to runAllianceAction.
	 */
	@FunctionalInterface
	private interface AllianceAction {
		String run(TeamManager manager, ServerPlayer player, String teamNameOrId);
	}
}

/*
 * Registers the mod's custom payload types and dispatches admin-panel actions that clients send to
 * the server. A client sends one AdminActionC2SPayload carrying an action string and an argument
 * string. The receiver moves it onto the server thread, where handleAction checks admin
 * permission, applies the change through AdminState, WhitelistService or ThoriumEconomyManager,
 * and replies with a fresh panel, whitelist, feature or rewards payload. Feature changes are also
 * pushed into the running world at once through the live-apply helpers. Replies go only to clients
 * that registered the matching payload type.
 */
package com.jalsaza.network;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.admin.WhitelistService;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.network.payload.AdminActionC2SPayload;
import com.jalsaza.network.payload.AdminPanelS2CPayload;
import com.jalsaza.network.payload.CombatStatusS2CPayload;
import com.jalsaza.network.payload.FeatureControlS2CPayload;
import com.jalsaza.network.payload.FinaleMusicS2CPayload;
import com.jalsaza.network.payload.KingShakeS2CPayload;
import com.jalsaza.network.payload.PlayerRewardsS2CPayload;
import com.jalsaza.network.payload.WhitelistS2CPayload;
import com.jalsaza.structure.EndIslandReplacement;
import com.jalsaza.structure.LabIslandInstaller;
import com.jalsaza.team.TeamManager;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ModNetworking {
	/**
	 * Action identifiers carried in AdminActionC2SPayload; handleAction matches these exact
	 * strings, so a renamed value stops working for clients that still send the old one.
	 */
	public static final String OPEN_PANEL = "open_panel";
	public static final String TOGGLE_NETHER = "toggle_nether";
	public static final String TOGGLE_END = "toggle_end";
	public static final String CYCLE_BORDER = "cycle_border";
	public static final String ADJUST_TEAM_LIMIT = "adjust_team_limit";
	public static final String OPEN_WHITELIST = "open_whitelist";
	public static final String OPEN_FEATURES = "open_features";
	public static final String TOGGLE_FEATURE = "toggle_feature";
	public static final String SET_FEATURE_CATEGORY = "set_feature_category";
	public static final String ENABLE_ALL_FEATURES = "enable_all_features";
	public static final String REMOVE_INACTIVE = "remove_inactive";
	public static final String ADD_WHITELIST = "add_whitelist";
	public static final String REMOVE_WHITELIST = "remove_whitelist";
	public static final String BAN_PLAYER = "ban_player";
	public static final String OPEN_PLAYER_REWARDS = "open_player_rewards";
	public static final String REWARD_EVERYONE = "reward_everyone";
	public static final String REWARD_PLAYER = "reward_player";
	public static final String REWARD_TEAM = "reward_team";

	private ModNetworking() {
	}

	/**
	 * Must run before any of these payloads is sent or received. Each type is bound to its codec
	 * for one direction only, and only the admin action travels from client to server.
	 */
	public static void initialize() {
		PayloadTypeRegistry.clientboundPlay().register(FinaleMusicS2CPayload.TYPE, FinaleMusicS2CPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(KingShakeS2CPayload.TYPE, KingShakeS2CPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(AdminActionC2SPayload.TYPE, AdminActionC2SPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(AdminPanelS2CPayload.TYPE, AdminPanelS2CPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(WhitelistS2CPayload.TYPE, WhitelistS2CPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(CombatStatusS2CPayload.TYPE, CombatStatusS2CPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(FeatureControlS2CPayload.TYPE, FeatureControlS2CPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(PlayerRewardsS2CPayload.TYPE, PlayerRewardsS2CPayload.CODEC);

		// Admin actions are handled on the server thread.
		ServerPlayNetworking.registerGlobalReceiver(AdminActionC2SPayload.TYPE, (payload, context) ->
				context.server().execute(() ->
						handleAction(context.player(), payload.action(), payload.argument())
				)
		);
	}

	/**
	 * Checked on every incoming action, not just when the panel opens, because any client with the
	 * mod can send an action payload directly.
	 */
	public static boolean isAdmin(ServerPlayer player) {
		return PermissionChecks.canUseAdminCommands(player);
	}

	public static void openAdminPanel(ServerPlayer player) {
		if (!isAdmin(player)) {
			player.sendSystemMessage(Component.translatable("message.thoriumsmp.admin.no_permission"));
			return;
		}
		// canSend is true only when the client registered this payload type, which a client
		// without the mod never does.
		if (!ServerPlayNetworking.canSend(player, AdminPanelS2CPayload.TYPE)) {
			player.sendSystemMessage(Component.translatable("message.thoriumsmp.admin.client_required"));
			return;
		}
		AdminState state = AdminState.get(player.level().getServer());
		// Always sends a fresh snapshot of AdminState, which is why the handlers below call this
		// after each change to refresh the open panel.
		ServerPlayNetworking.send(player, state.toPayload());
	}

	private static void handleAction(ServerPlayer player, String action, String argument) {
		MinecraftServer server = player.level().getServer();
		if (!isAdmin(player)) {
			ThoriumSMP.LOGGER.warn("Rejected unauthorized admin action '{}' from {}.", action, player.getName().getString());
			return;
		}

		AdminState state = AdminState.get(server);
		switch (action) {
			case OPEN_PANEL -> openAdminPanel(player);
			case TOGGLE_NETHER -> {
				state.toggleNetherAccess();
				openAdminPanel(player);
			}
			case TOGGLE_END -> {
				state.toggleEndAccess();
				openAdminPanel(player);
			}
			case CYCLE_BORDER -> {
				state.cycleWorldBorder();
				openAdminPanel(player);
			}
			case ADJUST_TEAM_LIMIT -> {
				// A non-integer argument is logged and dropped without refreshing the panel.
				// Otherwise the value returned by adjustTeamMemberLimit, not the delta, is logged
				// as the new limit, and Discord teams are resynced first.
				int delta;
				try {
					delta = Integer.parseInt(argument);
				} catch (NumberFormatException exception) {
					ThoriumSMP.LOGGER.warn("Ignored invalid team limit adjustment '{}' from {}.", argument, player.getName().getString());
					break;
				}
				int limit = state.adjustTeamMemberLimit(delta);
				TeamManager.get(server).syncDiscordTeams();
				ThoriumSMP.LOGGER.info("{} changed the team member limit to {}.", player.getName().getString(), limit);
				openAdminPanel(player);
			}
			// -1 is passed wherever no removal ran; only REMOVE_INACTIVE passes a real count. An
			// empty string is passed as feedback when there is nothing to report.
			case OPEN_WHITELIST -> sendWhitelist(player, -1, "");
			case OPEN_FEATURES -> sendFeatureControls(player);
			case OPEN_PLAYER_REWARDS -> sendPlayerRewards(player, "");
			case TOGGLE_FEATURE -> {
				ServerFeature feature = ServerFeature.byId(argument);
				if (feature == null) {
					ThoriumSMP.LOGGER.warn("Ignored unknown feature toggle '{}' from {}.", argument, player.getName().getString());
					break;
				}
				// toggle returns the new state, which is pushed into the running world before the
				// feature screen is resent.
				boolean enabled = state.toggle(feature);
				applyLiveFeatureState(server, feature, enabled);
				ThoriumSMP.LOGGER.info("{} {} server feature {}.", player.getName().getString(), enabled ? "enabled" : "disabled", feature.id());
				sendFeatureControls(player);
			}
			case SET_FEATURE_CATEGORY -> {
				// Expects "<category>:<true|false>"; the split limit of 2 keeps any later colons
				// in the value part. Input without a colon, or with an unknown category, is
				// ignored with no log and no reply. Any value other than true (ignoring case)
				// disables the category.
				String[] parts = argument.split(":", 2);
				ServerFeature.Category category = ServerFeature.Category.byId(parts[0]);
				if (category != null && parts.length == 2) {
					boolean enabled = Boolean.parseBoolean(parts[1]);
					state.setCategory(category, enabled);
					applyLiveCategoryState(server, category);
					ThoriumSMP.LOGGER.info("{} {} all {} server features.", player.getName().getString(), enabled ? "enabled" : "disabled", category.id());
					sendFeatureControls(player);
				}
			}
			case ENABLE_ALL_FEATURES -> {
				state.enableAll();
				// A null category makes applyLiveCategoryState refresh every live-applied feature.
				applyLiveCategoryState(server, null);
				ThoriumSMP.LOGGER.info("{} enabled all Thorium server features.", player.getName().getString());
				sendFeatureControls(player);
			}
			case REMOVE_INACTIVE -> {
				int removed = WhitelistService.removeInactive(server);
				sendWhitelist(player, removed, "Removed " + removed + " inactive whitelist entries.");
			}
			// The lookup result arrives through a callback, so the reply is built there; the
			// switch covers every result constant with no default. The online check compares
			// object identity, so a player who reconnected in between is a different ServerPlayer
			// and gets no reply.
			case ADD_WHITELIST -> WhitelistService.addPlayer(server, argument, result -> {
				String feedback = switch (result) {
					case ADDED -> "Added " + argument + " to the whitelist.";
					case ALREADY_WHITELISTED -> argument + " is already whitelisted.";
					case INVALID_NAME -> "Invalid player name.";
					case NOT_FOUND -> "Could not find player " + argument + ".";
				};
				// Only reply if the requesting player is still online.
				if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
					sendWhitelist(player, -1, feedback);
				}
			});
			case REMOVE_WHITELIST -> {
				boolean removed = WhitelistService.removePlayer(server, argument);
				sendWhitelist(player, -1, removed ? "Removed " + argument + " from the whitelist." : "Could not find " + argument + " on the whitelist.");
			}
			case BAN_PLAYER -> {
				// Self-ban is refused by a case-insensitive name match. A false result from
				// banPlayer covers both an existing ban and an unknown name.
				if (argument.equalsIgnoreCase(player.getName().getString())) {
					sendWhitelist(player, -1, "You cannot ban yourself here.");
					break;
				}
				boolean banned = WhitelistService.banPlayer(server, argument, player.getName().getString());
				sendWhitelist(player, -1, banned
						? "Banned " + argument + "."
						: "Could not ban " + argument + " (already banned or not found).");
			}
			// A malformed or negative amount reaches rewardEveryone as 0.0 instead of being
			// rejected, unlike the player and team rewards below.
			case REWARD_EVERYONE -> ThoriumEconomyManager.get(server).rewardEveryone(player, parseRewardAmount(argument));
			case REWARD_PLAYER -> {
				RewardTarget target = parseRewardTarget(argument);
				if (target == null) sendPlayerRewards(player, "Invalid player reward request.");
				else ThoriumEconomyManager.get(server).rewardPlayer(player, target.id(), target.amount());
			}
			case REWARD_TEAM -> {
				RewardTarget target = parseRewardTarget(argument);
				if (target == null) sendPlayerRewards(player, "Invalid team reward request.");
				else ThoriumEconomyManager.get(server).rewardTeam(player, target.id(), target.amount());
			}
			// Unknown actions are only logged and get no reply.
			default -> ThoriumSMP.LOGGER.warn("Ignored unknown admin action '{}' from {}.", action, player.getName().getString());
		}
	}

	/**
	 * Does nothing for clients that cannot receive the whitelist payload; removedCount and
	 * feedback go straight into the payload built by WhitelistService.
	 */
	private static void sendWhitelist(ServerPlayer player, int removedCount, String feedback) {
		if (ServerPlayNetworking.canSend(player, WhitelistS2CPayload.TYPE)) {
			ServerPlayNetworking.send(player, WhitelistService.createPayload(player.level().getServer(), removedCount, feedback));
		}
	}

	private static void sendFeatureControls(ServerPlayer player) {
		if (ServerPlayNetworking.canSend(player, FeatureControlS2CPayload.TYPE)) {
			ServerPlayNetworking.send(player, AdminState.get(player.level().getServer()).toFeaturePayload());
		}
	}

	/**
	 * Unlike the whitelist and feature senders, this tells a client without the mod how to get the
	 * screen. It is public, so other code can open the rewards screen with its own feedback text.
	 */
	public static void sendPlayerRewards(ServerPlayer player, String feedback) {
		if (!ServerPlayNetworking.canSend(player, PlayerRewardsS2CPayload.TYPE)) {
			player.sendSystemMessage(Component.literal("Install the Thorium Nexus client mod."));
			return;
		}
		ServerPlayNetworking.send(player, ThoriumEconomyManager.get(player.level().getServer())
				.createRewardsPayload(feedback));
	}

	/**
	 * Never throws: unparsable input gives 0.0 and negatives are clamped to 0.0; e.g. " 12.5 "
	 * gives 12.5, "-5" gives 0.0 and "abc" gives 0.0.
	 */
	private static double parseRewardAmount(String argument) {
		try {
			return Math.max(0.0D, Double.parseDouble(argument.trim()));
		} catch (NumberFormatException exception) {
			return 0.0D;
		}
	}

	// Expects "<uuid>:<amount>".
	private static RewardTarget parseRewardTarget(String argument) {
		// Splits at the first colon only, which suffices because a UUID string holds hyphens but
		// no colons; e.g. "<uuid>:-3" yields an amount of 0.0.
		String[] parts = argument.split(":", 2);
		if (parts.length != 2) return null;
		try {
			// NumberFormatException is a subclass of IllegalArgumentException, so the single catch
			// turns both a bad UUID and a bad amount into null.
			return new RewardTarget(UUID.fromString(parts[0]),
					Math.max(0.0D, Double.parseDouble(parts[1])));
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	/**
	 * Only features with world-side effects need work here. The five team and claim features
	 * resync claim borders now, and the End island and lab island features receive the new enabled
	 * value; other toggles need no live step here.
	 */
	private static void applyLiveFeatureState(MinecraftServer server, ServerFeature feature, boolean enabled) {
		if (feature == ServerFeature.TEAMS
				|| feature == ServerFeature.TEAM_CLAIMS
				|| feature == ServerFeature.ADMIN_CLAIMS
				|| feature == ServerFeature.CLAIM_BORDERS
				|| feature == ServerFeature.CLAIM_FUEL) {
			TeamClaimManager.get(server).syncBordersNow();
		}
		if (feature == ServerFeature.CUSTOM_END_ISLAND) {
			EndIslandReplacement.applyFeatureState(server, enabled);
		}
		if (feature == ServerFeature.LAB_ISLAND) {
			LabIslandInstaller.applyFeatureState(server, enabled);
		}
	}

	/**
	 * Used after bulk changes, so it reads each world feature's current state back from AdminState
	 * instead of taking one flag. A null category covers both the team and world groups.
	 */
	private static void applyLiveCategoryState(MinecraftServer server, ServerFeature.Category category) {
		if (category == null || category == ServerFeature.Category.TEAMS) {
			TeamClaimManager.get(server).syncBordersNow();
		}
		if (category == null || category == ServerFeature.Category.WORLD) {
			EndIslandReplacement.applyFeatureState(server, AdminState.get(server).isEnabled(ServerFeature.CUSTOM_END_ISLAND));
			LabIslandInstaller.applyFeatureState(server, AdminState.get(server).isEnabled(ServerFeature.LAB_ISLAND));
		}
	}

	/**
	 * Result of parseRewardTarget; the amount is already clamped to at least 0.0.
	 */
	private record RewardTarget(UUID id, double amount) {
	}
}

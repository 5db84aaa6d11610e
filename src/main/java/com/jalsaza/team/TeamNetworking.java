/*
 * Routes team and claim actions sent by clients to the team, claim and storage managers, and
 * answers with a refreshed team panel. initialize registers the serverbound action payload and two
 * clientbound payloads, a receiver that queues each action into handle on the server, and a join
 * hook for claim borders. handle checks the feature toggles, dispatches on the action string and
 * turns a returned feedback string into an openPanel call. Cases that already answered the player,
 * or have nothing to show, yield null so no second panel is sent. openPanel is also the public way
 * to show the panel with a message.
 */
package com.jalsaza.team;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.claim.ClaimMenu;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.network.payload.ClaimBordersS2CPayload;
import com.jalsaza.network.payload.TeamActionC2SPayload;
import com.jalsaza.network.payload.TeamPanelS2CPayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class TeamNetworking {
	/**
	 * These strings are matched in handle's switch against the payload's action. Any value
	 * starting with "claim_" is also gated by TEAM_CLAIMS through isClaimAction, so a new claim
	 * action must keep that prefix to be switched off with the feature.
	 */
	public static final String OPEN = "open";
	public static final String CREATE = "create";
	public static final String INVITE = "invite";
	public static final String JOIN = "join";
	public static final String DECLINE = "decline";
	public static final String KICK = "kick";
	public static final String PROMOTE = "promote";
	public static final String DEMOTE = "demote";
	public static final String TRANSFER_OWNERSHIP = "transfer_ownership";
	public static final String LEAVE = "leave";
	public static final String DISBAND = "disband";
	public static final String SET_BASE = "set_base";
	public static final String RENAME = "rename";
	public static final String CHANGE_COLOR = "change_color";
	public static final String TOGGLE_FRIENDLY_FIRE = "toggle_friendly_fire";
	public static final String COORDS = "coords";
	public static final String CHAT = "chat";
	public static final String TEAM_STORAGE = "team_storage";
	public static final String VIEW_TEAM = "view_team";
	public static final String ALLIANCE_INVITE = "alliance_invite";
	public static final String ALLIANCE_ACCEPT = "alliance_accept";
	public static final String ALLIANCE_DECLINE = "alliance_decline";
	public static final String ALLIANCE_CANCEL = "alliance_cancel";
	public static final String ALLIANCE_REMOVE = "alliance_remove";
	public static final String CLAIM_OPEN = "claim_open";
	public static final String CLAIM_INFO = "claim_info";
	public static final String CLAIM_GET_BEACON = "claim_get_beacon";
	public static final String CLAIM_PVP = "claim_pvp";
	public static final String CLAIM_GRIEFING = "claim_griefing";
	public static final String CLAIM_MOB_GRIEFING = "claim_mob_griefing";
	public static final String CLAIM_MEMBER_MANAGE = "claim_member_manage";
	public static final String CLAIM_BORDERS = "claim_borders";
	public static final String CLAIM_REMOVE = "claim_remove";
	public static final String CLAIM_ADD_FUEL = "claim_add_fuel";
	public static final String CLAIM_UPGRADE = "claim_upgrade";

	private TeamNetworking() {
	}

	public static void initialize() {
		PayloadTypeRegistry.serverboundPlay().register(TeamActionC2SPayload.TYPE, TeamActionC2SPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(TeamPanelS2CPayload.TYPE, TeamPanelS2CPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(ClaimBordersS2CPayload.TYPE, ClaimBordersS2CPayload.CODEC);
		// The sending player comes from the receive context, and handle runs as a task queued on
		// the server's executor rather than inside the receiver callback.
		ServerPlayNetworking.registerGlobalReceiver(TeamActionC2SPayload.TYPE, (payload, context) ->
				context.server().execute(() -> handle(context.player(), payload)));
		// Each connecting player triggers a queued call to TeamClaimManager's immediate border
		// sync.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				server.execute(() -> TeamClaimManager.get(server).syncBordersNow()));
	}

	/**
	 * When TEAMS is off, the player gets a chat line instead of a panel. If the client cannot
	 * receive TeamPanelS2CPayload, nothing is sent and the feedback is dropped silently. The
	 * payload itself, including the feedback text, is built by TeamManager.createPayload.
	 */
	public static void openPanel(ServerPlayer player, String feedback) {
		MinecraftServer server = player.level().getServer();
		if (!AdminState.get(server).isEnabled(ServerFeature.TEAMS)) {
			player.sendSystemMessage(Component.literal("Teams are disabled."));
			return;
		}
		if (!ServerPlayNetworking.canSend(player, TeamPanelS2CPayload.TYPE)) {
			return;
		}
		ServerPlayNetworking.send(player, TeamManager.get(server).createPayload(player, feedback));
	}

	private static void handle(ServerPlayer player, TeamActionC2SPayload payload) {
		MinecraftServer server = player.level().getServer();
		AdminState state = AdminState.get(server);
		// Actions can still arrive after an admin turns teams off, so the toggle is rechecked for
		// every payload.
		if (!state.isEnabled(ServerFeature.TEAMS)) {
			player.sendSystemMessage(Component.literal("Teams are disabled."));
			return;
		}
		// For example, "claim_pvp" with claims disabled never reaches the switch; the player only
		// sees the panel with the refusal text.
		if (isClaimAction(payload.action()) && !state.isEnabled(ServerFeature.TEAM_CLAIMS)) {
			openPanel(player, "Team claims are disabled.");
			return;
		}
		TeamManager manager = TeamManager.get(server);
		TeamClaimManager claims = TeamClaimManager.get(server);
		// A non-null result is shown by reopening the panel at the end. OPEN yields "", so the
		// panel is simply sent with an empty message.
		String feedback = switch (payload.action()) {
			case OPEN -> "";
			case CREATE -> manager.createTeam(player, payload.argument(), payload.secondary());
			case INVITE -> manager.invitePlayer(player, payload.argument());
			case JOIN -> manager.joinTeam(player, payload.argument());
			case DECLINE -> manager.declineInvite(player, payload.argument());
			case KICK -> manager.kickMember(player, payload.argument());
			case PROMOTE -> manager.changeMemberRole(player, payload.argument(), true);
			case DEMOTE -> manager.changeMemberRole(player, payload.argument(), false);
			case TRANSFER_OWNERSHIP -> manager.transferOwnership(player, payload.argument());
			case LEAVE -> manager.leaveTeam(player);
			case DISBAND -> manager.disbandTeam(player);
			case SET_BASE -> manager.setBase(player);
			case RENAME -> manager.renameTeam(player, payload.argument());
			case CHANGE_COLOR -> manager.changeColor(player, payload.argument());
			case TOGGLE_FRIENDLY_FIRE -> manager.toggleFriendlyFire(player);
			// COORDS and CHAT produce their own output and leave the panel as it is.
			case COORDS -> {
				manager.sendCoordinates(player);
				yield null;
			}
			case CHAT -> {
				manager.sendTeamChat(player, payload.argument());
				yield null;
			}
			// open returns "" after opening the storage menu. Any other string is a refusal
			// reason, so the panel is shown only on failure and does not replace the storage
			// screen.
			case TEAM_STORAGE -> {
				String message = TeamStorageManager.get(server).open(player);
				if (!message.isEmpty()) {
					openPanel(player, message);
				}
				yield null;
			}
			// Profiles open at page 0. An empty result is taken as success; anything else is shown
			// in the panel.
			case VIEW_TEAM -> {
				String message = manager.openTeamProfile(player, payload.argument(), 0);
				if (!message.isEmpty()) {
					openPanel(player, message);
				}
				yield null;
			}
			case ALLIANCE_INVITE -> manager.requestAlliance(player, payload.argument());
			case ALLIANCE_ACCEPT -> manager.acceptAlliance(player, payload.argument());
			case ALLIANCE_DECLINE -> manager.declineAlliance(player, payload.argument());
			case ALLIANCE_CANCEL -> manager.cancelAllianceRequest(player, payload.argument());
			case ALLIANCE_REMOVE -> manager.removeAlliance(player, payload.argument());
			case CLAIM_OPEN -> {
				String message = claims.openClaimMenu(player);
				if (!message.isEmpty()) {
					openPanel(player, message);
				}
				yield null;
			}
			// Info and beacon requests always reopen the panel with whatever text the claim
			// manager returns.
			case CLAIM_INFO -> {
				openPanel(player, claims.showInfo(player));
				yield null;
			}
			case CLAIM_GET_BEACON -> {
				openPanel(player, claims.giveClaimBeacon(player));
				yield null;
			}
			// Toggles go through claimFeedback so a player still inside the claim menu keeps it
			// open and sees the result on the action bar.
			case CLAIM_PVP -> {
				claimFeedback(player, claims.togglePvP(player));
				yield null;
			}
			case CLAIM_GRIEFING -> {
				claimFeedback(player, claims.toggleGriefing(player));
				yield null;
			}
			case CLAIM_MOB_GRIEFING -> {
				claimFeedback(player, claims.toggleMobGriefing(player));
				yield null;
			}
			case CLAIM_MEMBER_MANAGE -> {
				claimFeedback(player, claims.toggleMemberManagement(player));
				yield null;
			}
			case CLAIM_BORDERS -> {
				claimFeedback(player, claims.toggleBorderVisibility(player));
				yield null;
			}
			// If the claim menu is open, it is closed first and the result goes to chat, not the
			// action bar. Otherwise the result is shown in the panel.
			case CLAIM_REMOVE -> {
				String message = claims.removeClaim(player);
				if (player.containerMenu instanceof ClaimMenu) {
					player.closeContainer();
					player.sendSystemMessage(Component.literal(message));
				} else {
					openPanel(player, message);
				}
				yield null;
			}
			// Adding fuel opens the same claim menu as CLAIM_OPEN, with the same
			// empty-means-success handling.
			case CLAIM_ADD_FUEL -> {
				String message = claims.openClaimMenu(player);
				if (!message.isEmpty()) {
					openPanel(player, message);
				}
				yield null;
			}
			case CLAIM_UPGRADE -> {
				openPanel(player, claims.upgradeFromHand(player));
				yield null;
			}
			// Unknown actions are logged with the player's name and dropped without any reply.
			default -> {
				ThoriumSMP.LOGGER.warn("Ignored unknown team action '{}' from {}.", payload.action(), player.getName().getString());
				yield null;
			}
		};
		if (feedback != null) {
			openPanel(player, feedback);
		}
	}

	/**
	 * Pure prefix test: "claim_upgrade" is a claim action, "team_storage" is not.
	 */
	private static boolean isClaimAction(String action) {
		return action.startsWith("claim_");
	}

	/**
	 * The true flag sends the text as an action-bar overlay, so the open ClaimMenu is not replaced
	 * by the panel.
	 */
	private static void claimFeedback(ServerPlayer player, String feedback) {
		if (player.containerMenu instanceof ClaimMenu) {
			player.sendSystemMessage(Component.literal(feedback), true);
		} else {
			openPanel(player, feedback);
		}
	}
}

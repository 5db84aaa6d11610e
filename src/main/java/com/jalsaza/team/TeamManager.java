/*
 * Keeps every team of the server in memory, keyed by team id, and mirrors it to a pretty-printed
 * JSON file in the world folder. Each player action checks the caller's role and the current
 * state, changes the in-memory records, saves the whole file, and informs online members by chat.
 * Where membership, roles or the name change, it also pushes a snapshot through DiscordTeamSync.
 * get caches one manager per server in a static field and loads it from disk on first use or when
 * the server changes; clear drops that cache. On load, read and reconcileAlliances repair the data
 * so each player belongs to at most one team and alliances are mutual and capped.
 */
package com.jalsaza.team;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.storage.LevelResource;

public final class TeamManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Matches the whole normalized name: 3 to 16 letters, digits, spaces, underscores or hyphens.
	 * For example "Red Wolves" passes, while "Ab" and "Wolves!" fail.
	 */
	private static final Pattern VALID_TEAM_NAME = Pattern.compile("[A-Za-z0-9 _-]{3,16}");
	private static final String FILE_NAME = "thoriumsmp_teams.json";
	/**
	 * Counted across all teams: a player can hold at most this many invites from different teams
	 * at once.
	 */
	private static final int MAX_PENDING_INVITES_PER_PLAYER = 5;
	/**
	 * Checked on both sides of a request and again on accept. reconcileAlliances also applies it
	 * when loading.
	 */
	private static final int MAX_ALLIANCES_PER_TEAM = 1;

	/**
	 * Holds the manager for the last server loaded. It is volatile so a thread calling get sees
	 * the newest assignment made by load or clear.
	 */
	private static volatile TeamManager current;

	private final MinecraftServer server;
	private final Path path;
	/**
	 * Insertion order fixes both the order of teams in the saved file and which team
	 * findTeamByMember returns first.
	 */
	private final Map<UUID, TeamRecord> teams = new LinkedHashMap<>();

	private TeamManager(MinecraftServer server) {
		this.server = server;
		this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
	}

	/**
	 * Reuses the cached manager only if it belongs to this server instance. Otherwise it reads the
	 * file again, which replaces the cache.
	 */
	public static TeamManager get(MinecraftServer server) {
		TeamManager manager = current;

		if (manager == null || manager.server != server) {
			manager = load(server);
		}

		return manager;
	}

	/**
	 * Always builds a fresh manager from disk and makes it the cached one, discarding any
	 * in-memory state of the previous instance.
	 */
	public static TeamManager load(MinecraftServer server) {
		TeamManager manager = new TeamManager(server);

		manager.read();
		current = manager;

		return manager;
	}

	/**
	 * Clears the cache only if it belongs to the given server, so stopping one server cannot drop
	 * another's manager.
	 */
	public static void clear(MinecraftServer server) {
		if (current != null && current.server == server) {
			current = null;
		}
	}

	/**
	 * Builds the data for the team panel. The stored member name is refreshed first, so the panel
	 * and any save show the player's current name.
	 */
	public TeamPanelS2CPayload createPayload(ServerPlayer player, String feedback) {
		refreshKnownName(player);

		TeamRecord team = findTeamByMember(player.getUUID());
		List<String> colors = availableColors(team).stream().map(TeamColor::id).toList();
		List<TeamPanelS2CPayload.InviteView> invites = new ArrayList<>();

		// Pending invites are listed only for players without a team, because joinTeam rejects
		// anyone who is already a member.
		if (team == null) {
			for (TeamRecord invitedTeam : this.teams.values()) {
				if (invitedTeam.invites.containsKey(player.getUUID())) {
					invites.add(new TeamPanelS2CPayload.InviteView(
						invitedTeam.id,
						invitedTeam.name,
						invitedTeam.color.id()
					));
				}
			}
		}

		return new TeamPanelS2CPayload(
			feedback,
			memberLimit(),
			colors,
			invites,
			team == null ? null : createTeamView(team, player)
		);
	}

	/**
	 * Returns a chat message in every case; only the final "Created" message means the team was
	 * stored. The name is normalized before any check, so the stored name is the cleaned-up form.
	 */
	public String createTeam(ServerPlayer owner, String requestedName, String colorId) {
		String name = normalizeTeamName(requestedName);

		if (findTeamByMember(owner.getUUID()) != null) {
			return "You are already in a team.";
		}

		if (FinaleManager.get(this.server).soloTeamLocked(owner.getUUID())) {
			return "Teams cannot be formed: the finale is played solo.";
		}

		String nameError = validateTeamName(name);

		if (!nameError.isEmpty()) {
			return nameError;
		}

		if (teamNameTaken(name, null)) {
			return "That team name is already taken.";
		}

		Optional<TeamColor> requestedColor = TeamColor.fromId(colorId);

		if (requestedColor.isEmpty()) {
			return "That team colour is invalid.";
		}

		// The creator becomes the only member and takes the OWNER role. The team gets a fresh
		// random id, which the rest of the code uses to refer to it.
		TeamRecord team = new TeamRecord(UUID.randomUUID(), name, requestedColor.get(), owner.getUUID());

		team.members.put(
			owner.getUUID(),
			new MemberRecord(owner.getUUID(), owner.getName().getString(), TeamRole.OWNER)
		);

		this.teams.put(team.id, team);
		// Once the player is in a team, invites from other teams are dropped, since they could no
		// longer be accepted.
		removeAllInvites(owner.getUUID());
		save();
		syncDiscordTeam(team);

		return "Created team " + name + ".";
	}

	/**
	 * Owners and officers can invite. The target must be online, must not be the inviter, and must
	 * not already be in a team.
	 */
	public String invitePlayer(ServerPlayer inviter, String targetName) {
		TeamRecord team = findTeamByMember(inviter.getUUID());
		MemberRecord inviterMember = team == null ? null : team.members.get(inviter.getUUID());

		if (team == null || inviterMember == null || !inviterMember.role.canInviteAndKick()) {
			return "Team owners and officers only.";
		}

		int limit = memberLimit();

		if (team.members.size() >= limit) {
			return "Your team is full (" + limit + "/" + limit + " players).";
		}

		ServerPlayer target = this.server.getPlayerList().getPlayerByName(targetName);

		if (target == null) {
			return "Player must be online.";
		}

		if (target == inviter) {
			return "You cannot invite yourself.";
		}

		if (findTeamByMember(target.getUUID()) != null) {
			return target.getName().getString() + " is already in a team.";
		}

		// Counts how many teams already invited the target. This cap is checked before the
		// duplicate test below, so a player holding five invites gets the cap message even if this
		// team sent one of them.
		long pendingInvites = this.teams.values().stream()
			.filter(otherTeam -> otherTeam.invites.containsKey(target.getUUID()))
			.count();

		if (pendingInvites >= MAX_PENDING_INVITES_PER_PLAYER) {
			return target.getName().getString() + " already has five pending team invites.";
		}

		// put returns the previous entry, so a non-null result means this team had already invited
		// the target. The stored name is overwritten in memory either way.
		if (team.invites.put(target.getUUID(), target.getName().getString()) != null) {
			return target.getName().getString() + " already has an invite.";
		}

		save();
		sendInviteMessage(target, inviter, team);

		return "Invited " + target.getName().getString() + ".";
	}

	/**
	 * With no argument, it joins only when exactly one invite exists. With an argument, it
	 * resolves the team among those that invited the player, then delegates by id.
	 */
	public String joinTeamByNameOrId(ServerPlayer player, String teamNameOrId) {
		if (teamNameOrId == null || teamNameOrId.isBlank()) {
			List<TeamRecord> invitedTeams = pendingInvitesFor(player.getUUID());

			if (invitedTeams.isEmpty()) {
				return "You do not have a team invite.";
			}

			if (invitedTeams.size() > 1) {
				return "Multiple invites. Use /team join <team>.";
			}

			return joinTeam(player, invitedTeams.getFirst().id.toString());
		}

		Optional<TeamRecord> invitedTeam = findInvitedTeam(player.getUUID(), teamNameOrId);

		if (invitedTeam.isEmpty()) {
			return "That invite is no longer available.";
		}

		return joinTeam(player, invitedTeam.get().id.toString());
	}

	/**
	 * Joins by the team id string. The invite must still exist and the team must have room; an id
	 * that is not a UUID gets its own message.
	 */
	public String joinTeam(ServerPlayer player, String teamId) {
		if (findTeamByMember(player.getUUID()) != null) {
			return "Leave your current team first.";
		}

		if (FinaleManager.get(this.server).soloTeamLocked(player.getUUID())) {
			return "Teams cannot be formed: the finale is played solo.";
		}

		TeamRecord team;

		try {
			team = this.teams.get(UUID.fromString(teamId));
		} catch (IllegalArgumentException exception) {
			return "That team invite is invalid.";
		}

		if (team == null || !team.invites.containsKey(player.getUUID())) {
			return "That invite is no longer available.";
		}

		int limit = memberLimit();

		// If the team filled up after inviting, the stale invite is removed and saved, so a later
		// try reports "no longer available".
		if (team.members.size() >= limit) {
			team.invites.remove(player.getUUID());
			save();

			return "That team is full (" + limit + "/" + limit + " players).";
		}

		team.members.put(
			player.getUUID(),
			new MemberRecord(player.getUUID(), player.getName().getString(), TeamRole.MEMBER)
		);

		// Clears this player's invites in every team, including the one just used.
		removeAllInvites(player.getUUID());

		// When this join fills the team, every other outstanding invite is dropped. For example,
		// with a limit of 4 and 3 members, the fourth join empties the invite map.
		if (team.members.size() >= limit) {
			team.invites.clear();
		}

		save();
		syncDiscordTeam(team);
		// Claim borders are pushed right away, since a new member may need to see them.
		TeamClaimManager.get(this.server).syncBordersNow();

		broadcast(
			team,
			teamPrefix(team).append(Component.literal(" " + player.getName().getString() + " joined the team.")
				.withStyle(ChatFormatting.GRAY))
		);

		return "Joined " + team.name + ".";
	}

	/**
	 * Mirrors joinTeamByNameOrId: with no argument it declines only when exactly one invite
	 * exists; otherwise it resolves the named or given team first.
	 */
	public String declineInviteByNameOrId(ServerPlayer player, String teamNameOrId) {
		if (teamNameOrId == null || teamNameOrId.isBlank()) {
			List<TeamRecord> invitedTeams = pendingInvitesFor(player.getUUID());

			if (invitedTeams.isEmpty()) {
				return "You do not have a team invite.";
			}

			if (invitedTeams.size() > 1) {
				return "Multiple invites. Use /team deny <team>.";
			}

			return declineInvite(player, invitedTeams.getFirst().id.toString());
		}

		Optional<TeamRecord> invitedTeam = findInvitedTeam(player.getUUID(), teamNameOrId);

		if (invitedTeam.isEmpty()) {
			return "That invitation is no longer available.";
		}

		return declineInvite(player, invitedTeam.get().id.toString());
	}

	/**
	 * UUID.fromString throws IllegalArgumentException on a malformed id, and that is reported like
	 * a missing invite. Removing the invite entry is both the check and the change.
	 */
	public String declineInvite(ServerPlayer player, String teamId) {
		try {
			TeamRecord team = this.teams.get(UUID.fromString(teamId));

			if (team == null || team.invites.remove(player.getUUID()) == null) {
				return "That invitation is no longer available.";
			}

			save();

			return "Declined the invitation from " + team.name + ".";
		} catch (IllegalArgumentException exception) {
			return "That invitation is no longer available.";
		}
	}

	/**
	 * Looks only at teams that have invited the player, so a name or id of any other team resolves
	 * to empty.
	 */
	private Optional<TeamRecord> findInvitedTeam(UUID playerId, String teamNameOrId) {
		List<TeamRecord> invitedTeams = pendingInvitesFor(playerId);
		String requested = teamNameOrId.trim();

		// Accept either a team id or a team name
		try {
			// A string that parses as a UUID is matched by id only. It never falls back to a name
			// comparison, even when no id matches.
			UUID id = UUID.fromString(requested);

			return invitedTeams.stream()
				.filter(team -> team.id.equals(id))
				.findFirst();
		} catch (IllegalArgumentException ignored) {
			return invitedTeams.stream()
				.filter(team -> team.name.equalsIgnoreCase(requested))
				.findFirst();
		}
	}

	/**
	 * Scans every team and returns them in map insertion order, which decides which single invite
	 * the no-argument forms use.
	 */
	private List<TeamRecord> pendingInvitesFor(UUID playerId) {
		return this.teams.values().stream()
			.filter(team -> team.invites.containsKey(playerId))
			.toList();
	}

	/**
	 * The target is resolved before the permission check, but memberFromArgument returns null for
	 * a null team, so this order does not fail.
	 */
	public String kickMember(ServerPlayer actor, String targetId) {
		TeamRecord team = findTeamByMember(actor.getUUID());
		MemberRecord actorMember = team == null ? null : team.members.get(actor.getUUID());
		MemberRecord target = memberFromArgument(team, targetId);

		if (team == null || actorMember == null || !actorMember.role.canInviteAndKick()) {
			return "You cannot kick members.";
		}

		// No one can kick the owner or themselves. An owner may kick officers and members; an
		// officer may kick members only.
		if (target == null || target.role == TeamRole.OWNER || target.id.equals(actor.getUUID())) {
			return "That team member cannot be kicked.";
		}

		if (actorMember.role == TeamRole.OFFICER && target.role != TeamRole.MEMBER) {
			return "Officers can only kick regular members.";
		}

		// The kicked player is told privately, and the remaining members get no broadcast.
		team.members.remove(target.id);
		save();
		syncDiscordTeam(team);

		ServerPlayer onlineTarget = this.server.getPlayerList().getPlayer(target.id);

		if (onlineTarget != null) {
			onlineTarget.sendSystemMessage(
				Component.literal("You were removed from team " + team.name + ".").withStyle(ChatFormatting.RED)
			);
		}

		return "Removed " + target.name + " from the team.";
	}

	/**
	 * Moves a member one step: promote turns MEMBER into OFFICER, demote turns OFFICER into
	 * MEMBER. Any other combination, such as promoting an officer, is reported as no change.
	 */
	public String changeMemberRole(ServerPlayer owner, String targetId, boolean promote) {
		TeamRecord team = findTeamByMember(owner.getUUID());
		MemberRecord ownerMember = team == null ? null : team.members.get(owner.getUUID());
		MemberRecord target = memberFromArgument(team, targetId);

		if (team == null || ownerMember == null || !ownerMember.role.isOwner()) {
			return "Team owner only.";
		}

		if (target == null || target.role == TeamRole.OWNER) {
			return "That team member's role cannot be changed.";
		}

		if (promote && target.role == TeamRole.MEMBER) {
			target.role = TeamRole.OFFICER;
		} else if (!promote && target.role == TeamRole.OFFICER) {
			target.role = TeamRole.MEMBER;
		} else {
			return "That member already has the requested role.";
		}

		save();
		syncDiscordTeam(team);

		return (promote ? "Promoted " : "Demoted ") + target.name + ".";
	}

	/**
	 * The target must already be a member. The old owner keeps a place in the team as an OFFICER.
	 */
	public String transferOwnership(ServerPlayer owner, String targetId) {
		TeamRecord team = findTeamByMember(owner.getUUID());
		MemberRecord currentOwner = team == null ? null : team.members.get(owner.getUUID());
		MemberRecord target = memberFromArgument(team, targetId);

		if (team == null || currentOwner == null || !currentOwner.role.isOwner()) {
			return "Only the team owner can transfer ownership.";
		}

		if (target == null) {
			return "That team member could not be found.";
		}

		if (target.id.equals(owner.getUUID())) {
			return "You already own this team.";
		}

		currentOwner.role = TeamRole.OFFICER;
		target.role = TeamRole.OWNER;
		// The owner field and the member roles are updated together, because the permission checks
		// use both team.owner and role.isOwner.
		team.owner = target.id;

		save();
		syncDiscordTeam(team);

		broadcast(
			team,
			teamPrefix(team).append(Component.literal(" " + target.name + " is now the team owner.")
				.withStyle(ChatFormatting.GRAY))
		);

		return "Transferred team ownership to " + target.name + ".";
	}

	public String leaveTeam(ServerPlayer player) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null) {
			return "You are not in a team.";
		}

		MemberRecord member = team.members.get(player.getUUID());

		// Owners cannot leave, which keeps a team from existing without its owner; they must
		// transfer ownership or disband.
		if (member.role == TeamRole.OWNER) {
			return "Owners must disband, not leave.";
		}

		team.members.remove(player.getUUID());
		save();
		syncDiscordTeam(team);

		broadcast(
			team,
			teamPrefix(team).append(Component.literal(" " + player.getName().getString() + " left the team.")
				.withStyle(ChatFormatting.GRAY))
		);

		return "You left " + team.name + ".";
	}

	/**
	 * removeTeam takes the team out of the map but leaves its members map untouched, so the loop
	 * below can still notify them. The disbanding player gets the returned text instead of a chat
	 * message.
	 */
	public String disbandTeam(ServerPlayer player) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null || !team.owner.equals(player.getUUID())) {
			return "Only the team owner can disband the team.";
		}

		removeTeam(team);

		for (MemberRecord member : team.members.values()) {
			ServerPlayer online = this.server.getPlayerList().getPlayer(member.id);

			if (online != null && online != player) {
				online.sendSystemMessage(
					Component.literal("Team " + team.name + " was disbanded.").withStyle(ChatFormatting.RED)
				);
			}
		}

		return "Disbanded " + team.name + ".";
	}

	/**
	 * Makes every finale participant play solo: each leaves their team. A team with no member left
	 * is disbanded (claim and storage go with it, as in disbandTeam); a team that keeps
	 * non-participants stays, and an owner who left is replaced by an officer, else the first
	 * member by name. Saved once; online players who left are told.
	 */
	public void disbandFinaleParticipants(Set<UUID> participants) {
		boolean changed = false;

		// Iterates over a copy because removeTeam removes entries from this.teams during the loop.
		for (TeamRecord team : new ArrayList<>(this.teams.values())) {
			List<MemberRecord> leaving = team.members.values().stream()
				.filter(member -> participants.contains(member.id))
				.toList();

			if (leaving.isEmpty()) {
				continue;
			}

			changed = true;
			leaving.forEach(member -> team.members.remove(member.id));

			if (team.members.isEmpty()) {
				removeTeam(team);
			} else {
				if (participants.contains(team.owner)) {
					// Picks the replacement owner: officers rank before members, then ties break
					// by lowercased name. For example, with "bob" (member), "Zed" (officer) and
					// "amy" (officer), "amy" becomes owner.
					MemberRecord replacement = team.members.values().stream()
						.min(Comparator.comparingInt((MemberRecord member) -> member.role == TeamRole.OFFICER ? 0 : 1)
							.thenComparing(member -> member.name.toLowerCase(Locale.ROOT)))
						.orElseThrow();
					replacement.role = TeamRole.OWNER;
					team.owner = replacement.id;
				}

				// Only teams that survive are synced and told. Removed teams are handled inside
				// removeTeam, which also saves on its own.
				syncDiscordTeam(team);
				broadcast(
					team,
					teamPrefix(team).append(Component.literal(" " + leaving.size() + " finale participant(s) left the team to play solo.")
						.withStyle(ChatFormatting.GRAY))
				);
			}

			// Each departing participant who is online is told, whether or not their old team
			// survived. team.name is still readable after removal.
			for (MemberRecord member : leaving) {
				ServerPlayer online = this.server.getPlayerList().getPlayer(member.id);

				if (online != null) {
					online.sendSystemMessage(
						Component.literal("You left " + team.name + ": the finale is played solo.").withStyle(ChatFormatting.GOLD)
					);
				}
			}
		}

		if (changed) {
			save();
		}
	}

	public void saveNow() {
		save();
	}

	/**
	 * Wipes a player from team data. Their invites in every team go first, then their membership.
	 * An emptied team is removed; a team whose owner left gets a new owner by the same
	 * officer-then-name rule as the finale path.
	 */
	public void resetPlayerData(UUID playerId) {
		boolean changed = false;

		for (TeamRecord existingTeam : this.teams.values()) {
			changed |= existingTeam.invites.remove(playerId) != null;
		}

		TeamRecord team = findTeamByMember(playerId);

		// Without membership, the file is written only if an invite was actually removed.
		if (team == null) {
			if (changed) {
				save();
			}

			return;
		}

		MemberRecord removed = team.members.remove(playerId);

		// removeTeam saves and marks the team disbanded itself, so returning here skips the sync
		// and the broadcast below.
		if (team.members.isEmpty()) {
			removeTeam(team);
			return;
		}

		if (team.owner.equals(playerId)) {
			MemberRecord replacement = team.members.values().stream()
				.min(Comparator.comparingInt((MemberRecord member) -> member.role == TeamRole.OFFICER ? 0 : 1)
					.thenComparing(member -> member.name.toLowerCase(Locale.ROOT)))
				.orElseThrow();
			replacement.role = TeamRole.OWNER;
			team.owner = replacement.id;
		}

		save();
		syncDiscordTeam(team);

		if (removed != null) {
			broadcast(
				team,
				teamPrefix(team)
					.append(Component.literal(" " + removed.name + " was removed during a player data reset.")
						.withStyle(ChatFormatting.GRAY))
			);
		}
	}

	/**
	 * Stores the owner's current block position with the dimension identifier as a string. Only
	 * the owner can set it, and a new base replaces the old one.
	 */
	public String setBase(ServerPlayer player) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null || !team.owner.equals(player.getUUID())) {
			return "Only the team owner can set the team base.";
		}

		BlockPos pos = player.blockPosition();

		team.base = new BaseRecord(player.level().dimension().identifier().toString(), pos.getX(), pos.getY(), pos.getZ());
		save();

		return "Team base set to " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ".";
	}

	/**
	 * Only the owner can rename. The name is normalized and validated as on creation, and
	 * uniqueness is checked against every other team.
	 */
	public String renameTeam(ServerPlayer player, String requestedName) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null || !team.owner.equals(player.getUUID())) {
			return "Only the team owner can rename the team.";
		}

		String name = normalizeTeamName(requestedName);
		String nameError = validateTeamName(name);

		if (!nameError.isEmpty()) {
			return nameError;
		}

		// The comparison ignores case, so changing only the capitalization, such as "Wolves" to
		// "wolves", is rejected here.
		if (team.name.equalsIgnoreCase(name)) {
			return "That is already your team name.";
		}

		if (teamNameTaken(name, team)) {
			return "That team name is already taken.";
		}

		// The old name is kept so the broadcast can announce the change from the old name to the
		// new coloured prefix.
		String oldName = team.name;
		team.name = name;
		save();
		syncDiscordTeam(team);

		broadcast(
			team,
			Component.literal(oldName).withStyle(ChatFormatting.GRAY)
				.append(Component.literal(" is now ").withStyle(ChatFormatting.GRAY))
				.append(teamPrefix(team))
				.append(Component.literal(".").withStyle(ChatFormatting.GRAY))
		);

		return "Renamed team to " + name + ".";
	}

	/**
	 * No Discord sync follows, since the snapshot holds no colour. Claim borders are pushed again
	 * instead.
	 */
	public String changeColor(ServerPlayer player, String colorId) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null || !team.owner.equals(player.getUUID())) {
			return "Team owner only.";
		}

		Optional<TeamColor> color = TeamColor.fromId(colorId);

		if (color.isEmpty()) {
			return "That team colour is invalid.";
		}

		team.color = color.get();
		save();
		TeamClaimManager.get(this.server).syncBordersNow();

		return "Team colour changed to " + color.get().displayName().getString() + ".";
	}

	/**
	 * Flips the per-team flag that blocksFriendlyFire reads; this method only changes and saves
	 * it.
	 */
	public String toggleFriendlyFire(ServerPlayer player) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null || !team.owner.equals(player.getUUID())) {
			return "Team owner only.";
		}

		team.friendlyFire = !team.friendlyFire;
		save();

		return "Friendly fire is now " + (team.friendlyFire ? "enabled." : "disabled.");
	}

	/**
	 * Stores the request in the target's allianceInvites, so that set holds incoming requests.
	 * Outgoing requests are found by scanning other teams for this team's id.
	 */
	public String requestAlliance(ServerPlayer player, String targetArgument) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (!isOwner(team, player.getUUID())) {
			return "Team owner only.";
		}

		TeamRecord target = teamFromArgument(targetArgument);

		if (target == null) {
			return "That team could not be found.";
		}

		if (target == team) {
			return "Your team cannot ally with itself.";
		}

		if (team.allies.contains(target.id)) {
			return team.name + " and " + target.name + " are already allied.";
		}

		// Both teams must still have a free alliance slot when the request is made. acceptAlliance
		// checks this again, since either side may have allied in the meantime.
		if (team.allies.size() >= MAX_ALLIANCES_PER_TEAM) {
			return "Alliance limit: 1 per team.";
		}

		if (target.allies.size() >= MAX_ALLIANCES_PER_TEAM) {
			return target.name + " already has its one allowed alliance.";
		}

		// If the other team already asked, a reverse request is refused, so two crossed requests
		// are never stored at once.
		if (team.allianceInvites.contains(target.id)) {
			return target.name + " already invited your team. Accept it instead.";
		}

		// Set.add returns false if this team's id is already there, which doubles as the duplicate
		// check.
		if (!target.allianceInvites.add(team.id)) {
			return "Request already sent to " + target.name + ".";
		}

		save();
		sendAllianceRequestMessage(target, team);

		return "Sent an alliance request to " + target.name + ".";
	}

	/**
	 * Only the owner of the receiving team can accept, and the requester's id must still be in
	 * this team's incoming set.
	 */
	public String acceptAlliance(ServerPlayer player, String requestingTeamArgument) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (!isOwner(team, player.getUUID())) {
			return "Team owner only.";
		}

		TeamRecord requestingTeam = teamFromArgument(requestingTeamArgument);

		if (requestingTeam == null || !team.allianceInvites.contains(requestingTeam.id)) {
			return "Request no longer available.";
		}

		// If either team filled its slot since the request, the request is dropped in both
		// directions and nothing is formed.
		if (team.allies.size() >= MAX_ALLIANCES_PER_TEAM || requestingTeam.allies.size() >= MAX_ALLIANCES_PER_TEAM) {
			team.allianceInvites.remove(requestingTeam.id);
			requestingTeam.allianceInvites.remove(team.id);
			save();

			return "A team already has its one alliance.";
		}

		// Links both teams and clears pending requests either way, keeping the invariant that
		// allied teams have no requests pending between them.
		team.allianceInvites.remove(requestingTeam.id);
		team.allies.add(requestingTeam.id);
		requestingTeam.allies.add(team.id);
		requestingTeam.allianceInvites.remove(team.id);
		save();

		Component message = Component.literal(team.name).withStyle(team.color.formatting())
			.append(Component.literal(" and ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(requestingTeam.name).withStyle(requestingTeam.color.formatting()))
			.append(Component.literal(" are now allied.").withStyle(ChatFormatting.GREEN));

		broadcast(team, message);
		broadcast(requestingTeam, message);

		return "Alliance formed with " + requestingTeam.name + ".";
	}

	/**
	 * Removes only the incoming request; the requesting team's owner sees the refusal through a
	 * broadcast to its online members.
	 */
	public String declineAlliance(ServerPlayer player, String requestingTeamArgument) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (!isOwner(team, player.getUUID())) {
			return "Team owner only.";
		}

		TeamRecord requestingTeam = teamFromArgument(requestingTeamArgument);

		if (requestingTeam == null || !team.allianceInvites.remove(requestingTeam.id)) {
			return "Request no longer available.";
		}

		save();
		broadcast(
			requestingTeam,
			Component.literal(team.name + " declined your alliance request.").withStyle(ChatFormatting.YELLOW)
		);

		return "Declined the alliance request from " + requestingTeam.name + ".";
	}

	/**
	 * Withdraws this team's request from the target's incoming set; the target team's online
	 * members are told.
	 */
	public String cancelAllianceRequest(ServerPlayer player, String targetTeamArgument) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (!isOwner(team, player.getUUID())) {
			return "Team owner only.";
		}

		TeamRecord target = teamFromArgument(targetTeamArgument);

		if (target == null || !target.allianceInvites.remove(team.id)) {
			return "Request no longer available.";
		}

		save();
		broadcast(
			target,
			Component.literal(team.name + " cancelled its alliance request.").withStyle(ChatFormatting.YELLOW)
		);

		return "Cancelled the alliance request to " + target.name + ".";
	}

	/**
	 * Ends the alliance from either side. Both allies sets and any pending requests between the
	 * two teams are cleared, so the pair starts from a clean state.
	 */
	public String removeAlliance(ServerPlayer player, String alliedTeamArgument) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (!isOwner(team, player.getUUID())) {
			return "Only the team owner can end an alliance.";
		}

		TeamRecord alliedTeam = teamFromArgument(alliedTeamArgument);

		if (alliedTeam == null || !team.allies.remove(alliedTeam.id)) {
			return "Your team is not allied with that team.";
		}

		alliedTeam.allies.remove(team.id);

		team.allianceInvites.remove(alliedTeam.id);
		alliedTeam.allianceInvites.remove(team.id);

		save();

		Component message = Component.literal("The alliance between ").withStyle(ChatFormatting.GRAY)
			.append(Component.literal(team.name).withStyle(team.color.formatting()))
			.append(Component.literal(" and ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(alliedTeam.name).withStyle(alliedTeam.color.formatting()))
			.append(Component.literal(" has ended.").withStyle(ChatFormatting.YELLOW));

		broadcast(team, message);
		broadcast(alliedTeam, message);

		return "Ended the alliance with " + alliedTeam.name + ".";
	}

	/**
	 * Builds one line with three parts: allies, incoming requests, and outgoing requests. Outgoing
	 * requests are found by scanning other teams' incoming sets for this team's id.
	 */
	public String allianceSummary(ServerPlayer player) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null) {
			return "You are not in a team.";
		}

		String allies = namesFor(team.allies);
		String incoming = namesFor(team.allianceInvites);
		Set<UUID> outgoingIds = new HashSet<>();

		this.teams.values().stream()
			.filter(otherTeam -> otherTeam.allianceInvites.contains(team.id))
			.forEach(otherTeam -> outgoingIds.add(otherTeam.id));

		return "Allies: " + allies + ". Incoming requests: " + incoming + ". Outgoing requests: "
			+ namesFor(outgoingIds) + ".";
	}

	/**
	 * Returns false when nothing was sent. A member with an empty message (after trimming) gets no
	 * feedback at all.
	 */
	public boolean sendTeamChat(ServerPlayer sender, String rawMessage) {
		TeamRecord team = findTeamByMember(sender.getUUID());
		String message = rawMessage.trim();

		if (team == null) {
			sender.sendSystemMessage(Component.literal("You are not in a team.").withStyle(ChatFormatting.RED));

			return false;
		}

		if (message.isEmpty()) {
			return false;
		}

		// Long messages are cut to the first 256 characters rather than refused.
		if (message.length() > 256) {
			message = message.substring(0, 256);
		}

		MutableComponent chat = teamPrefix(team)
			.append(Component.literal(" " + sender.getName().getString() + ": ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(message).withStyle(ChatFormatting.WHITE));

		broadcast(team, chat);

		return true;
	}

	/**
	 * Goes through sendTeamChat, so a sender without a team gets the same "not in a team" reply.
	 */
	public boolean sendCoordinates(ServerPlayer sender) {
		BlockPos pos = sender.blockPosition();
		String dimension = sender.level().dimension().identifier().toString();

		return sendTeamChat(
			sender,
			"My coordinates: " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + " in " + dimension
		);
	}

	/**
	 * Blocks damage only when the TEAMS feature is on, both players are in the same team, and that
	 * team has friendly fire off. Allies are not covered here.
	 */
	public boolean blocksFriendlyFire(ServerPlayer attacker, ServerPlayer victim) {
		if (!AdminState.get(this.server).isEnabled(ServerFeature.TEAMS)) {
			return false;
		}

		TeamRecord attackerTeam = findTeamByMember(attacker.getUUID());
		TeamRecord victimTeam = findTeamByMember(victim.getUUID());

		return attackerTeam != null
			&& attackerTeam == victimTeam
			&& !attackerTeam.friendlyFire;
	}

	/**
	 * Returns the team and role as an immutable record, so callers cannot change the stored
	 * TeamRecord.
	 */
	public Optional<TeamMembership> membershipOf(UUID playerId) {
		TeamRecord team = findTeamByMember(playerId);

		if (team == null) {
			return Optional.empty();
		}

		MemberRecord member = team.members.get(playerId);

		if (member == null) {
			return Optional.empty();
		}

		return Optional.of(new TeamMembership(team.id, team.name, team.color, member.role));
	}

	/**
	 * When teams are enabled, it prefixes the name with a clickable team tag that runs "/teams
	 * inspect <team id>". Otherwise, or for players without a team, it returns fallbackName
	 * unchanged.
	 */
	public Component publicChatName(ServerPlayer player, Component fallbackName) {
		if (!AdminState.get(this.server).isEnabled(ServerFeature.TEAMS)) {
			return fallbackName;
		}

		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null) {
			return fallbackName;
		}

		return Component.empty()
			.append(publicTeamPrefix(team))
			.append(Component.literal(" "))
			.append(Component.literal(player.getName().getString()).withStyle(ChatFormatting.WHITE));
	}

	/**
	 * Opens a menu with one page per team: the requested team first, then its existing allies by
	 * lowercased name. Returns an empty string on success.
	 */
	public String openTeamProfile(ServerPlayer viewer, String teamArgument, int requestedPage) {
		TeamRecord rootTeam = teamFromArgument(teamArgument);

		if (rootTeam == null) {
			return "That team could not be found.";
		}

		List<TeamRecord> pages = new ArrayList<>();

		pages.add(rootTeam);
		rootTeam.allies.stream()
			.map(this.teams::get)
			.filter(Objects::nonNull)
			.sorted(Comparator.comparing(team -> team.name.toLowerCase(Locale.ROOT)))
			.forEach(pages::add);

		// Clamps the page into range: with 2 pages, a request for 5 shows page index 1, and -3
		// shows index 0.
		int page = Math.max(0, Math.min(requestedPage, pages.size() - 1));
		TeamRecord shownTeam = pages.get(page);
		SimpleContainer display = createTeamProfileDisplay(rootTeam, shownTeam, page, pages.size());

		// The arrow callbacks reopen the whole profile by the root team's id, so paging keeps the
		// same root and re-reads current data each time.
		Runnable previousPage = page > 0
			? () -> openTeamProfile(viewer, rootTeam.id.toString(), page - 1)
			: null;

		Runnable nextPage = page < pages.size() - 1
			? () -> openTeamProfile(viewer, rootTeam.id.toString(), page + 1)
			: null;

		viewer.openMenu(new SimpleMenuProvider(
			(containerId, inventory, player) -> new TeamProfileMenu(
				containerId,
				inventory,
				display,
				previousPage,
				nextPage
			),
			Component.literal(shownTeam.name).withStyle(shownTeam.color.formatting())
		));

		return "";
	}

	public Optional<TeamInfo> teamInfo(UUID teamId) {
		TeamRecord team = this.teams.get(teamId);

		if (team == null) {
			return Optional.empty();
		}

		return Optional.of(new TeamInfo(team.id, team.name, team.color));
	}

	/**
	 * Returns a copy, so callers cannot change the team's allies. An unknown id yields an empty
	 * set.
	 */
	public Set<UUID> alliedTeamIds(UUID teamId) {
		TeamRecord team = this.teams.get(teamId);

		return team == null ? Set.of() : Set.copyOf(team.allies);
	}

	/**
	 * Checks only the first team's set. This relies on the invariant, kept by acceptAlliance,
	 * removeAlliance and reconcileAlliances, that alliances are stored on both sides.
	 */
	public boolean areAllied(UUID firstTeamId, UUID secondTeamId) {
		TeamRecord first = this.teams.get(firstTeamId);

		return first != null && first.allies.contains(secondTeamId);
	}

	/**
	 * Lists teams sorted by lowercased name with their current member counts, for the reward code.
	 */
	public List<TeamRewardTarget> rewardTargets() {
		return this.teams.values().stream()
			.sorted(Comparator.comparing(team -> team.name.toLowerCase(Locale.ROOT)))
			.map(team -> new TeamRewardTarget(team.id, team.name, team.members.size()))
			.toList();
	}

	public Optional<TeamRewardTarget> rewardTarget(UUID teamId) {
		TeamRecord team = this.teams.get(teamId);

		if (team == null) {
			return Optional.empty();
		}

		return Optional.of(new TeamRewardTarget(team.id, team.name, team.members.size()));
	}

	public List<TeamRewardMember> rewardMembers(UUID teamId) {
		TeamRecord team = this.teams.get(teamId);

		if (team == null) {
			return List.of();
		}

		return team.members.values().stream()
			.map(member -> new TeamRewardMember(member.id, member.name))
			.toList();
	}

	public boolean isTeamMember(UUID teamId, UUID playerId) {
		TeamRecord team = this.teams.get(teamId);

		return team != null && team.members.containsKey(playerId);
	}

	/**
	 * Pushes a fresh snapshot for each team one at a time, while the startup variant below hands
	 * all snapshots over in a single call.
	 */
	public void syncDiscordTeams() {
		this.teams.values().forEach(this::syncDiscordTeam);
	}

	public void syncDiscordTeamsOnStartup() {
		DiscordTeamSync.get(this.server).syncTeamsOnStartup(
			this.teams.values().stream()
				.map(this::snapshot)
				.toList()
		);
	}

	/**
	 * The player must be a member of team; createPayload calls this only after findTeamByMember
	 * returned that team, so the role lookup below finds an entry.
	 */
	private TeamPanelS2CPayload.TeamView createTeamView(TeamRecord team, ServerPlayer player) {
		// Members are ordered by role ordinal. The sort is stable, so members with the same role
		// keep the map's insertion order.
		List<TeamPanelS2CPayload.MemberView> members = team.members.values().stream()
			.sorted(Comparator.comparingInt(member -> member.role.ordinal()))
			.map(member -> new TeamPanelS2CPayload.MemberView(
				member.id,
				member.name,
				member.role.name(),
				this.server.getPlayerList().getPlayer(member.id) != null
			))
			.toList();

		BaseRecord base = team.base;

		List<TeamPanelS2CPayload.AllianceView> allies = allianceViews(team.allies);
		List<TeamPanelS2CPayload.AllianceView> incomingRequests = allianceViews(team.allianceInvites);

		List<TeamPanelS2CPayload.AllianceView> outgoingRequests = this.teams.values().stream()
			.filter(otherTeam -> otherTeam.allianceInvites.contains(team.id))
			.map(this::allianceView)
			.sorted(Comparator.comparing(view -> view.teamName().toLowerCase(Locale.ROOT)))
			.toList();

		// With no base set, the coordinates are sent as 0 and the dimension as an empty string,
		// and the flag tells the client to ignore them. A team without a claim sends null for the
		// claim view.
		return new TeamPanelS2CPayload.TeamView(
			team.id,
			team.name,
			team.color.id(),
			team.members.get(player.getUUID()).role.name(),
			team.friendlyFire,
			base != null,
			base == null ? 0 : base.x,
			base == null ? 0 : base.y,
			base == null ? 0 : base.z,
			base == null ? "" : base.dimension,
			TeamClaimManager.get(this.server).createClaimView(team.id).orElse(null),
			members,
			allies,
			incomingRequests,
			outgoingRequests
		);
	}

	private List<TeamPanelS2CPayload.AllianceView> allianceViews(Set<UUID> teamIds) {
		return teamIds.stream()
			.map(this.teams::get)
			.filter(Objects::nonNull)
			.map(this::allianceView)
			.sorted(Comparator.comparing(view -> view.teamName().toLowerCase(Locale.ROOT)))
			.toList();
	}

	/**
	 * Counts how many of the team's members are online by looking each one up in the player list.
	 */
	private TeamPanelS2CPayload.AllianceView allianceView(TeamRecord team) {
		int onlineMembers = (int) team.members.keySet().stream()
			.filter(memberId -> this.server.getPlayerList().getPlayer(memberId) != null)
			.count();

		return new TeamPanelS2CPayload.AllianceView(
			team.id,
			team.name,
			team.color.id(),
			team.members.size(),
			onlineMembers
		);
	}

	private List<TeamColor> availableColors(TeamRecord currentTeam) {
		return List.of(TeamColor.values());
	}

	/**
	 * Linear scan in insertion order. Because load and every join path keep each player in at most
	 * one team, the first match is the only one.
	 */
	private TeamRecord findTeamByMember(UUID playerId) {
		return this.teams.values().stream()
			.filter(team -> team.members.containsKey(playerId))
			.findFirst()
			.orElse(null);
	}

	/**
	 * Resolves a team for commands. A UUID string is looked up by id only; anything else matches a
	 * team name ignoring case; null or blank gives null.
	 */
	private TeamRecord teamFromArgument(String argument) {
		String requested = argument == null ? "" : argument.trim();

		if (requested.isEmpty()) {
			return null;
		}

		try {
			return this.teams.get(UUID.fromString(requested));
		} catch (IllegalArgumentException ignored) {
			return this.teams.values().stream()
				.filter(team -> team.name.equalsIgnoreCase(requested))
				.findFirst()
				.orElse(null);
		}
	}

	private static boolean isOwner(TeamRecord team, UUID playerId) {
		return team != null && team.owner.equals(playerId);
	}

	/**
	 * Ids of teams that no longer exist are skipped. Names are sorted case-insensitively and
	 * joined with commas, or "none" when nothing is left.
	 */
	private String namesFor(Set<UUID> teamIds) {
		List<String> names = teamIds.stream()
			.map(this.teams::get)
			.filter(Objects::nonNull)
			.map(team -> team.name)
			.sorted(String.CASE_INSENSITIVE_ORDER)
			.toList();

		return names.isEmpty() ? "none" : String.join(", ", names);
	}

	/**
	 * Finds a member within the given team only, by UUID or by stored name ignoring case. It
	 * returns null for a missing team, blank input or no match.
	 */
	private MemberRecord memberFromArgument(TeamRecord team, String id) {
		if (team == null) {
			return null;
		}

		String requested = id == null ? "" : id.trim();

		if (requested.isEmpty()) {
			return null;
		}

		try {
			return team.members.get(UUID.fromString(requested));
		} catch (IllegalArgumentException exception) {
			return team.members.values().stream()
				.filter(member -> member.name.equalsIgnoreCase(requested))
				.findFirst()
				.orElse(null);
		}
	}

	/**
	 * Trims the name and collapses each run of whitespace into a single space. For example, "  Red
	 * Wolves " becomes "Red Wolves", which passes the pattern.
	 */
	private static String normalizeTeamName(String requestedName) {
		return (requestedName == null ? "" : requestedName).trim().replaceAll("\\s+", " ");
	}

	/**
	 * An empty result means the name is valid; callers test isEmpty rather than null.
	 */
	private static String validateTeamName(String name) {
		if (!VALID_TEAM_NAME.matcher(name).matches()) {
			return "Name: 3 to 16 characters.\nLetters, digits, spaces, underscores or hyphens.";
		}

		return "";
	}

	/**
	 * Passing the team itself as currentTeam lets a rename keep that team's own entry out of the
	 * clash test.
	 */
	private boolean teamNameTaken(String name, TeamRecord currentTeam) {
		return this.teams.values().stream()
			.anyMatch(team -> team != currentTeam && team.name.equalsIgnoreCase(name));
	}

	private void removeAllInvites(UUID playerId) {
		this.teams.values().forEach(team -> team.invites.remove(playerId));
	}

	/**
	 * Writes the file only when the stored name differs from the player's current name.
	 */
	private void refreshKnownName(ServerPlayer player) {
		TeamRecord team = findTeamByMember(player.getUUID());

		if (team == null) {
			return;
		}

		MemberRecord member = team.members.get(player.getUUID());
		String currentName = player.getName().getString();

		if (!member.name.equals(currentName)) {
			member.name = currentName;
			save();
		}
	}

	private MutableComponent teamPrefix(TeamRecord team) {
		return Component.literal("[" + team.name + "]").withStyle(team.color.formatting());
	}

	/**
	 * Adds to the plain coloured tag a click that inspects the team by id and a hover text naming
	 * it.
	 */
	private MutableComponent publicTeamPrefix(TeamRecord team) {
		return teamPrefix(team).withStyle(style -> style
			.withClickEvent(new ClickEvent.RunCommand("/teams inspect " + team.id))
			.withHoverEvent(new HoverEvent.ShowText(
				Component.literal("View " + team.name)
			))
		);
	}

	/**
	 * Fills the profile container: arrow items only where another page exists, an info item (name
	 * tag on the root page, ender eye on ally pages), and the member heads in rows starting at
	 * slots 9 and 18.
	 */
	private SimpleContainer createTeamProfileDisplay(
		TeamRecord rootTeam,
		TeamRecord shownTeam,
		int page,
		int pageCount
	) {
		SimpleContainer display = new SimpleContainer(TeamProfileMenu.SIZE);

		if (page > 0) {
			// Arrow labels use 1-based page numbers. On index page 1 of 2, previous shows "page 1
			// of 2"; on index page 0, next shows page + 2 = 2.
			display.setItem(TeamProfileMenu.PREVIOUS_SLOT, profileArrow("Previous Team", page, pageCount));
		}

		if (page < pageCount - 1) {
			display.setItem(TeamProfileMenu.NEXT_SLOT, profileArrow("Next Team", page + 2, pageCount));
		}

		ItemStack info = new ItemStack(page == 0 ? Items.NAME_TAG : Items.ENDER_EYE);

		info.set(DataComponents.ITEM_NAME, Component.literal(shownTeam.name).withStyle(shownTeam.color.formatting()));

		List<Component> infoLore = new ArrayList<>();

		infoLore.add(Component.literal(shownTeam.members.size() + " team members").withStyle(ChatFormatting.GRAY));

		if (page > 0) {
			infoLore.add(
				Component.literal("Allied with " + rootTeam.name)
					.withStyle(ChatFormatting.LIGHT_PURPLE)
			);
		}

		infoLore.add(Component.literal("Page " + (page + 1) + " of " + pageCount)
			.withStyle(ChatFormatting.DARK_GRAY));

		info.set(DataComponents.LORE, new ItemLore(infoLore));
		display.setItem(TeamProfileMenu.INFO_SLOT, info);

		List<MemberRecord> members = shownTeam.members.values().stream()
			.sorted(Comparator.comparingInt((MemberRecord member) -> member.role.ordinal())
				.thenComparing(member -> member.name.toLowerCase(Locale.ROOT)))
			.toList();

		// Up to 9 members share one row. More are split with the first row taking the larger half:
		// 13 members give (13 + 1) / 2 = 7 in the first row and 6 in the second.
		int firstRowCount = Math.min(9, (members.size() + 1) / 2);

		if (members.size() <= 9) {
			firstRowCount = members.size();
		}

		putProfileHeads(display, members.subList(0, firstRowCount), 9);

		if (firstRowCount < members.size()) {
			putProfileHeads(display, members.subList(firstRowCount, members.size()), 18);
		}

		return display;
	}

	/**
	 * Centers the heads in a 9-slot row by starting (9 - count) / 2 slots in. For example, 7 heads
	 * at rowStart 9 fill slots 10 to 16, and 6 heads at rowStart 18 fill 19 to 24.
	 */
	private void putProfileHeads(SimpleContainer display, List<MemberRecord> members, int rowStart) {
		int slot = rowStart + (9 - members.size()) / 2;

		for (MemberRecord member : members) {
			ItemStack head = new ItemStack(Items.PLAYER_HEAD);

			// The head's profile is left unresolved and built from the stored member name only.
			head.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(member.name));
			head.set(DataComponents.ITEM_NAME, Component.literal(member.name).withStyle(ChatFormatting.WHITE));

			boolean online = this.server.getPlayerList().getPlayer(member.id) != null;

			head.set(DataComponents.LORE, new ItemLore(List.of(
				Component.literal(member.role.displayName()).withStyle(ChatFormatting.GRAY),
				Component.literal(online ? "Online" : "Offline")
					.withStyle(online ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
			)));

			display.setItem(slot++, head);
		}
	}

	private static ItemStack profileArrow(String name, int targetPage, int pageCount) {
		ItemStack arrow = new ItemStack(Items.ARROW);

		arrow.set(DataComponents.ITEM_NAME, Component.literal(name).withStyle(ChatFormatting.AQUA));
		arrow.set(DataComponents.LORE, new ItemLore(List.of(
			Component.literal("Open page " + targetPage + " of " + pageCount).withStyle(ChatFormatting.GRAY)
		)));

		return arrow;
	}

	/**
	 * Sends to members who are online right now; offline members miss the message, as nothing is
	 * queued.
	 */
	private void broadcast(TeamRecord team, Component message) {
		for (MemberRecord member : team.members.values()) {
			ServerPlayer online = this.server.getPlayerList().getPlayer(member.id);

			if (online != null) {
				online.sendSystemMessage(message);
			}
		}
	}

	/**
	 * The JOIN and DENY buttons carry the team id rather than its name. The lookups here try a
	 * UUID before any name, so the buttons still point to the same team after a rename.
	 */
	private void sendInviteMessage(ServerPlayer target, ServerPlayer inviter, TeamRecord team) {
		target.sendSystemMessage(Component.literal(inviter.getName().getString()).withStyle(ChatFormatting.AQUA)
			.append(Component.literal(" invited you to join ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(team.name).withStyle(team.color.formatting()))
			.append(Component.literal(" "))
			.append(inviteButton(
				"[JOIN]",
				ChatFormatting.GREEN,
				"/team join " + team.id,
				"Join " + team.name
			))
			.append(Component.literal(" "))
			.append(inviteButton(
				"[DENY]",
				ChatFormatting.RED,
				"/team deny " + team.id,
				"Decline this invite"
			)));
	}

	/**
	 * Sent to every online member of the target team, although only its owner can act on the
	 * buttons.
	 */
	private void sendAllianceRequestMessage(TeamRecord target, TeamRecord requestingTeam) {
		MutableComponent message = teamPrefix(requestingTeam)
			.append(Component.literal(" requested an alliance. ").withStyle(ChatFormatting.GRAY))
			.append(inviteButton(
				"[ACCEPT]",
				ChatFormatting.GREEN,
				"/team alliance accept " + requestingTeam.id,
				"Accept the alliance request"
			))
			.append(Component.literal(" "))
			.append(inviteButton(
				"[DECLINE]",
				ChatFormatting.RED,
				"/team alliance decline " + requestingTeam.id,
				"Decline the alliance request"
			));

		broadcast(target, message);
	}

	private MutableComponent inviteButton(
		String label,
		ChatFormatting color,
		String command,
		String hoverText
	) {
		return Component.literal(label).withStyle(style -> style
			.withColor(color)
			.withBold(true)
			.withClickEvent(new ClickEvent.RunCommand(command))
			.withHoverEvent(new HoverEvent.ShowText(Component.literal(hoverText)))
		);
	}

	private void syncDiscordTeam(TeamRecord team) {
		DiscordTeamSync.get(this.server).syncTeam(snapshot(team));
	}

	/**
	 * The snapshot is taken before removal so markTeamDisbanded still gets the team's last name
	 * and members. References in other teams are cleared, then the claim and storage for the team
	 * id are removed and the file is saved.
	 */
	private void removeTeam(TeamRecord team) {
		DiscordTeamSync.TeamSnapshot snapshot = snapshot(team);

		this.teams.remove(team.id);

		for (TeamRecord otherTeam : this.teams.values()) {
			otherTeam.allies.remove(team.id);
			otherTeam.allianceInvites.remove(team.id);
		}

		TeamClaimManager.get(this.server).removeClaimForTeam(team.id);
		TeamStorageManager.get(this.server).remove(team.id);
		save();
		DiscordTeamSync.get(this.server).markTeamDisbanded(snapshot);
	}

	/**
	 * Lists member names by role ordinal and includes the current member limit, so a change to the
	 * limit shows up on the next sync.
	 */
	private DiscordTeamSync.TeamSnapshot snapshot(TeamRecord team) {
		List<String> members = team.members.values().stream()
			.sorted(Comparator.comparingInt(member -> member.role.ordinal()))
			.map(member -> member.name)
			.toList();

		return new DiscordTeamSync.TeamSnapshot(team.id, team.name, members, memberLimit());
	}

	/**
	 * A missing file is created by saving the empty map. Bad team entries are skipped one by one,
	 * but a failure outside them, such as a root that is not an object, clears all teams and
	 * passes the path to AtomicFiles.keepUnreadableCopy.
	 */
	private void read() {
		if (!Files.exists(this.path)) {
			save();

			return;
		}

		try (Reader reader = Files.newBufferedReader(this.path)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			JsonArray array = root.has("teams") ? root.getAsJsonArray("teams") : new JsonArray();
			Set<String> names = new HashSet<>();
			Set<UUID> assignedPlayers = new HashSet<>();

			for (JsonElement element : array) {
				if (!element.isJsonObject()) {
					ThoriumSMP.LOGGER.warn("Skipped an invalid team entry while loading {}.", this.path);

					continue;
				}

				TeamRecord team = parseTeam(element.getAsJsonObject(), assignedPlayers);

				// Entries are taken in file order. A later team whose lowercased name repeats an
				// earlier one is dropped, and players already placed in an earlier team are passed
				// in so parseTeam leaves them out.
				if (team != null && names.add(team.name.toLowerCase(Locale.ROOT))) {
					this.teams.put(team.id, team);
					assignedPlayers.addAll(team.members.keySet());
				}
			}

			// Alliance links may point to removed teams or break the cap after loading, so they
			// are repaired and saved only when that changed something.
			if (reconcileAlliances()) {
				save();
			}
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error("Could not read team data from {}.", this.path, exception);
			this.teams.clear();
			AtomicFiles.keepUnreadableCopy(this.path);
		}
	}

	/**
	 * Any missing or malformed required field (id, name, color, owner, members, a role) throws and
	 * is caught below. The whole entry then yields null, as does a team whose owner is no longer
	 * among its members.
	 */
	private TeamRecord parseTeam(JsonObject json, Set<UUID> assignedPlayers) {
		try {
			UUID id = UUID.fromString(json.get("id").getAsString());
			String name = json.get("name").getAsString();
			TeamColor color = TeamColor.fromId(json.get("color").getAsString()).orElseThrow();
			UUID owner = UUID.fromString(json.get("owner").getAsString());
			TeamRecord team = new TeamRecord(id, name, color, owner);

			team.friendlyFire = json.has("friendlyFire") && json.get("friendlyFire").getAsBoolean();

			for (JsonElement memberElement : json.getAsJsonArray("members")) {
				JsonObject memberJson = memberElement.getAsJsonObject();
				UUID memberId = UUID.fromString(memberJson.get("id").getAsString());

				// A player already in an earlier team keeps that place. This entry silently leaves
				// them out, which can drop a team whose owner was left out this way.
				if (assignedPlayers.contains(memberId)) {
					continue;
				}

				TeamRole role = TeamRole.valueOf(memberJson.get("role").getAsString());

				team.members.put(memberId, new MemberRecord(memberId, memberJson.get("name").getAsString(), role));
			}

			if (!team.members.containsKey(owner)) {
				return null;
			}

			// The owner's stored role is forced to OWNER, so team.owner and the member roles agree
			// after loading.
			team.members.get(owner).role = TeamRole.OWNER;

			if (json.has("invites")) {
				for (JsonElement inviteElement : json.getAsJsonArray("invites")) {
					JsonObject invite = inviteElement.getAsJsonObject();
					team.invites.put(
						UUID.fromString(invite.get("id").getAsString()),
						invite.get("name").getAsString()
					);
				}
			}

			// A team loaded at or above the current limit loses its pending invites, as joinTeam
			// does when a team fills.
			if (team.members.size() >= memberLimit()) {
				team.invites.clear();
			}

			if (json.has("base")) {
				JsonObject base = json.getAsJsonObject("base");

				team.base = new BaseRecord(
					base.get("dimension").getAsString(),
					base.get("x").getAsInt(),
					base.get("y").getAsInt(),
					base.get("z").getAsInt()
				);
			}

			readTeamIds(json, "allies", team.allies);
			readTeamIds(json, "allianceInvites", team.allianceInvites);
			return team;
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.warn("Skipped invalid team entry while loading {}.", this.path, exception);

			return null;
		}
	}

	/**
	 * A missing key or a value that is not an array leaves the destination empty. Strings that are
	 * not valid UUIDs are skipped one at a time.
	 */
	private static void readTeamIds(JsonObject json, String key, Set<UUID> destination) {
		if (!json.has(key) || !json.get(key).isJsonArray()) {
			return;
		}

		for (JsonElement element : json.getAsJsonArray(key)) {
			try {
				destination.add(UUID.fromString(element.getAsString()));
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	/**
	 * Rebuilds alliances from the loaded links. Every link to another existing team becomes an
	 * unordered pair, so one-sided links turn mutual. Pairs are then taken in sortKey order, and a
	 * pair is kept only if neither team is already matched. Returns whether anything changed.
	 */
	private boolean reconcileAlliances() {
		Map<UUID, Set<UUID>> previous = new LinkedHashMap<>();

		for (TeamRecord team : this.teams.values()) {
			previous.put(team.id, Set.copyOf(team.allies));
		}

		// AlliancePair.of orders the two ids, so A listing B and B listing A produce one equal
		// record and the set keeps it once.
		Set<AlliancePair> candidates = new java.util.HashSet<>();

		for (TeamRecord team : this.teams.values()) {
			for (UUID allyId : team.allies) {
				if (!allyId.equals(team.id) && this.teams.containsKey(allyId)) {
					candidates.add(AlliancePair.of(team.id, allyId));
				}
			}

			team.allies.clear();
		}

		Set<UUID> matchedTeams = new java.util.HashSet<>();

		// Greedy matching: if team A lists both B and C, only the pair with the smaller sortKey is
		// kept, and the other link is dropped from both sides.
		candidates.stream()
			.sorted(Comparator.comparing(AlliancePair::sortKey))
			.forEach(pair -> {
				if (!matchedTeams.contains(pair.first()) && !matchedTeams.contains(pair.second())) {
					matchedTeams.add(pair.first());
					matchedTeams.add(pair.second());
					this.teams.get(pair.first()).allies.add(pair.second());
					this.teams.get(pair.second()).allies.add(pair.first());
				}
			});

		boolean changed = this.teams.values().stream()
			.anyMatch(team -> !team.allies.equals(previous.getOrDefault(team.id, Set.of())));

		for (TeamRecord team : this.teams.values()) {
			// Then it removes alliance requests that point to the team itself, a missing team, an
			// existing ally, or a team on either side that has already used its alliance slot.
			changed |= team.allianceInvites.removeIf(
				id -> id.equals(team.id)
					|| !this.teams.containsKey(id)
					|| team.allies.contains(id)
					|| team.allies.size() >= MAX_ALLIANCES_PER_TEAM
					|| this.teams.get(id).allies.size() >= MAX_ALLIANCES_PER_TEAM
			);
		}

		return changed;
	}

	/**
	 * Writes the complete state every time rather than a change set. An IOException is logged and
	 * not thrown, so the in-memory state stays as changed even when the write fails.
	 */
	private void save() {
		JsonObject root = new JsonObject();
		JsonArray array = new JsonArray();

		for (TeamRecord team : this.teams.values()) {
			JsonObject json = new JsonObject();

			json.addProperty("id", team.id.toString());
			json.addProperty("name", team.name);
			json.addProperty("color", team.color.id());
			json.addProperty("owner", team.owner.toString());
			json.addProperty("friendlyFire", team.friendlyFire);

			JsonArray members = new JsonArray();

			for (MemberRecord member : team.members.values()) {
				JsonObject memberJson = new JsonObject();

				memberJson.addProperty("id", member.id.toString());
				memberJson.addProperty("name", member.name);
				memberJson.addProperty("role", member.role.name());
				members.add(memberJson);
			}

			json.add("members", members);

			JsonArray invites = new JsonArray();

			team.invites.forEach((id, name) -> {
				JsonObject invite = new JsonObject();

				invite.addProperty("id", id.toString());
				invite.addProperty("name", name);
				invites.add(invite);
			});

			json.add("invites", invites);

			JsonArray allies = new JsonArray();

			team.allies.forEach(allyId -> allies.add(allyId.toString()));
			json.add("allies", allies);

			JsonArray allianceInvites = new JsonArray();

			team.allianceInvites.forEach(teamId -> allianceInvites.add(teamId.toString()));
			json.add("allianceInvites", allianceInvites);

			if (team.base != null) {
				JsonObject base = new JsonObject();

				base.addProperty("dimension", team.base.dimension);
				base.addProperty("x", team.base.x);
				base.addProperty("y", team.base.y);
				base.addProperty("z", team.base.z);
				json.add("base", base);
			}

			array.add(json);
		}

		root.add("teams", array);

		try {
			AtomicFiles.write(this.path, writer -> GSON.toJson(root, writer));
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not save team data to {}.", this.path, exception);
		}
	}

	public record TeamMembership(UUID teamId, String teamName, TeamColor color, TeamRole role) {
		/**
		 * True when the setting lets all members manage the claim, or when this role is one that
		 * can invite and kick.
		 */
		public boolean canManageClaim(boolean membersCanManage) {
			return membersCanManage || this.role.canInviteAndKick();
		}
	}

	public record TeamInfo(UUID teamId, String teamName, TeamColor color) {
	}

	public record TeamRewardTarget(UUID teamId, String teamName, int memberCount) {
	}

	public record TeamRewardMember(UUID playerId, String playerName) {
	}

	/**
	 * Read from AdminState on every call, so a changed limit applies to the next invite, join or
	 * load without a restart.
	 */
	private int memberLimit() {
		return AdminState.get(this.server).teamMemberLimit();
	}

	/**
	 * Mutable record of one team. invites maps an invited player's id to the name they had when
	 * invited, allies holds allied team ids, and allianceInvites holds the ids of teams that
	 * requested an alliance with this one.
	 */
	private static final class TeamRecord {
		private final UUID id;
		private String name;
		private TeamColor color;
		private UUID owner;
		private final Map<UUID, MemberRecord> members = new LinkedHashMap<>();
		private final Map<UUID, String> invites = new LinkedHashMap<>();
		private final Set<UUID> allies = new HashSet<>();
		private final Set<UUID> allianceInvites = new HashSet<>();
		private boolean friendlyFire;
		private BaseRecord base;

		private TeamRecord(UUID id, String name, TeamColor color, UUID owner) {
			this.id = id;
			this.name = name;
			this.color = color;
			this.owner = owner;
		}
	}

	/**
	 * The name is mutable so refreshKnownName can follow renames; the role is mutable for
	 * promotion, demotion and ownership changes.
	 */
	private static final class MemberRecord {
		private final UUID id;
		private String name;
		private TeamRole role;

		private MemberRecord(UUID id, String name, TeamRole role) {
			this.id = id;
			this.name = name;
			this.role = role;
		}
	}

	/**
	 * Stores the dimension as its identifier string so it can be saved to and read from JSON.
	 */
	private record BaseRecord(String dimension, int x, int y, int z) {
	}

	private record AlliancePair(UUID first, UUID second) {
		/**
		 * Orders the two ids with UUID.compareTo, so a pair built from either direction is the
		 * same record.
		 */
		private static AlliancePair of(UUID first, UUID second) {
			return first.compareTo(second) <= 0
				? new AlliancePair(first, second)
				: new AlliancePair(second, first);
		}

		/**
		 * Joins the two id strings with a colon. This fixes the order in which reconcileAlliances
		 * considers pairs, so repeated loads of the same data keep the same alliances.
		 */
		private String sortKey() {
			return this.first + ":" + this.second;
		}
	}
}

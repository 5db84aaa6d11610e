/*
 * Runs team land claims for a Minecraft server, where each team may own one claim centred on a
 * Claim Beacon block that protects a square column around it while it has fuel. Fabric event
 * hooks, registered once, send block breaks, block use and item use to the manager of the running
 * server, which applies the protection rules below. The end-of-tick hook burns fuel every 20
 * ticks, pushes border packets to clients every 40 ticks and saves when data has changed. All
 * state lives in one map of claims keyed by team id and one set of players who hide borders, both
 * kept in a pretty-printed JSON file in the world folder. That file is read when the manager is
 * first fetched for a server.
 */
package com.jalsaza.claim;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.network.payload.ClaimBordersS2CPayload;
import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.team.TeamManager;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Holds all team claims for one server and decides what players may do inside them; commands and
 * menus call its public methods, which report the outcome as a message string, with an empty
 * string meaning success where a caller needs to tell the two apart.
 */
public final class TeamClaimManager {
    /**
     * One shared Gson instance with pretty printing, so the saved claim file stays readable by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "thoriumsmp_claims.json";

    /**
     * Highest claim level; levels run from 1 to this value and also index CLAIM_RADII and
     * MAP_COSTS.
     */
    public static final int MAX_LEVEL = 7;
    /**
     * Half-width of a claim square for each level, indexed by level; level 1 reaches 24 blocks
     * from the beacon on X and Z, level 7 reaches 208. Index 0 is never used because levels start
     * at 1.
     */
    private static final int[] CLAIM_RADII = {0, 24, 40, 64, 88, 120, 160, 208};
    /**
     * Maps needed to go up from a level, indexed by the current level: level 1 to 2 costs 4 Maps,
     * level 3 to 4 costs 32. The entry for level 7 is never charged because upgrades stop at
     * MAX_LEVEL.
     */
    private static final int[] MAP_COSTS = {0, 4, 12, 32, 64, 64, 64, 0};
    /**
     * Extra gap, in blocks, kept between two claims on top of both radii when testing for overlap.
     */
    private static final int CLAIM_MARGIN = 12;
    /**
     * Upper bound applied to stored fuel units when loading: 30 days counted in seconds,
     * 2,592,000.
     */
    private static final int MAX_FUEL_UNITS = 30 * 24 * 60 * 60;
    /**
     * Fuel burns one unit per fuel step and a step runs every 20 server ticks, so at the standard
     * 20 ticks per second one unit lasts one second.
     */
    private static final int FUEL_TICK_INTERVAL = 20;
    private static final int BORDER_TICK_INTERVAL = 40;
    private static final int SAVE_TICK_INTERVAL = 200;
    /**
     * Low-fuel toasts fire once remaining fuel, counted in seconds, falls to 1,800 (30 minutes) or
     * less.
     */
    private static final int LOW_FUEL_WARNING_SECONDS = 30 * 60;

    /**
     * Fuel units, counted in seconds, that one item of each kind adds; coal gives 3,600 (one
     * hour), a lava bucket 12 hours and a Nexus Battery 120 hours. Any item missing from this map
     * cannot fuel a claim.
     */
    private static final Map<Item, Integer> FUEL_VALUES = Map.of(
            Items.COAL, 3_600,
            Items.CHARCOAL, 3_600,
            Items.COAL_BLOCK, 10 * 3_600,
            Items.DRIED_KELP_BLOCK, 2 * 3_600,
            Items.BLAZE_POWDER, 45 * 60,
            Items.BLAZE_ROD, 3 * 3_600,
            Items.LAVA_BUCKET, 12 * 3_600,
            ModItems.NEXUS_BATTERY, 120 * 3_600
    );

    /**
     * The single live manager; get replaces it whenever it belongs to a different server object,
     * so a new world never sees the last world's claims. It is volatile so a swap is seen by every
     * thread.
     */
    private static volatile TeamClaimManager current;
    /**
     * Guards initializeEvents so the listeners are registered once per JVM, whatever number of
     * servers start.
     */
    private static boolean eventsRegistered;

    private final MinecraftServer server;
    private final Path path;
    /**
     * Claims keyed by team id; the key always equals the record's teamId, which is how each team
     * is held to one claim. Insertion order decides which claim wins in first-match lookups and
     * the order entries are saved in.
     */
    private final Map<UUID, ClaimRecord> claims = new LinkedHashMap<>();
    /**
     * Players who turned off border drawing for themselves; saved to disk so the choice survives
     * restarts.
     */
    private final Set<UUID> hiddenBorderPlayers = new LinkedHashSet<>();
    /**
     * Set by every change to claims or fuel; the tick loop saves only while this is true, and save
     * clears it only after a successful write.
     */
    private boolean dirty;
    private int fuelTimer;
    private int borderTimer;

    /**
     * Resolves the save file in the root of the world folder; callers go through load or get,
     * which also read the file.
     */
    private TeamClaimManager(MinecraftServer server) {
        this.server = server;
        this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    /**
     * Returns the cached manager, or reads a fresh one from disk when none exists or the cache was
     * built for another server instance.
     */
    public static TeamClaimManager get(MinecraftServer server) {
        TeamClaimManager manager = current;
        if (manager == null || manager.server != server) {
            manager = load(server);
        }
        return manager;
    }

    /**
     * Builds a manager, fills it from the save file (creating the file if absent) and makes it the
     * current one.
     */
    public static TeamClaimManager load(MinecraftServer server) {
        TeamClaimManager manager = new TeamClaimManager(server);
        manager.read();
        current = manager;
        return manager;
    }

    /**
     * Writes pending data and drops the cached manager, but only if it belongs to this server, so
     * a late call for an old server cannot clear a newer one.
     */
    public static void clear(MinecraftServer server) {
        if (current == null || current.server != server) return;
        current.save();
        current = null;
    }

    /**
     * Hooks claim rules into Fabric events. Each listener looks up the manager with get at call
     * time instead of capturing one, so the hooks keep working after the server changes.
     */
    public static void initializeEvents() {
        if (eventsRegistered) return;
        eventsRegistered = true;

        // Every server tick runs fuel, border and save timers on the current manager.
        ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
        // BEFORE listeners return false to cancel a break, so the result of blocksBreak is
        // negated; breaks by non-server players are never cancelled here.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                !(player instanceof ServerPlayer serverPlayer) || !get(serverPlayer.level().getServer()).blocksBreak(serverPlayer, level, pos, true));
        UseBlockCallback.EVENT.register(TeamClaimManager::handleBlockUse);
        ItemEvents.USE_ON.register(TeamClaimManager::handleItemUseOn);
        UseItemCallback.EVENT.register(TeamClaimManager::handleItemUse);
    }

    /**
     * Checks, in order, feature switches, team membership, owner or officer role, that the team
     * has no claim yet, that the spot is outside every claim (fuelled or not), and that a level-1
     * claim here would keep its distance from admin and team claims. Returns an empty string when
     * placement is allowed, otherwise the first reason it fails.
     */
    public String validateClaimPlacement(ServerPlayer player, Level level, BlockPos pos) {
        if (!featureEnabled(ServerFeature.TEAMS) || !featureEnabled(ServerFeature.TEAM_CLAIMS)) {
            return "Team claims are disabled.";
        }
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) return "Join a team first.";
        if (!membership.get().role().canInviteAndKick()) return "Team owners and officers only.";
        if (claims.containsKey(membership.get().teamId())) return "Your team already has a claim.";

        // Uses inactive claims too (activeOnly is false), so an unfuelled claim still reserves its
        // land against new beacons.
        if (findClaimAt(level, pos, false).isPresent()) {
            return "Inside another team's claim.";
        }
        // A new claim is always tested at the level-1 radius, the size it starts at.
        if (AdminClaimManager.get(server).overlaps(level, pos, CLAIM_RADII[1])) {
            return "Too close to an admin claim.";
        }
        if (overlapsClaim(level, pos, CLAIM_RADII[1])) {
            return "Too close to another claim.";
        }
        return "";
    }

    /**
     * Registers a claim at the beacon position after validation passes; the record starts at level
     * 1 with no fuel, so with fuel enabled it gives no protection until fuel is added.
     */
    public String createClaim(ServerPlayer player, Level level, BlockPos pos) {
        String error = validateClaimPlacement(player, level, pos);
        if (!error.isEmpty()) {
            return error;
        }
        // Cannot throw in practice because validateClaimPlacement already returned an error when
        // the player has no team.
        var membership = TeamManager.get(server).membershipOf(player.getUUID()).orElseThrow();

        ClaimRecord claim = new ClaimRecord(
                membership.teamId(),
                level.dimension().identifier().toString(),
                pos.getX(),
                pos.getY(),
                pos.getZ()
        );
        // Writes to disk at once instead of waiting for the timed save, so a crash right after
        // placement does not lose the claim.
        claims.put(claim.teamId, claim);
        dirty = true;
        save();
        return "Claim created for " + membership.teamName() + ". Add fuel to activate its protections.";
    }

    /**
     * Sends the player's team claim details as chat lines, or returns why it cannot.
     */
    public String showInfo(ServerPlayer player) {
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) {
            return "You are not in a team.";
        }
        ClaimRecord claim = claims.get(membership.get().teamId());
        if (claim == null) {
            return "No team claim. Place a Claim Beacon.";
        }
        sendClaimInfo(player, claim);
        return "Claim info sent.";
    }

    /**
     * Hands out a Claim Beacon item to an owner or officer whose team has no claim and who is not
     * already carrying one, so each eligible player holds at most one unused beacon at a time.
     */
    public String giveClaimBeacon(ServerPlayer player) {
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) {
            return "Join a team first.";
        }
        if (!membership.get().role().canInviteAndKick()) {
            return "Team owners and officers only.";
        }
        if (claims.containsKey(membership.get().teamId())) {
            return "Your team already has a claim.";
        }
        // Scans every inventory slot for a beacon item before giving a new one.
        if (hasClaimBeacon(player)) {
            return "Place the Claim Beacon you already have.";
        }
        player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.CLAIM_BEACON));
        return "Claim Beacon given. Place at your base.";
    }

    /**
     * Builds the claim section of the team panel packet; fuel is the total of the burning item
     * plus everything queued, not just the current burn.
     */
    public Optional<TeamPanelS2CPayload.ClaimView> createClaimView(UUID teamId) {
        ClaimRecord claim = claims.get(teamId);
        if (claim == null) return Optional.empty();
        return Optional.of(new TeamPanelS2CPayload.ClaimView(
                claim.active(),
                claim.level,
                claim.radius(),
                claim.x,
                claim.y,
                claim.z,
                claim.dimension,
                fuelSeconds(claim),
                claim.pvpEnabled,
                claim.griefingProtected,
                claim.mobGriefingProtected,
                claim.membersCanManage
        ));
    }

    /**
     * Moves one fuel item from the player's hand into the beacon's Fuel Bay; the player must be
     * within reach of the beacon.
     */
    public String addFuelFromHand(ServerPlayer player) {
        ClaimRecord claim = teamClaimFor(player).orElse(null);
        if (claim == null) {
            return "Your team has no claim.";
        }
        // Distance check comes before any item is touched, so nothing is taken when the player is
        // too far away.
        if (!nearBeacon(player, claim)) {
            return "Stand near your Claim Beacon to add fuel.";
        }
        // Main hand is checked before off hand; the returned stack is the live one in the hand, so
        // addFuel's shrink takes the item from the player.
        var stack = heldStack(player, FUEL_VALUES::containsKey);
        if (stack.isEmpty()) {
            return "Hold coal, kelp, blaze fuel, lava or a Battery.";
        }
        return addFuel(player, claim, stack);
    }

    /**
     * Kept as a separate entry point for callers asking for the fuel screen; it opens the same
     * claim menu.
     */
    public String openFuelMenu(ServerPlayer player) {
        return openClaimMenu(player);
    }

    /**
     * Opens the claim screen for any member of the claim's team. The menu works on the claim's own
     * inventory object and a live data view, so items moved in the screen go straight into the
     * claim and the numbers shown follow the claim as it changes.
     */
    public String openClaimMenu(ServerPlayer player) {
        if (!featureEnabled(ServerFeature.TEAMS) || !featureEnabled(ServerFeature.TEAM_CLAIMS)) {
            return "Team claims are disabled.";
        }
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) {
            return "You are not in a team.";
        }
        ClaimRecord claim = teamClaimFor(player).orElse(null);
        if (claim == null) {
            return "Your team has no claim.";
        }
        var openData = new ClaimMenu.OpenData(membership.get().teamName(), claim.x, claim.y, claim.z, claim.dimension);
        var data = createMenuData(player, claim);
        // The extended provider sends openData to the client along with the menu, letting the
        // client screen show team name and beacon position before any slot data arrives.
        player.openMenu(new ExtendedMenuProvider<>() {
            @Override
            public ClaimMenu.OpenData getScreenOpeningData(ServerPlayer menuPlayer) {
                return openData;
            }

            @Override
            public Component getDisplayName() {
                return Component.translatable("screen.thoriumsmp.team.claim.title");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                // Passes the claim's inventory itself, not a copy, so the menu and fuel burning
                // act on the same slots.
                return new ClaimMenu(id, inventory, openData, claim.inventory, data);
            }
        });
        return "";
    }

    /**
     * Spends Maps held in hand to raise the claim by one level; all Maps for the step must sit in
     * the single stack in the chosen hand.
     */
    public String upgradeFromHand(ServerPlayer player) {
        ClaimRecord claim = teamClaimFor(player).orElse(null);
        if (claim == null) {
            return "Your team has no claim.";
        }
        if (!nearBeacon(player, claim)) {
            return "Stand near your Claim Beacon to upgrade.";
        }
        // Only plain empty Maps count, not filled maps.
        var stack = heldStack(player, item -> item == Items.MAP);
        if (stack.isEmpty()) {
            return "Hold enough Maps to upgrade.";
        }
        return upgradeClaim(player, claim, stack);
    }

    /**
     * The three settings toggles share toggleSetting, which checks permission, flips one flag,
     * saves and builds the reply from the flag's new value.
     */
    public String togglePvP(ServerPlayer player) {
        return toggleSetting(player, "PvP", claim -> claim.pvpEnabled = !claim.pvpEnabled, claim -> claim.pvpEnabled ? "enabled" : "disabled");
    }

    public String toggleGriefing(ServerPlayer player) {
        return toggleSetting(player, "Griefing protection", claim -> claim.griefingProtected = !claim.griefingProtected, claim -> claim.griefingProtected ? "enabled" : "disabled");
    }

    public String toggleMobGriefing(ServerPlayer player) {
        return toggleSetting(player, "Mob griefing protection", claim -> claim.mobGriefingProtected = !claim.mobGriefingProtected, claim -> claim.mobGriefingProtected ? "enabled" : "disabled");
    }

    /**
     * Flips whether ordinary members may manage the claim. It uses the stricter owner/officer
     * check so members cannot give themselves this right.
     */
    public String toggleMemberManagement(ServerPlayer player) {
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) {
            return "You are not in a team.";
        }
        ClaimRecord claim = claims.get(membership.get().teamId());
        if (claim == null) {
            return "Your team has no claim.";
        }
        // Operators also pass this check.
        if (!canControlClaimAccess(player, claim)) {
            return "Team owners and officers only.";
        }
        claim.membersCanManage = !claim.membersCanManage;
        dirty = true;
        save();
        return "Member claim setting access is now "
                + (claim.membersCanManage ? "members allowed." : "owners/officers only.");
    }

    /**
     * Flips border drawing for one player: remove returns true when the player was hidden, so this
     * call shows borders again, otherwise the player is added and borders are hidden. The new
     * state is saved and pushed to all clients at once.
     */
    public String toggleBorderVisibility(ServerPlayer player) {
        boolean hidden;
        if (hiddenBorderPlayers.remove(player.getUUID())) {
            hidden = false;
        } else {
            hiddenBorderPlayers.add(player.getUUID());
            hidden = true;
        }
        dirty = true;
        save();
        syncBordersNow();
        return hidden
                ? "Claim borders are now hidden for you."
                : "Claim borders are now visible for you.";
    }

    /**
     * Lets the team owner give an outsider build and block-use rights in the claim. The target
     * must be online so the UUID and current name can be stored together; trusting the same player
     * again only refreshes the stored name.
     */
    public String trustPlayer(ServerPlayer owner, String targetName) {
        ClaimRecord claim = claimForTrustCommand(owner).orElse(null);
        if (claim == null) return trustCommandError(owner);
        ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
        if (target == null) return "Player must be online.";
        if (target.getUUID().equals(owner.getUUID())) return "You already have access to your own claim.";
        if (TeamManager.get(server).isTeamMember(claim.teamId, target.getUUID())) {
            return target.getName().getString() + " is already on your team.";
        }
        // The stored name is what untrustPlayer and the trust list use when the player is offline.
        claim.trustedPlayers.put(target.getUUID(), target.getName().getString());
        dirty = true;
        save();
        return "Trusted " + target.getName().getString() + " for your team's claim.";
    }

    /**
     * Removes trust by online lookup first, then by stored name, so players who are offline or
     * have left can still be removed.
     */
    public String untrustPlayer(ServerPlayer owner, String targetName) {
        ClaimRecord claim = claimForTrustCommand(owner).orElse(null);
        if (claim == null) return trustCommandError(owner);
        ServerPlayer target = server.getPlayerList().getPlayerByName(targetName);
        // Only counts as a match when the online player was actually on this claim's list;
        // otherwise it falls through to the name search.
        if (target != null && claim.trustedPlayers.remove(target.getUUID()) != null) {
            dirty = true;
            save();
            return "Removed " + target.getName().getString() + " from your claim trust list.";
        }
        // Offline players are matched by their stored name.
        var iterator = claim.trustedPlayers.entrySet().iterator();
        // The first entry whose stored name matches, ignoring case, is removed and the search
        // stops; removal goes through the iterator so the map is not changed under the loop.
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue().equalsIgnoreCase(targetName)) {
                String name = entry.getValue();
                iterator.remove();
                dirty = true;
                save();
                return "Removed " + name + " from your claim trust list.";
            }
        }
        return "That player is not trusted in your claim.";
    }

    /**
     * Lists trusted outsiders by stored name in the order they were trusted. Any team member may
     * view the list, unlike trust and untrust which need the owner.
     */
    public String showTrustedPlayers(ServerPlayer owner) {
        ClaimRecord claim = teamClaimFor(owner).orElse(null);
        if (claim == null) return "Your team has no claim.";
        if (claim.trustedPlayers.isEmpty()) return "Your team claim has no trusted outsiders.";
        return "Trusted outsiders: " + String.join(", ", claim.trustedPlayers.values()) + ".";
    }

    /**
     * Deletes the player's team claim when canManage allows it. The Fuel Bay contents are dropped
     * and the beacon cleared only when the level exists and the beacon block is still at the
     * centre; the record is removed either way.
     */
    public String removeClaim(ServerPlayer player) {
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) {
            return "You are not in a team.";
        }
        ClaimRecord claim = claims.get(membership.get().teamId());
        if (claim == null) {
            return "Your team has no claim.";
        }
        if (!canManage(player, claim)) {
            return "You cannot remove this claim.";
        }
        // levelFor returns null when no loaded level has the stored dimension, in which case only
        // the record is removed.
        ServerLevel level = levelFor(claim.dimension);
        if (level != null && level.getBlockState(claim.center()).is(ModBlocks.CLAIM_BEACON)) {
            Containers.dropContents(level, claim.center(), claim.inventory);
            level.setBlock(claim.center(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        claims.remove(claim.teamId);
        dirty = true;
        save();
        return "Claim removed.";
    }

    /**
     * Deletes a team's claim without any permission check, dropping its inventory and clearing the
     * beacon in the same way as removeClaim; does nothing when the team has no claim.
     */
    public void removeClaimForTeam(UUID teamId) {
        ClaimRecord claim = claims.remove(teamId);
        if (claim == null) {
            return;
        }
        ServerLevel level = levelFor(claim.dimension);
        if (level != null && level.getBlockState(claim.center()).is(ModBlocks.CLAIM_BEACON)) {
            Containers.dropContents(level, claim.center(), claim.inventory);
            level.setBlock(claim.center(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        dirty = true;
        save();
    }

    /**
     * Public way for outside code to force a write to disk immediately.
     */
    public void saveNow() {
        save();
    }

    /**
     * Clears one player from the hidden-borders set and from every claim's trust list. Disk writes
     * and border resync happen only when something was actually removed.
     */
    public void resetPlayerData(UUID playerId) {
        boolean changed = hiddenBorderPlayers.remove(playerId);
        for (ClaimRecord claim : claims.values()) {
            changed |= claim.trustedPlayers.remove(playerId) != null;
        }
        if (!changed) return;
        dirty = true;
        save();
        syncBordersNow();
    }

    /**
     * PvP is blocked when either the victim or the attacker stands inside an active claim with PvP
     * off, unless CombatTagManager marks the two as current combat opponents. So an attacker
     * outside a no-PvP claim still cannot hit a victim standing inside it.
     */
    public boolean blocksPvP(ServerPlayer attacker, ServerPlayer victim) {
        if (!claimProtectionEnabled()) return false;
        return (findActiveClaimAt(victim.level(), victim.blockPosition()).map(claim -> !claim.pvpEnabled).orElse(false)
                || findActiveClaimAt(attacker.level(), attacker.blockPosition()).map(claim -> !claim.pvpEnabled).orElse(false))
                && !CombatTagManager.areCombatOpponents(attacker, victim);
    }

    /**
     * Blocks non-player block damage inside an active claim with mob griefing protection on;
     * players are always left to the build rules instead.
     */
    public boolean blocksMobGriefing(ServerLevel level, BlockPos pos, Entity source) {
        if (!claimProtectionEnabled()) return false;
        // Player actions are judged by blocksBreak and blocksBuild, not here.
        if (source instanceof Player) return false;
        return findActiveClaimAt(level, pos)
                .map(claim -> claim.mobGriefingProtected)
                .orElse(false);
    }

    /**
     * Right-clicking a block: beacons go to useClaimBeacon, other blocks face the protected-block
     * check. PASS lets vanilla handling go on, FAIL stops it.
     */
    private static InteractionResult handleBlockUse(Player player, Level level, InteractionHand hand, BlockHitResult hitResult) {
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        TeamClaimManager manager = get(serverPlayer.level().getServer());
        BlockPos pos = hitResult.getBlockPos();
        // With claims switched off, beacons are locked against use while every other block acts
        // normally.
        if (!manager.featureEnabled(ServerFeature.TEAM_CLAIMS)) {
            if (level.getBlockState(pos).is(ModBlocks.CLAIM_BEACON)) {
                serverPlayer.sendSystemMessage(
                        Component.literal("Team claims are currently disabled."),
                        true
                );
                return InteractionResult.FAIL;
            }
            return InteractionResult.PASS;
        }
        if (level.getBlockState(pos).is(ModBlocks.CLAIM_BEACON)) {
            return manager.useClaimBeacon(serverPlayer, level, pos, hand);
        }
        if (manager.blocksProtectedBlockUse(serverPlayer, level, pos)) return InteractionResult.FAIL;
        return InteractionResult.PASS;
    }

    /**
     * Returning null from this hook means no verdict, so normal item use goes ahead; FAIL stops
     * it. The Claim Beacon item is skipped so placing it is left to its own handling.
     */
    private static @Nullable InteractionResult handleItemUseOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Non-server and player-less contexts give no verdict.
        if (!(player instanceof ServerPlayer serverPlayer)) return null;
        if (context.getItemInHand().getItem() == ModItems.CLAIM_BEACON) return null;
        TeamClaimManager manager = get(serverPlayer.level().getServer());
        if (manager.blocksTerrainItemUse(serverPlayer, context)) return InteractionResult.FAIL;
        return null;
    }

    /**
     * Handles right-clicking with an item in the air; the only rule here locks Ender Pearls while
     * the player is combat-tagged and the pearl lock feature is on.
     */
    private static InteractionResult handleItemUse(Player player, Level level, InteractionHand hand) {
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        ItemStack stack = player.getItemInHand(hand);
        // All three conditions must hold; the message shows the seconds left on the player's
        // combat tag.
        if (stack.getItem() == Items.ENDER_PEARL
                && AdminState.get(serverPlayer.level().getServer()).isEnabled(ServerFeature.COMBAT_PEARL_LOCK)
                && CombatTagManager.isTagged(serverPlayer)) {
            serverPlayer.sendSystemMessage(Component.literal(
                    "Ender Pearls are disabled for " + CombatTagManager.remainingSeconds(serverPlayer)
                            + "s while you are in PvP combat."
            ).withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /**
     * Decides what a click on a beacon does, in this order: an unlinked beacon only gets a
     * message; a Map is queued for upgrades; a fuel item is queued as fuel; a non-member is told
     * the owner; a member gets the claim menu.
     */
    private InteractionResult useClaimBeacon(ServerPlayer player, Level level, BlockPos pos, InteractionHand hand) {
        ClaimRecord claim = findClaimByBeacon(level, pos).orElse(null);
        if (claim == null) {
            player.sendSystemMessage(Component.literal("This Claim Beacon is not linked to a team.").withStyle(ChatFormatting.GRAY));
            // SUCCESS_SERVER is returned on every path so the click is consumed and vanilla block
            // use does not also run.
            return InteractionResult.SUCCESS_SERVER;
        }
        var stack = player.getItemInHand(hand);
        // Map and fuel deposits are open to anyone clicking; queueMap and addFuel then apply
        // canManage themselves.
        if (stack.getItem() == Items.MAP) {
            player.sendSystemMessage(Component.literal(queueMap(player, claim, stack)).withStyle(ChatFormatting.AQUA));
            return InteractionResult.SUCCESS_SERVER;
        }
        if (FUEL_VALUES.containsKey(stack.getItem())) {
            player.sendSystemMessage(Component.literal(addFuel(player, claim, stack)).withStyle(ChatFormatting.GREEN));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Outsiders get the owner's team name as an action bar message, with a fallback when team
        // info is missing.
        if (!TeamManager.get(server).isTeamMember(claim.teamId, player.getUUID())) {
            String owner = TeamManager.get(server).teamInfo(claim.teamId)
                    .map(TeamManager.TeamInfo::teamName).orElse("Unknown Team");
            player.sendSystemMessage(Component.literal("This Claim Beacon belongs to " + owner + ".").withStyle(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        String result = openClaimMenu(player);
        if (!result.isEmpty()) {
            player.sendSystemMessage(Component.literal(result).withStyle(ChatFormatting.RED));
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Moves one fuel item from the given stack into the Fuel Bay. The data is only marked dirty,
     * so the timed save in tick writes it later.
     */
    private String addFuel(ServerPlayer player, ClaimRecord claim, ItemStack stack) {
        if (!canManage(player, claim)) return "You cannot fuel this claim.";
        if (!isFuel(stack)) return "That item cannot fuel a claim.";
        if (!insertOneFuel(claim.inventory, stack)) return "The Claim Beacon's Fuel Bay is full.";
        // Shrinks the live stack only after insertOneFuel succeeded, so a full bay costs the
        // player nothing.
        stack.shrink(1);
        dirty = true;
        return "Fuel queued.";
    }

    /**
     * Puts one Map into the beacon's Map slot, refusing when the claim is maxed, the slot holds
     * something else or the slot is at its stack limit.
     */
    private String queueMap(ServerPlayer player, ClaimRecord claim, ItemStack stack) {
        if (!canManage(player, claim)) return "You cannot upgrade this claim.";
        if (claim.level >= MAX_LEVEL) return "This claim is already at the maximum size.";
        // The Map slot is read live; growing it changes the inventory directly.
        ItemStack existing = claim.inventory.getItem(ClaimMenu.MAP_SLOT);
        if (!existing.isEmpty() && !existing.is(Items.MAP)) return "The Claim Beacon's Map slot is blocked.";
        if (!existing.isEmpty() && existing.getCount() >= claim.inventory.getMaxStackSize(existing)) {
            return "The Claim Beacon's Map slot is full.";
        }
        if (existing.isEmpty()) {
            // Only one Map is copied in, matching the one taken from the player below.
            claim.inventory.setItem(ClaimMenu.MAP_SLOT, stack.copyWithCount(1));
        } else {
            // Growing a stack in place bypasses the container, so setChanged is called by hand;
            // ClaimInventory.setChanged then tries any upgrade the stored Maps can now pay for.
            existing.grow(1);
            claim.inventory.setChanged();
        }
        stack.shrink(1);
        dirty = true;
        return "Map added to the Claim Beacon.";
    }

    /**
     * Puts exactly one copy of the source item into the fuel slots and reports whether it fit;
     * returns false when every fuel slot is full or holds another item at its stack limit.
     */
    private boolean insertOneFuel(ClaimInventory inventory, ItemStack source) {
        // Prefer topping up a matching stack before using an empty slot.
        for (int index = ClaimMenu.FIRST_FUEL_SLOT; index < ClaimMenu.INPUT_SLOT_COUNT; index++) {
            ItemStack existing = inventory.getItem(index);
            if (ItemStack.isSameItemSameComponents(existing, source)
                    && existing.getCount() < inventory.getMaxStackSize(existing)) {
                existing.grow(1);
                inventory.setChanged();
                return true;
            }
        }
        // Second pass only runs when no matching stack had room.
        for (int index = ClaimMenu.FIRST_FUEL_SLOT; index < ClaimMenu.INPUT_SLOT_COUNT; index++) {
            if (inventory.getItem(index).isEmpty()) {
                inventory.setItem(index, source.copyWithCount(1));
                return true;
            }
        }
        return false;
    }

    /**
     * Spends Maps from the held stack to raise the claim one level, after checking permission, the
     * level cap, the Map count and that the bigger square would not touch another claim. Example:
     * at level 2 it needs 12 Maps and tests a radius of 64.
     */
    private String upgradeClaim(ServerPlayer player, ClaimRecord claim, ItemStack stack) {
        if (!canManage(player, claim)) return "You cannot upgrade this claim.";
        if (claim.level >= MAX_LEVEL) return "This claim is already at the maximum size.";
        // Cost is looked up by the current level, so the step from level 1 to 2 reads MAP_COSTS[1]
        // which is 4.
        int required = MAP_COSTS[claim.level];
        if (stack.getCount() < required) return "Level " + (claim.level + 1) + " requires " + required + " Maps.";
        int nextRadius = CLAIM_RADII[claim.level + 1];
        // The claim's own team id is passed as ignored so the claim is not counted as overlapping
        // itself.
        if (overlapsClaim(levelFor(claim.dimension), claim.center(), nextRadius, claim.teamId)) {
            return "Upgrade would overlap another claim.";
        }

        // Maps are taken only after every check passed; the change is saved at once.
        stack.shrink(required);
        claim.level++;
        dirty = true;
        save();
        return "Claim upgraded to level " + claim.level + " ("
                + (claim.radius() * 2) + " x " + (claim.radius() * 2) + " blocks).";
    }

    /**
     * Shared flow for the settings toggles: find the player's team claim, check canManage, apply
     * the flip, save, then describe the new state.
     */
    private String toggleSetting(ServerPlayer player, String label, ClaimMutation mutation, ClaimStatus status) {
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) return "You are not in a team.";
        ClaimRecord claim = claims.get(membership.get().teamId());
        if (claim == null) return "Your team has no claim.";
        if (!canManage(player, claim)) return "You cannot change claim settings.";
        mutation.apply(claim);
        dirty = true;
        save();
        return label + " is now " + status.describe(claim) + ".";
    }

    /**
     * Returns true when the break must be stopped. Beacon blocks are guarded separately from other
     * blocks; a manager who breaks a beacon removes the whole claim here. Other blocks follow the
     * build rules in blocksBuild.
     */
    private boolean blocksBreak(ServerPlayer player, Level level, BlockPos pos, boolean finalBreak) {
        Optional<ClaimRecord> beacon = findClaimByBeacon(level, pos);
        // While claims are switched off no one may break a beacon, so a claim cannot be lost by
        // breaking it during that time.
        if (!featureEnabled(ServerFeature.TEAM_CLAIMS)) {
            if (beacon.isPresent()) {
                sendDenied(player, "Claims disabled. Beacon cannot be changed.");
                return true;
            }
            return false;
        }
        if (beacon.isPresent()) {
            ClaimRecord claim = beacon.get();
            if (!canManage(player, claim)) {
                sendDenied(player, "Claim managers only.");
                return true;
            }
            // When finalBreak is false the caller is only asking whether the break is allowed, so
            // a manager gets false and nothing is removed.
            if (!finalBreak) return false;

            // The claim record is dropped before the Fuel Bay contents spill at the beacon and the
            // block becomes air.
            claims.remove(claim.teamId);
            Containers.dropContents(level, pos, claim.inventory);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            dirty = true;
            save();
            player.sendSystemMessage(Component.literal("Beacon broken. Claim removed.").withStyle(ChatFormatting.GREEN));
            // Returning true cancels the normal break, because the block was already replaced with
            // air above.
            return true;
        }
        return blocksBuild(player, level, pos, "You cannot break blocks here.");
    }

    /**
     * Stops block-placing and terrain-changing items inside protected claims. Both the clicked
     * block and the block on the clicked face are tested, because placed blocks and bucket
     * contents land on that neighbour.
     */
    private boolean blocksTerrainItemUse(ServerPlayer player, UseOnContext context) {
        if (!claimProtectionEnabled()) return false;
        ItemStack stack = context.getItemInHand();
        if (!changesTerrain(stack)) return false;
        if (StadiumManager.get(server).allowsBattleTerrainUse(player, context)) return false;

        // Example: clicking the top face of a block at y 64 also tests the position at y 65.
        BlockPos clicked = context.getClickedPos();
        BlockPos targeted = clicked.relative(context.getClickedFace());
        return blocksBuild(player, context.getLevel(), clicked, "You cannot use that item here.")
                || blocksBuild(player, context.getLevel(), targeted, "You cannot use that item here.");
    }

    /**
     * Stops outsiders from opening or using blocks that carry a block entity inside a protected
     * claim; plain blocks without one are not blocked by this check.
     */
    private boolean blocksProtectedBlockUse(ServerPlayer player, Level level, BlockPos pos) {
        if (!claimProtectionEnabled()) return false;
        if (StadiumManager.get(server).allowsClaimBuild(player, level, pos)) return false;
        Optional<ClaimRecord> claim = findActiveClaimAt(level, pos);
        if (claim.isEmpty() || !claim.get().griefingProtected || canBuild(player, claim.get())) {
            return false;
        }
        // Only blocks with a block entity, such as containers, are covered; anything else returns
        // false.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return false;
        sendDenied(player, "You cannot use protected blocks here.");
        return true;
    }

    /**
     * Shared build rule: stop the action and tell the player when the spot lies in an active claim
     * with griefing protection and the player is neither a team member nor trusted. The stadium
     * exemption is checked first and wins.
     */
    private boolean blocksBuild(ServerPlayer player, Level level, BlockPos pos, String message) {
        if (!claimProtectionEnabled()) return false;
        if (StadiumManager.get(server).allowsClaimBuild(player, level, pos)) return false;
        Optional<ClaimRecord> claim = findActiveClaimAt(level, pos);
        if (claim.isEmpty() || !claim.get().griefingProtected || canBuild(player, claim.get())) {
            return false;
        }
        sendDenied(player, message);
        return true;
    }

    /**
     * Items treated as changing terrain when used on a block: any block item, the listed buckets
     * including the empty one, fire starters, end crystals and TNT minecarts.
     */
    private boolean changesTerrain(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof BlockItem
                || item == Items.WATER_BUCKET
                || item == Items.LAVA_BUCKET
                || item == Items.POWDER_SNOW_BUCKET
                || item == Items.BUCKET
                || item == ModItems.THORIUM_ACID_BUCKET
                || item == Items.FLINT_AND_STEEL
                || item == Items.FIRE_CHARGE
                || item == Items.END_CRYSTAL
                || item == Items.TNT_MINECART
                || item == ModItems.INSO_FIRE_CHARGE;
    }

    /**
     * Build rights come from team membership or the claim's trust list; this check alone does not
     * let operators through.
     */
    private boolean canBuild(ServerPlayer player, ClaimRecord claim) {
        return TeamManager.get(server).isTeamMember(claim.teamId, player.getUUID())
                || claim.trustedPlayers.containsKey(player.getUUID());
    }

    /**
     * Manage rights (fuel, upgrades, settings, removal, beacon breaking) go to operators, or to a
     * member of this claim's team whose membership allows it under the claim's membersCanManage
     * flag.
     */
    private boolean canManage(ServerPlayer player, ClaimRecord claim) {
        if (server.getPlayerList().isOp(player.nameAndId())) return true;
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        return membership.isPresent()
                && membership.get().teamId().equals(claim.teamId)
                && membership.get().canManageClaim(claim.membersCanManage);
    }

    /**
     * Stricter check used for the member-management switch: operators, or an owner or officer of
     * this claim's team.
     */
    private boolean canControlClaimAccess(ServerPlayer player, ClaimRecord claim) {
        if (server.getPlayerList().isOp(player.nameAndId())) return true;
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        return membership.isPresent()
                && membership.get().teamId().equals(claim.teamId)
                && membership.get().role().canInviteAndKick();
    }

    /**
     * Empty when the player has no team and also when the team has no claim, since a null from the
     * map lookup becomes an empty Optional.
     */
    private Optional<ClaimRecord> teamClaimFor(ServerPlayer player) {
        return TeamManager.get(server).membershipOf(player.getUUID())
                .map(membership -> claims.get(membership.teamId()));
    }

    /**
     * Trust commands are reserved for the team owner; officers get an empty result too.
     */
    private Optional<ClaimRecord> claimForTrustCommand(ServerPlayer player) {
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty() || !membership.get().role().isOwner()) return Optional.empty();
        return Optional.ofNullable(claims.get(membership.get().teamId()));
    }

    /**
     * Rebuilds the reason claimForTrustCommand came back empty, checking the same conditions in
     * the same order.
     */
    private String trustCommandError(ServerPlayer player) {
        var membership = TeamManager.get(server).membershipOf(player.getUUID());
        if (membership.isEmpty()) return "You are not in a team.";
        if (!membership.get().role().isOwner()) return "Only the team owner can trust players.";
        return "Your team has no claim.";
    }

    /**
     * Checks every slot of the player's inventory container for a Claim Beacon item.
     */
    private boolean hasClaimBeacon(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.CLAIM_BEACON)) return true;
        }
        return false;
    }

    /**
     * True when the player is in the claim's dimension and within 8 blocks of the beacon, since
     * distSqr of 64 or less means a distance of 8 or less.
     */
    private boolean nearBeacon(ServerPlayer player, ClaimRecord claim) {
        return player.level().dimension().identifier().toString().equals(claim.dimension)
                && player.blockPosition().distSqr(claim.center()) <= 64.0D;
    }

    public static boolean isFuel(ItemStack stack) {
        return FUEL_VALUES.containsKey(stack.getItem());
    }

    /**
     * Gives the menu eleven read-only numbers taken from the claim each time they are read, so the
     * screen follows fuel burn and setting changes without reopening.
     */
    private ContainerData createMenuData(ServerPlayer player, ClaimRecord claim) {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> claim.level;
                    case 1 -> claim.radius();
                    case 2 -> fuelSeconds(claim);
                    // Packed claim flags for the menu screen.
                    case 3 -> (claim.pvpEnabled ? 1 : 0)
                            | (claim.griefingProtected ? 2 : 0)
                            | (claim.mobGriefingProtected ? 4 : 0)
                            | (claim.membersCanManage ? 8 : 0)
                            | (claim.active() ? 16 : 0)
                            | (hiddenBorderPlayers.contains(player.getUUID()) ? 0 : 32);
                    // Index 4 says whether the viewer may change settings, index 5 whether they
                    // may flip member management.
                    case 4 -> canManage(player, claim) ? 1 : 0;
                    case 5 -> canControlClaimAccess(player, claim) ? 1 : 0;
                    // Index 6 allows inserting fuel or Maps from the screen only when the viewer
                    // may manage and stands near the beacon.
                    case 6 -> canManage(player, claim) && nearBeacon(player, claim) ? 1 : 0;
                    // Index 7 shows the Map cost of the next level, or 0 at the cap. Example:
                    // level 3 shows 32.
                    case 7 -> claim.level < MAX_LEVEL ? MAP_COSTS[claim.level] : 0;
                    // Index 8 is the slot the screen should draw as burning; index 10 is the raw
                    // recorded slot.
                    case 8 -> visualBurningFuelSlot(claim);
                    // Index 9 is what remains of the current item's burn, in thousandths. Example:
                    // 900 units left of a 3,600-unit coal gives 250. A total of zero shows 0 to
                    // avoid dividing by zero.
                    case 9 -> claim.burnTotalUnits <= 0
                            ? 0
                            : Math.clamp(claim.fuelUnits * 1_000 / claim.burnTotalUnits, 0, 1_000);
                    case 10 -> claim.burningFuelSlot;
                    default -> 0;
                };
            }

            // The client cannot change any of these values, so writes are ignored.
            @Override
            public void set(int index, int value) {
            }

            // Must stay equal to the number of indices served by get, 0 through 10.
            @Override
            public int getCount() {
                return 11;
            }
        };
    }

    /**
     * Picks the slot to show as burning: the recorded slot when set, otherwise, while fuel
     * remains, the first slot holding fuel. 0 means no slot is shown.
     */
    private int visualBurningFuelSlot(ClaimRecord claim) {
        if (claim.burningFuelSlot > 0) {
            return claim.burningFuelSlot;
        }
        // With no fuel left there is nothing to show as burning.
        if (claim.fuelUnits <= 0) {
            return 0;
        }

        // Covers fuel kept with no recorded slot, which parseClaim allows when the saved slot is
        // missing.
        for (int index = ClaimMenu.FIRST_FUEL_SLOT; index < ClaimMenu.INPUT_SLOT_COUNT; index++) {
            if (isFuel(claim.inventory.getItem(index))) {
                return index;
            }
        }
        return 0;
    }

    /**
     * One claim's beacon storage, a Map slot plus fuel slots. Being an inner class, it can read
     * the manager's claims and feature state and mark the manager dirty.
     */
    private final class ClaimInventory extends SimpleContainer {
        private final ClaimRecord claim;
        private boolean loading;

        private ClaimInventory(ClaimRecord claim) {
            super(ClaimMenu.INPUT_SLOT_COUNT);
            this.claim = claim;
        }

        /**
         * The Map slot takes only Maps and every other slot only items with a fuel value, so empty
         * buckets left after burning lava cannot be put back in by hand.
         */
        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return slot == ClaimMenu.MAP_SLOT ? stack.is(Items.MAP) : isFuel(stack);
        }

        /**
         * An open menu stays valid only while this exact record is still the team's claim, claims
         * are enabled and the viewer is still on the team; otherwise the game closes the screen.
         */
        @Override
        public boolean stillValid(Player player) {
            return claims.get(claim.teamId) == claim
                    && featureEnabled(ServerFeature.TEAM_CLAIMS)
                    && TeamManager.get(server).isTeamMember(claim.teamId, player.getUUID());
        }

        /**
         * Any change to the slots marks data for saving and tries paying for upgrades with the
         * stored Maps, so dropping Maps into the slot through the menu upgrades the claim on its
         * own.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            // During loading, changes neither mark data dirty nor start an upgrade while other
            // claims are still being read.
            if (loading) return;
            dirty = true;
            tryStoredMapUpgrade(claim);
        }

        /**
         * Restores a saved slot with the loading flag raised around the write, so setChanged
         * returns before its dirty mark and upgrade attempt.
         */
        private void loadItem(int slot, ItemStack stack) {
            loading = true;
            setItem(slot, stack);
            loading = false;
        }
    }

    /**
     * Action that changes one setting on a claim; used by toggleSetting.
     */
    @FunctionalInterface
    private interface ClaimMutation {
        void apply(ClaimRecord claim);
    }

    /**
     * Turns the current value of one setting into the word shown to the player.
     */
    @FunctionalInterface
    private interface ClaimStatus {
        String describe(ClaimRecord claim);
    }

    /**
     * Spends stored Maps on as many levels as they cover, stopping at the cap, when Maps run short
     * or when the next size would overlap another claim. Example: 50 Maps at level 1 pay 4, 12 and
     * 32 to reach level 4 with 2 left, short of the 64 needed next.
     */
    private void tryStoredMapUpgrade(ClaimRecord claim) {
        ItemStack stack = claim.inventory.getItem(ClaimMenu.MAP_SLOT);
        // Cost is read from the current level on every loop pass, since each pass raises the
        // level.
        while (claim.level < MAX_LEVEL && stack.getCount() >= MAP_COSTS[claim.level]) {
            int nextRadius = CLAIM_RADII[claim.level + 1];
            // Stops the chain at the first size that would hit a neighbour, leaving the rest of
            // the Maps stored.
            if (overlapsClaim(levelFor(claim.dimension), claim.center(), nextRadius, claim.teamId)) return;
            // Shrinking the stack itself does not go through the container, so this does not run
            // setChanged again.
            stack.shrink(MAP_COSTS[claim.level]);
            claim.level++;
            dirty = true;
        }
    }

    /**
     * Returns the live stack from the main hand, or failing that the off hand, whose item passes
     * the test; ItemStack.EMPTY when neither does. Callers shrink it to take items from the
     * player.
     */
    private ItemStack heldStack(ServerPlayer player, Predicate<Item> matcher) {
        ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (matcher.test(main.getItem())) return main;
        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        if (matcher.test(off.getItem())) return off;
        return ItemStack.EMPTY;
    }

    /**
     * Finds the claim whose centre is exactly this position in this level's dimension; a null
     * level gives no match.
     */
    private Optional<ClaimRecord> findClaimByBeacon(Level level, BlockPos pos) {
        if (level == null) return Optional.empty();
        String dimension = level.dimension().identifier().toString();
        return claims.values().stream()
                .filter(claim -> claim.dimension.equals(dimension) && claim.isBeacon(pos))
                .findFirst();
    }

    /**
     * Only claims that are active count for protection checks.
     */
    private Optional<ClaimRecord> findActiveClaimAt(Level level, BlockPos pos) {
        return findClaimAt(level, pos, true);
    }

    /**
     * Returns the first claim in this dimension whose square contains the position, in map
     * insertion order; with activeOnly set, unfuelled claims are skipped.
     */
    private Optional<ClaimRecord> findClaimAt(Level level, BlockPos pos, boolean activeOnly) {
        if (level == null) return Optional.empty();
        String dimension = level.dimension().identifier().toString();
        return claims.values().stream()
                .filter(claim -> claim.dimension.equals(dimension))
                .filter(claim -> !activeOnly || claim.active())
                .filter(claim -> claim.contains(pos))
                .findFirst();
    }

    /**
     * Overlap test that counts every team claim, used for placing a new beacon.
     */
    private boolean overlapsClaim(Level level, BlockPos pos, int radius) {
        return overlapsClaim(level, pos, radius, null);
    }

    /**
     * True when a square of the given radius here would come within CLAIM_MARGIN of an admin claim
     * or any team claim in the same dimension other than the ignored team's. Height is not
     * considered. Example: a radius of 24 beside a level-3 claim needs more than 24 plus 64 plus
     * 12, that is 100 blocks, on X or Z.
     */
    private boolean overlapsClaim(Level level, BlockPos pos, int radius, UUID ignored) {
        if (level == null) return false;
        if (AdminClaimManager.get(server).overlaps(level, pos, radius)) return true;
        String dimension = level.dimension().identifier().toString();
        for (ClaimRecord claim : claims.values()) {
            if (!claim.dimension.equals(dimension) || claim.teamId.equals(ignored)) continue;
            // Claims overlap only when both the X gap and the Z gap are within this distance,
            // since the claims are squares.
            int minimumDistance = radius + claim.radius() + CLAIM_MARGIN;
            if (Math.abs(claim.x - pos.getX()) <= minimumDistance
                    && Math.abs(claim.z - pos.getZ()) <= minimumDistance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-tick driver: fuel steps only while teams, claims and claim fuel are all on; border sync
     * runs on its own timer whatever the switches say; pending changes are saved on ticks
     * divisible by 200.
     */
    private void tick() {
        boolean enabled = featureEnabled(ServerFeature.TEAMS)
                && featureEnabled(ServerFeature.TEAM_CLAIMS);
        // The timer only counts while fuel is enabled, so turning fuel off pauses burning rather
        // than building up missed steps.
        if (enabled && featureEnabled(ServerFeature.CLAIM_FUEL) && ++fuelTimer >= FUEL_TICK_INTERVAL) {
            fuelTimer = 0;
            tickFuel();
        }
        // Borders are resent every 40 ticks so clients pick up claims that changed, gained fuel or
        // ran dry.
        if (++borderTimer >= BORDER_TICK_INTERVAL) {
            borderTimer = 0;
            drawBorders();
        }
        // Checks the server's own tick count, so when data is dirty a write happens within at most
        // 200 ticks.
        if (dirty && server.getTickCount() % SAVE_TICK_INTERVAL == 0) {
            save();
        }
    }

    /**
     * One fuel step, one second at normal tick rate, for every claim: a claim with no fuel first
     * finishes its old item and lights the next; a burning claim loses one unit, and if that
     * empties it, the next item is lit in the same step so protection does not drop for a step.
     */
    private void tickFuel() {
        boolean changed = false;
        for (ClaimRecord claim : claims.values()) {
            // Covers claims that ran dry earlier, such as ones that had no fuel queued, and picks
            // up fuel added since.
            if (claim.fuelUnits <= 0) {
                changed |= finishBurningFuel(claim);
                changed |= igniteNextFuel(claim);
            }
            if (claim.fuelUnits > 0) {
                // Fills in the burn total for fuel without one, such as data loaded before a total
                // was recorded, so the progress value in the menu has a base.
                if (claim.burnTotalUnits <= 0) {
                    claim.burnTotalUnits = claim.fuelUnits;
                }
                claim.fuelUnits = Math.max(0, claim.fuelUnits - 1);
                changed = true;
                // Example: coal lit at 3,600 units reaches 0 after 3,600 steps, when one coal is
                // taken from its slot and the next fuel starts.
                if (claim.fuelUnits == 0) {
                    changed |= finishBurningFuel(claim);
                    changed |= igniteNextFuel(claim);
                }
            }
            // Runs for every claim each step, so the warning flag also clears once fuel is added
            // or used up.
            updateLowFuelWarning(claim);
        }
        dirty |= changed;
    }

    /**
     * Sends the low-fuel toast once when total remaining fuel is between 1 and 1,800 seconds, and
     * clears the flag outside that range so the next drop warns again. The flag is set only when
     * some team member was online to receive it, so otherwise the next step tries again.
     */
    private void updateLowFuelWarning(ClaimRecord claim) {
        int fuelSeconds = fuelSeconds(claim);
        // A claim with 0 seconds left is outside this range, so running fully dry resets the flag
        // instead of warning.
        if (fuelSeconds > 0 && fuelSeconds <= LOW_FUEL_WARNING_SECONDS) {
            if (!claim.lowFuelWarningSent && sendLowFuelToast(claim)) {
                claim.lowFuelWarningSent = true;
                dirty = true;
            }
        } else if (claim.lowFuelWarningSent) {
            claim.lowFuelWarningSent = false;
            dirty = true;
        }
    }

    /**
     * Shows the low-fuel toast to every online member of the claim's team by granting an
     * advancement's criterion and taking it back. Returns false when the advancement is not loaded
     * or no member is online.
     */
    private boolean sendLowFuelToast(ClaimRecord claim) {
        AdvancementHolder advancement = server.getAdvancements()
                .get(ThoriumSMP.id("base_claim_fuel_low"));
        // Without the advancement nothing can be shown, and the claim stays unwarned.
        if (advancement == null) return false;

        boolean sent = false;
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
            if (!TeamManager.get(server).isTeamMember(claim.teamId, candidate.getUUID())) continue;
            // Award and immediately revoke so the toast can show again later.
            candidate.getAdvancements().revoke(advancement, "alert");
            // The leading revoke clears any grant left from before, so this award counts as new
            // and shows the toast.
            candidate.getAdvancements().award(advancement, "alert");
            // Sends the award to the client before the revoke below, so the toast shows even
            // though the grant is withdrawn.
            candidate.getAdvancements().flushDirty(candidate, false);
            // Withdrawing the grant leaves the advancement unearned, so the same toast can fire
            // again.
            candidate.getAdvancements().revoke(advancement, "alert");
            sent = true;
        }
        return sent;
    }

    /**
     * Starts burning the first fuel slot that holds an item with a fuel value, setting full units,
     * burn total and the burning slot. The item stays in its slot until finishBurningFuel takes
     * it, and empty buckets are passed over because they have no value.
     */
    private boolean igniteNextFuel(ClaimRecord claim) {
        for (int index = ClaimMenu.FIRST_FUEL_SLOT; index < ClaimMenu.INPUT_SLOT_COUNT; index++) {
            ItemStack fuel = claim.inventory.getItem(index);
            // getOrDefault with 0 also passes over empty slots and any item missing from the fuel
            // table.
            int value = FUEL_VALUES.getOrDefault(fuel.getItem(), 0);
            if (value <= 0) {
                continue;
            }
            claim.fuelUnits = value;
            claim.burnTotalUnits = value;
            claim.burningFuelSlot = index;
            return true;
        }
        return false;
    }

    /**
     * Ends the current burn: zeroes the fuel fields, then takes one item from the recorded slot if
     * it still holds fuel. Returns true only when an item was consumed.
     */
    private boolean finishBurningFuel(ClaimRecord claim) {
        int index = claim.burningFuelSlot;
        claim.fuelUnits = 0;
        claim.burnTotalUnits = 0;
        claim.burningFuelSlot = 0;
        // A slot of 0 or outside the fuel range means nothing was recorded as burning, so only the
        // reset above applies.
        if (index < ClaimMenu.FIRST_FUEL_SLOT || index >= ClaimMenu.INPUT_SLOT_COUNT) {
            return false;
        }

        // If the player emptied or swapped the slot during the burn and it no longer holds fuel,
        // nothing is taken.
        ItemStack fuel = claim.inventory.getItem(index);
        if (!isFuel(fuel)) {
            return false;
        }
        // A burnt lava bucket leaves an empty bucket in the slot, which loadClaimInputs later
        // accepts when restoring the slot.
        if (fuel.is(Items.LAVA_BUCKET)) {
            claim.inventory.setItem(index, new ItemStack(Items.BUCKET));
        } else {
            fuel.shrink(1);
            if (fuel.isEmpty()) {
                claim.inventory.setItem(index, ItemStack.EMPTY);
            } else {
                claim.inventory.setChanged();
            }
        }
        return true;
    }

    /**
     * Timer-driven border refresh; it sends the same packets as syncBordersNow.
     */
    private void drawBorders() {
        syncBordersNow();
    }

    /**
     * Builds and sends each online player a list of border views for the dimension they are in:
     * team claims and admin claims when enabled and not hidden by the player, plus stadium
     * borders, which are always added.
     */
    public void syncBordersNow() {
        TeamManager teams = TeamManager.get(server);
        boolean teamBorders = featureEnabled(ServerFeature.TEAMS)
                && featureEnabled(ServerFeature.TEAM_CLAIMS)
                && featureEnabled(ServerFeature.CLAIM_BORDERS);
        boolean adminBorders = featureEnabled(ServerFeature.ADMIN_CLAIMS)
                && featureEnabled(ServerFeature.CLAIM_BORDERS);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Clients that cannot receive the border packet, such as those without the mod, are
            // skipped.
            if (!ServerPlayNetworking.canSend(player, ClaimBordersS2CPayload.TYPE)) continue;
            String dimension = player.level().dimension().identifier().toString();
            List<ClaimBordersS2CPayload.ClaimBorderView> views = new ArrayList<>();
            // Hiding borders drops team and admin claims from the list but not stadium borders.
            boolean bordersVisibleForPlayer = !hiddenBorderPlayers.contains(player.getUUID());
            // A claim whose team has no info is mapped to null and dropped by the nonNull filter.
            if (bordersVisibleForPlayer && teamBorders) {
                claims.values().stream()
                        .filter(claim -> claim.dimension.equals(dimension))
                        .map(claim -> teams.teamInfo(claim.teamId)
                                .map(team -> new ClaimBordersS2CPayload.ClaimBorderView(
                                        team.teamName(), team.color().id(), claim.active(),
                                        claim.x, claim.z, claim.radius(), claim.dimension
                                )).orElse(null))
                        .filter(Objects::nonNull)
                        .forEach(views::add);
            }
            if (bordersVisibleForPlayer && adminBorders) {
                views.addAll(AdminClaimManager.get(server).borderViews(dimension));
            }
            // Stadium borders are added after claims, so when the list is cut to the limit they
            // are the first to be dropped.
            views.addAll(StadiumManager.get(server).borderViews(dimension));
            // The list is cut to the payload's limit, keeping the earliest entries.
            if (views.size() > ClaimBordersS2CPayload.MAX_CLAIMS) {
                views = List.copyOf(views.subList(0, ClaimBordersS2CPayload.MAX_CLAIMS));
            }
            ServerPlayNetworking.send(player, new ClaimBordersS2CPayload(views));
        }
    }

    /**
     * Prints the claim summary as several chat lines: name, centre, level and size, fuel,
     * settings, trusted outsiders and the command hint.
     */
    private void sendClaimInfo(ServerPlayer player, ClaimRecord claim) {
        String name = TeamManager.get(server).teamInfo(claim.teamId).map(TeamManager.TeamInfo::teamName).orElse("Unknown Team");
        player.sendSystemMessage(Component.literal("Claim: " + name).withStyle(ChatFormatting.GREEN));
        player.sendSystemMessage(Component.literal("Center: " + claim.x + ", " + claim.y + ", " + claim.z + " in " + claim.dimension).withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal("Level " + claim.level + " | Size " + (claim.radius() * 2) + " x " + (claim.radius() * 2) + " | " + (claim.active() ? "Active" : "Inactive")).withStyle(claim.active() ? ChatFormatting.AQUA : ChatFormatting.RED));
        player.sendSystemMessage(Component.literal("Total fuel remaining: " + formatFuelTime(claim)).withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(Component.literal("PvP: " + (claim.pvpEnabled ? "enabled" : "disabled")
                + " | Griefing protection: " + (claim.griefingProtected ? "enabled" : "disabled")
                + " | Mob griefing protection: " + (claim.mobGriefingProtected ? "enabled" : "disabled")).withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal("Trusted outsiders: "
                + (claim.trustedPlayers.isEmpty() ? "none" : String.join(", ", claim.trustedPlayers.values())))
                .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.literal("/team claim: pvp, griefing, mobgriefing,\nmembermanage, trust, untrust")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Formats remaining fuel with its two largest units. Example: 93,784 seconds is 1 day, 2
     * hours, 3 minutes and 4 seconds and prints "1d 2h"; 3,725 prints "1h 2m"; 45 prints "45s".
     */
    private String formatFuelTime(ClaimRecord claim) {
        int seconds = fuelSeconds(claim);
        if (seconds <= 0) return "none";
        int days = seconds / 86_400;
        int hours = (seconds % 86_400) / 3_600;
        int minutes = (seconds % 3_600) / 60;
        int secondsLeft = seconds % 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes > 0 ? minutes + "m " + secondsLeft + "s" : secondsLeft + "s";
    }

    /**
     * Total remaining fuel in seconds: units left on the burning item plus the full value of every
     * queued fuel item. Example: 1,200 units left on coal burning in a slot that holds 3 coal
     * gives 1,200 plus 2 times 3,600, which is 8,400.
     */
    private int fuelSeconds(ClaimRecord claim) {
        long units = claim.fuelUnits;
        for (int index = ClaimMenu.FIRST_FUEL_SLOT; index < ClaimMenu.INPUT_SLOT_COUNT; index++) {
            ItemStack stack = claim.inventory.getItem(index);
            // The item currently burning is already counted in fuelUnits.
            int queuedCount = stack.getCount() - (index == claim.burningFuelSlot ? 1 : 0);
            // Counting in a long keeps large stacks such as many Batteries from overflowing before
            // the final clamp.
            units += FUEL_VALUES.getOrDefault(stack.getItem(), 0) * (long) Math.max(0, queuedCount);
        }
        // Anything positive is reported as at least 1 and capped at the largest int.
        if (units <= 0L) return 0;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1L, units));
    }

    /**
     * Feature switches come from the server's admin state on every call, so a toggle applies at
     * once.
     */
    private boolean featureEnabled(ServerFeature feature) {
        return AdminState.get(server).isEnabled(feature);
    }

    /**
     * Protection rules run only while teams, team claims and claim protection are all switched on.
     */
    private boolean claimProtectionEnabled() {
        return featureEnabled(ServerFeature.TEAMS)
                && featureEnabled(ServerFeature.TEAM_CLAIMS)
                && featureEnabled(ServerFeature.CLAIM_PROTECTION);
    }

    /**
     * Finds the loaded level whose dimension id string equals the stored one; returns null when
     * none matches.
     */
    private ServerLevel levelFor(String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dimension)) return level;
        }
        // Callers treat null as the level being unavailable.
        return null;
    }

    private void sendDenied(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Fills claims and hidden-border players from the save file. A missing file is created empty
     * by saving at once. Bad entries are skipped one at a time, and a file that cannot be read at
     * all is handed to AtomicFiles.keepUnreadableCopy before the manager starts with no data.
     */
    private void read() {
        // Writing right away means later saves always have a file to replace.
        if (!Files.exists(path)) {
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray array = root.has("claims") ? root.getAsJsonArray("claims") : new JsonArray();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) {
                    ThoriumSMP.LOGGER.warn("Skipped an invalid claim entry while loading {}.", path);
                    continue;
                }

                ClaimRecord claim = parseClaim(element.getAsJsonObject());
                // Entries that failed to parse, and repeats of a team id already loaded, are
                // skipped, so the first entry for a team wins.
                if (claim == null || claims.containsKey(claim.teamId)) continue;
                claims.put(claim.teamId, claim);
            }

            JsonArray hiddenPlayers = root.has("hiddenBorderPlayers")
                    ? root.getAsJsonArray("hiddenBorderPlayers")
                    : new JsonArray();
            // Each hidden-player id is parsed on its own, so one bad value only loses that
            // player's setting.
            for (JsonElement element : hiddenPlayers) {
                try {
                    hiddenBorderPlayers.add(UUID.fromString(element.getAsString()));
                } catch (Exception exception) {
                    ThoriumSMP.LOGGER.warn("Skipped an invalid hidden claim border player ID in {}.", path);
                }
            }
        } catch (Exception exception) {
            // Reached when the file is not a JSON object or reading fails part way.
            ThoriumSMP.LOGGER.error("Could not read claim data from {}.", path, exception);
            // The unreadable file is passed on before the next save writes over the path.
            AtomicFiles.keepUnreadableCopy(path);
            claims.clear();
            hiddenBorderPlayers.clear();
        }
    }

    /**
     * Builds a claim from one saved object. teamId, dimension and the three coordinates are
     * required; any missing or malformed one throws and the whole entry is skipped with a warning,
     * returning null.
     */
    private ClaimRecord parseClaim(JsonObject object) {
        try {
            ClaimRecord claim = new ClaimRecord(
                    UUID.fromString(object.get("teamId").getAsString()),
                    object.get("dimension").getAsString(),
                    object.get("x").getAsInt(),
                    object.get("y").getAsInt(),
                    object.get("z").getAsInt()
            );
            // Missing fields fall back to the same defaults a new claim starts with, and stored
            // numbers are clamped to their allowed ranges.
            claim.level = Math.clamp(object.has("level") ? object.get("level").getAsInt() : 1, 1, MAX_LEVEL);
            claim.fuelUnits = Math.clamp(object.has("fuelUnits") ? object.get("fuelUnits").getAsInt() : 0, 0, MAX_FUEL_UNITS);
            claim.pvpEnabled = object.has("pvpEnabled") && object.get("pvpEnabled").getAsBoolean();
            // Griefing and mob griefing protection default to on when absent; PvP, member
            // management and the warning flag default to off.
            claim.griefingProtected = !object.has("griefingProtected") || object.get("griefingProtected").getAsBoolean();
            claim.mobGriefingProtected = !object.has("mobGriefingProtected") || object.get("mobGriefingProtected").getAsBoolean();
            claim.membersCanManage = object.has("membersCanManage") && object.get("membersCanManage").getAsBoolean();
            claim.lowFuelWarningSent = object.has("lowFuelWarningSent") && object.get("lowFuelWarningSent").getAsBoolean();
            // When no burn total was saved, the remaining units serve as the total, so the
            // progress bar starts full.
            claim.burnTotalUnits = Math.max(0, object.has("burnTotalUnits")
                    ? object.get("burnTotalUnits").getAsInt()
                    : claim.fuelUnits);
            // The stored burning slot is held to 0 through 6; 0 means none is burning.
            claim.burningFuelSlot = Math.clamp(object.has("burningFuelSlot")
                    ? object.get("burningFuelSlot").getAsInt()
                    : 0, 0, 6);
            // Trust list and slots load last; errors they throw still reach this method's catch
            // and skip the claim.
            loadTrustedPlayers(claim, object);
            loadClaimInputs(claim, object);
            return claim;
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.warn("Skipped invalid claim entry while loading {}.", path, exception);
            return null;
        }
    }

    /**
     * Restores trusted outsiders, passing over non-objects, entries without an id and ids that are
     * not valid UUIDs. A missing or blank name is replaced by the UUID text, so every entry has
     * something for name lookup.
     */
    private void loadTrustedPlayers(ClaimRecord claim, JsonObject object) {
        if (!object.has("trustedPlayers") || !object.get("trustedPlayers").isJsonArray()) return;
        for (JsonElement element : object.getAsJsonArray("trustedPlayers")) {
            if (!element.isJsonObject()) continue;
            JsonObject trusted = element.getAsJsonObject();
            if (!trusted.has("id")) continue;
            try {
                UUID id = UUID.fromString(trusted.get("id").getAsString());
                // Names are trimmed before the blank check, so whitespace-only names also fall
                // back to the UUID.
                String name = trusted.has("name") ? trusted.get("name").getAsString().trim() : "";
                claim.trustedPlayers.put(id, name.isEmpty() ? id.toString() : name);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Restores Fuel Bay and Map slot contents. Slot numbers out of range, unknown or unparsable
     * item ids and zero counts are skipped, and counts are clamped to 0 through 64.
     */
    private void loadClaimInputs(ClaimRecord claim, JsonObject object) {
        if (!object.has("inputs") || !object.get("inputs").isJsonArray()) return;
        for (JsonElement element : object.getAsJsonArray("inputs")) {
            if (!element.isJsonObject()) continue;
            JsonObject input = element.getAsJsonObject();
            int slot = input.has("slot") ? input.get("slot").getAsInt() : -1;
            Identifier itemId = input.has("item") ? Identifier.tryParse(input.get("item").getAsString()) : null;
            // Clamping comes before the zero test, so negative stored counts are skipped as well.
            int count = Math.clamp(input.has("count") ? input.get("count").getAsInt() : 0, 0, 64);
            // Each of these conditions alone drops the entry.
            if (slot < 0 || slot >= ClaimMenu.INPUT_SLOT_COUNT || itemId == null || count == 0) continue;
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
            if (item == null) continue;
            ItemStack stack = new ItemStack(item, count);
            // Slots hold only what the claim allows: Maps in the Map slot, and fuel or the empty
            // bucket left by burnt lava in fuel slots.
            boolean allowed = slot == ClaimMenu.MAP_SLOT ? stack.is(Items.MAP) : isFuel(stack) || stack.is(Items.BUCKET);
            if (allowed) claim.inventory.loadItem(slot, stack);
        }
    }

    /**
     * Writes every claim and the hidden-border players to the save file. Every call writes the
     * full state, whether or not anything changed.
     */
    private void save() {
        JsonObject root = new JsonObject();
        JsonArray array = new JsonArray();
        for (ClaimRecord claim : claims.values()) {
            JsonObject object = new JsonObject();
            object.addProperty("teamId", claim.teamId.toString());
            object.addProperty("dimension", claim.dimension);
            object.addProperty("x", claim.x);
            object.addProperty("y", claim.y);
            object.addProperty("z", claim.z);
            object.addProperty("level", claim.level);
            object.addProperty("fuelUnits", claim.fuelUnits);
            object.addProperty("pvpEnabled", claim.pvpEnabled);
            object.addProperty("griefingProtected", claim.griefingProtected);
            object.addProperty("mobGriefingProtected", claim.mobGriefingProtected);
            object.addProperty("membersCanManage", claim.membersCanManage);
            object.addProperty("lowFuelWarningSent", claim.lowFuelWarningSent);
            object.addProperty("burnTotalUnits", claim.burnTotalUnits);
            object.addProperty("burningFuelSlot", claim.burningFuelSlot);

            JsonArray trustedPlayers = new JsonArray();
            claim.trustedPlayers.forEach((id, name) -> {
                JsonObject trusted = new JsonObject();
                trusted.addProperty("id", id.toString());
                trusted.addProperty("name", name);
                trustedPlayers.add(trusted);
            });
            object.add("trustedPlayers", trustedPlayers);

            JsonArray inputs = new JsonArray();
            // Only filled slots are written, each with its slot index, registry id and count,
            // matching what loadClaimInputs expects.
            for (int slot = 0; slot < claim.inventory.getContainerSize(); slot++) {
                ItemStack stack = claim.inventory.getItem(slot);
                if (stack.isEmpty()) continue;
                JsonObject input = new JsonObject();
                input.addProperty("slot", slot);
                Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                input.addProperty("item", itemId.toString());
                input.addProperty("count", stack.getCount());
                inputs.add(input);
            }
            object.add("inputs", inputs);
            array.add(object);
        }
        root.add("claims", array);
        JsonArray hiddenPlayers = new JsonArray();
        hiddenBorderPlayers.forEach(playerId -> hiddenPlayers.add(playerId.toString()));
        root.add("hiddenBorderPlayers", hiddenPlayers);

        // The write goes through AtomicFiles. On failure the error is logged and dirty stays set,
        // so a later tick tries again.
        try {
            AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
            // Cleared only after the write finished.
            dirty = false;
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not save claim data to {}.", path, exception);
        }
    }

    /**
     * One team's claim: fixed beacon position and dimension, level, fuel progress, settings, trust
     * list and its beacon inventory. Being an inner class it reads the manager's feature switches.
     */
    private final class ClaimRecord {
        private final UUID teamId;
        private final String dimension;
        private final int x;
        private final int y;
        private final int z;
        /**
         * New claims start at level 1; loaded ones are clamped to 1 through MAX_LEVEL.
         */
        private int level = 1;
        /**
         * Units, counted in seconds, left on the item now burning; queued items are not included.
         */
        private int fuelUnits;
        private boolean pvpEnabled;
        private boolean griefingProtected = true;
        private boolean mobGriefingProtected = true;
        private boolean membersCanManage;
        private boolean lowFuelWarningSent;
        /**
         * Full value of the item now burning, the base for the menu's progress value; 0 when
         * nothing burns.
         */
        private int burnTotalUnits;
        /**
         * Fuel slot of the item now burning; 0 means none, which finishBurningFuel restores after
         * each burn.
         */
        private int burningFuelSlot;
        /**
         * Built in the constructor with a link back to this record, so inventory changes can try
         * upgrades on the right claim.
         */
        private final ClaimInventory inventory;
        /**
         * Trusted outsiders by UUID with the name stored when trusted, kept in the order they were
         * added.
         */
        private final Map<UUID, String> trustedPlayers = new LinkedHashMap<>();

        private ClaimRecord(UUID teamId, String dimension, int x, int y, int z) {
            this.teamId = teamId;
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.inventory = new ClaimInventory(this);
        }

        /**
         * With claim fuel switched off every claim counts as active; otherwise only claims with
         * units left on the current burn.
         */
        private boolean active() {
            return !featureEnabled(ServerFeature.CLAIM_FUEL) || fuelUnits > 0;
        }

        /**
         * Level is clamped again here so a bad value cannot index outside CLAIM_RADII.
         */
        private int radius() {
            return CLAIM_RADII[Math.clamp(level, 1, MAX_LEVEL)];
        }

        /**
         * Square test on X and Z only, so the claim covers its full height. Example: a level-1
         * claim at x 100 covers x 76 through 124.
         */
        private boolean contains(BlockPos pos) {
            return Math.abs(pos.getX() - x) <= radius() && Math.abs(pos.getZ() - z) <= radius();
        }

        /**
         * Matches only the exact beacon block, including its height.
         */
        private boolean isBeacon(BlockPos pos) {
            return pos.getX() == x && pos.getY() == y && pos.getZ() == z;
        }

        private BlockPos center() {
            return new BlockPos(x, y, z);
        }
    }
}

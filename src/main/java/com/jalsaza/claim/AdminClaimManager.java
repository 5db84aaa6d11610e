/*
 * Protects square zones around admin claim blocks, one JSON file of claims per world. Fabric event
 * hooks veto block breaking, terrain-changing item use and storage opening inside a claim, and
 * other code can call the public PvP and mob-griefing checks. Each hook or command fetches the
 * live instance through get(), which loads the file for the current server. Every change to a
 * claim sets dirty, saves the whole list and pushes borders again. Storage menus a player opens
 * are tracked in openStorage and checked again every tick, so they close once access becomes
 * blocked.
 */
package com.jalsaza.claim;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.network.ModNetworking;
import com.jalsaza.network.payload.AdminClaimActionC2SPayload;
import com.jalsaza.network.payload.AdminClaimS2CPayload;
import com.jalsaza.network.payload.ClaimBordersS2CPayload;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A claim is indexed by its dimension and block position through key(). Its protected area is the
 * column of blocks within radius on X and Z at any height.
 */
public final class AdminClaimManager {
    /**
     * Pretty printing keeps the saved file readable and editable by hand. The format read()
     * accepts is the same either way.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved against the world root in the constructor, so each world has its own claim file.
     */
    private static final String FILE_NAME = "thoriumsmp_admin_claims.json";
    /**
     * Half-width of every claim square. A claim centred at x=100 covers x 36 to 164, a span of 129
     * blocks, and the same on Z.
     */
    private static final int DEFAULT_RADIUS = 64;
    /**
     * Extra gap overlaps() adds between two claims. With the default radius, centres must be more
     * than 64+64+12=140 blocks apart on X or on Z.
     */
    private static final int CLAIM_MARGIN = 12;
    /**
     * Action strings sent in AdminClaimActionC2SPayload and matched in handleAction. Anything else
     * is logged and ignored.
     */
    public static final String TOGGLE_BLOCK_BREAKING = "toggle_block_breaking";
    public static final String TOGGLE_PVP = "toggle_pvp";
    public static final String TOGGLE_MOB_GRIEFING = "toggle_mob_griefing";

    /**
     * The instance for the running server. Static event handlers read it through get(), and
     * clear() drops it when that server stops.
     */
    private static volatile AdminClaimManager current;
    /**
     * Makes initialize() register payloads and listeners only once. A second registration would
     * attach every handler twice.
     */
    private static boolean initialized;

    private final MinecraftServer server;
    private final Path path;
    /**
     * Insertion order is kept, so save() writes claims in the order they were created or loaded.
     */
    private final Map<String, AdminClaim> claims = new LinkedHashMap<>();
    /**
     * At most one tracked storage use per player. Opening another container replaces the earlier
     * entry.
     */
    private final Map<UUID, StorageUse> openStorage = new LinkedHashMap<>();
    /**
     * Set by every change and cleared only after a successful write, so a failed save is retried
     * by the next save() call.
     */
    private boolean dirty;

    private AdminClaimManager(MinecraftServer server) {
        this.server = server;
        // Example: for a world at saves/world the file is
        // saves/world/thoriumsmp_admin_claims.json.
        this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    public static void initialize() {
        // Later calls return at once.
        if (initialized) return;
        initialized = true;
        // Both payload types must be registered before a receiver or send() can use them.
        PayloadTypeRegistry.clientboundPlay().register(AdminClaimS2CPayload.TYPE, AdminClaimS2CPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AdminClaimActionC2SPayload.TYPE, AdminClaimActionC2SPayload.CODEC);
        // Packets arrive on the network thread, so the action is handed to the server thread
        // before it touches claims or the world.
        ServerPlayNetworking.registerGlobalReceiver(AdminClaimActionC2SPayload.TYPE,
                (payload, context) -> context.server().execute(() -> handleAction(context.player(), payload)));
        // SERVER_STARTED always builds a fresh manager from disk, replacing any instance get()
        // loaded earlier. SERVER_STOPPED saves and forgets it.
        ServerLifecycleEvents.SERVER_STARTED.register(AdminClaimManager::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(AdminClaimManager::clear);
        // Runs each tick so storage that becomes protected while open is closed promptly.
        ServerTickEvents.END_SERVER_TICK.register(server -> get(server).checkOpenStorage());
        // Fabric's BEFORE callback allows the break when it returns true. Non-server players pass,
        // and server players are stopped only when blocksBreak says so.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                !(player instanceof ServerPlayer serverPlayer)
                        || !get(serverPlayer.level().getServer()).blocksBreak(serverPlayer, level, pos, true));
        // Both callbacks fetch the manager through get() on every event rather than capturing one
        // instance.
        UseBlockCallback.EVENT.register(AdminClaimManager::handleBlockUse);
        ItemEvents.USE_ON.register(AdminClaimManager::handleItemUseOn);
    }

    /**
     * Returns the cached manager when it belongs to this server. Otherwise it reads the file again
     * and makes the new manager current.
     */
    public static AdminClaimManager get(MinecraftServer server) {
        AdminClaimManager manager = current;
        if (manager == null || manager.server != server) manager = load(server);
        return manager;
    }

    /**
     * The same builder serves trust and untrust. Without a player argument it lists the trusted
     * players of the claim the admin stands in.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> trustCommand(boolean remove) {
        // Suggestions merge online player names with whitelisted names, removing duplicates.
        // Untrust can also match a stored UUID string.
        return Commands.literal(remove ? "untrust" : "trust")
                .executes(context -> get(context.getSource().getServer())
                        .changeTrust(context.getSource(), "", remove))
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(Stream.concat(
                                Stream.of(context.getSource().getServer().getPlayerList().getPlayerNamesArray()),
                                Stream.of(context.getSource().getServer().getPlayerList().getWhiteList().getUserList()))
                                .distinct(), builder))
                        .executes(context -> get(context.getSource().getServer())
                                .changeTrust(context.getSource(),
                                        StringArgumentType.getString(context, "player"), remove)));
    }

    /**
     * Passing an empty name makes changeTrust only list the trusted players.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> trustListCommand() {
        return Commands.literal("trustlist")
                .executes(context -> get(context.getSource().getServer())
                        .changeTrust(context.getSource(), "", false));
    }


    /**
     * Works on the claim that contains the admin's own position, not on the claim block. The admin
     * must be a player, pass isAdmin, have ADMIN_CLAIMS enabled and stand inside a claim. Returns
     * 1 on success and 0 on refusal, as Brigadier commands do.
     */
    private int changeTrust(CommandSourceStack source, String name, boolean remove) {
        // Console sources have no player, so they fall into the Admins only refusal.
        ServerPlayer administrator = source.getPlayer();
        if (administrator == null || !ModNetworking.isAdmin(administrator)) {
            source.sendFailure(Component.literal("Admins only."));
            return 0;
        }
        if (!featureEnabled(ServerFeature.ADMIN_CLAIMS)) {
            source.sendFailure(Component.literal("Admin claims are disabled."));
            return 0;
        }
        AdminClaim claim = findClaimAt(administrator.level(), administrator.blockPosition()).orElse(null);
        if (claim == null) {
            source.sendFailure(Component.literal("Stand inside an admin claim."));
            return 0;
        }
        // An empty name means a list request. It reads the trust map and changes nothing.
        if (name.isEmpty()) {
            source.sendSuccess(() -> Component.literal(claim.trustedPlayers.isEmpty()
                    ? "No trusted players."
                    : "Trusted: " + String.join(", ", claim.trustedPlayers.values())), false);
            return 1;
        }
        NameAndId target;
        // Untrust looks only in this claim's trust map, matching the stored name or the UUID
        // string with case ignored. A player who is offline and off the whitelist can still be
        // removed.
        if (remove) {
            target = claim.trustedPlayers.entrySet().stream()
                    .filter(entry -> entry.getValue().equalsIgnoreCase(name)
                            || entry.getKey().toString().equalsIgnoreCase(name))
                    .map(entry -> new NameAndId(entry.getKey(), entry.getValue()))
                    .findFirst().orElse(null);
        } else {
            // Trust accepts an online player by exact name first. Otherwise it takes a whitelist
            // entry whose name or UUID matches with case ignored, so unknown names are refused.
            ServerPlayer online = server.getPlayerList().getPlayerByName(name);
            target = online != null
                    ? online.nameAndId()
                    : server.getPlayerList().getWhiteList().getEntries().stream()
                            .map(entry -> entry.getUser())
                            .filter(known -> known != null && (known.name().equalsIgnoreCase(name)
                                    || known.id().toString().equalsIgnoreCase(name)))
                            .findFirst().orElse(null);
        }
        if (target == null) {
            source.sendFailure(Component.literal(remove
                    ? "Player is not trusted."
                    : "Player must be online or whitelisted."));
            return 0;
        }
        // The map's put and remove both return the earlier name, which the rollback below restores
        // when saving fails.
        String previous = remove
                ? claim.trustedPlayers.remove(target.id())
                : claim.trustedPlayers.put(target.id(), target.name());
        dirty = true;
        // If saving fails, the in-memory map is put back as it was, so memory does not differ from
        // the file. A new trust is removed, and an overwritten or removed name is restored.
        if (!save()) {
            if (previous == null) claim.trustedPlayers.remove(target.id());
            else claim.trustedPlayers.put(target.id(), previous);
            source.sendFailure(Component.literal("Trust save failed. Try again."));
            return 0;
        }
        source.sendSuccess(
                () -> Component.literal((remove ? "Untrusted " : "Trusted ") + target.name() + "."), false);
        return 1;
    }

    /**
     * Returns false when protection is off, when the player is an admin, or when the block is
     * neither a Container block entity nor an ender chest. Otherwise the block is refused if it
     * lies in a claim that does not trust the player.
     */
    public boolean blocksContainerUse(ServerPlayer player, Level level, BlockPos pos) {
        if (!claimProtectionEnabled() || ModNetworking.isAdmin(player)) return false;
        BlockState state = level.getBlockState(pos);
        if (!(level.getBlockEntity(pos) instanceof Container) && !(state.getBlock() instanceof EnderChestBlock))
            return false;
        // Trust is checked only for storage. blocksBuild does not look at the trust list.
        if (storageProtectedFrom(player, level, pos)) return true;
        // A double chest shows both halves' contents, so the connected half is checked too. It
        // counts only when it is the same chest block, its TYPE is the opposite of this half's
        // (LEFT pairs with RIGHT) and it has the same FACING. This refuses a chest opened from
        // outside a claim whose partner half is inside it.
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos otherPos = pos.relative(ChestBlock.getConnectedDirection(state));
            BlockState other = level.getBlockState(otherPos);
            if (other.is(state.getBlock()) && other.getValue(ChestBlock.TYPE)
                    == state.getValue(ChestBlock.TYPE).getOpposite()
                    && other.getValue(ChestBlock.FACING) == state.getValue(ChestBlock.FACING)) {
                return storageProtectedFrom(player, level, otherPos);
            }
        }
        return false;
    }

    /**
     * True when the position lies in a claim that does not list the player's UUID. The first
     * matching claim in map order decides.
     */
    private boolean storageProtectedFrom(ServerPlayer player, Level level, BlockPos pos) {
        return findClaimAt(level, pos)
                .filter(claim -> !claim.trustedPlayers.containsKey(player.getUUID()))
                .isPresent();
    }

    // Follows storage menus players opened and closes them once access becomes blocked.
    private void checkOpenStorage() {
        // The iterator is used so entries can be removed while looping.
        Iterator<Map.Entry<UUID, StorageUse>> iterator = openStorage.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, StorageUse> entry = iterator.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            StorageUse use = entry.getValue();
            // Stops tracking when the player has left, changed dimension, is back in their own
            // inventory, or has moved to a menu other than the recorded one.
            if (player == null || player.level() != use.level
                    || player.containerMenu == player.inventoryMenu
                    || use.menu != null && player.containerMenu != use.menu) {
                iterator.remove();
                continue;
            }
            // On the first tick, an unchanged menu means the use never opened a container, so the
            // entry is dropped.
            if (use.menu == null && player.containerMenu == use.previousMenu) {
                iterator.remove();
                continue;
            }
            // Otherwise the new menu is recorded, and later ticks require the player to still have
            // exactly this menu open.
            if (use.menu == null) use.menu = player.containerMenu;
            // The full container check runs again, so a new claim, a removed trust or a feature
            // toggle closes storage that is already open.
            if (blocksContainerUse(player, use.level, use.pos)) {
                player.closeContainer();
                sendDenied(player, "Storage is protected.");
                iterator.remove();
            }
        }
    }

    /**
     * Replaces current unconditionally, so any earlier manager object is abandoned after this
     * call.
     */
    private static AdminClaimManager load(MinecraftServer server) {
        AdminClaimManager manager = new AdminClaimManager(server);
        manager.read();
        current = manager;
        return manager;
    }

    /**
     * Only the manager of the stopping server is saved and cleared.
     */
    private static void clear(MinecraftServer server) {
        if (current != null && current.server == server) {
            current.save();
            current = null;
        }
    }

    /**
     * Returns the refusal message, or an empty string when every check passes. It only validates
     * and creates nothing.
     */
    public String validatePlacement(ServerPlayer player, Level level, BlockPos pos) {
        if (!featureEnabled(ServerFeature.ADMIN_CLAIMS)) return "Admin Claim Blocks are currently disabled.";
        if (!ModNetworking.isAdmin(player)) return "Admins only.";
        // The new claim is assumed to have DEFAULT_RADIUS and is spaced against each existing
        // claim's radius plus CLAIM_MARGIN.
        if (overlaps(level, pos, DEFAULT_RADIUS)) return "Too close to another admin claim.";
        return "";
    }

    /**
     * Does not run validatePlacement itself. A claim already stored at the same dimension and
     * position is replaced by a fresh one with all flags false and no trusted players.
     */
    public String createClaim(Level level, BlockPos pos) {
        AdminClaim claim = new AdminClaim(dimensionOf(level), pos.getX(), pos.getY(), pos.getZ());
        claims.put(key(claim.dimension, pos), claim);
        dirty = true;
        save();
        syncBorders();
        return "Admin claim created.";
    }

    public boolean overlaps(Level level, BlockPos pos, int radius) {
        if (level == null) return false;
        String dimension = dimensionOf(level);
        for (AdminClaim claim : claims.values()) {
            if (!claim.dimension.equals(dimension)) continue;
            // Square test on X and Z only, in the same dimension. Example: existing centre x=0,
            // new x=140 and z=0 gives safeDistance 140, so it overlaps. At x=141 it does not.
            int safeDistance = radius + claim.radius + CLAIM_MARGIN;
            if (Math.abs(claim.x - pos.getX()) <= safeDistance
                    && Math.abs(claim.z - pos.getZ()) <= safeDistance) return true;
        }
        return false;
    }

    public List<ClaimBordersS2CPayload.ClaimBorderView> borderViews(String dimension) {
        // Borders are shown only when both the claim feature and the border feature are on.
        // Otherwise the list is empty.
        if (!featureEnabled(ServerFeature.ADMIN_CLAIMS) || !featureEnabled(ServerFeature.CLAIM_BORDERS)) return List.of();
        return claims.values().stream()
                .filter(claim -> claim.dimension.equals(dimension))
                .map(claim -> new ClaimBordersS2CPayload.ClaimBorderView("Admin Claim", "white", true,
                        claim.x, claim.z, claim.radius, claim.dimension))
                .toList();
    }

    /**
     * The victim's position is checked first and the attacker's second. A hit is refused if either
     * of them stands in a claim with PvP off, whichever side of the border the other is on.
     */
    public boolean blocksPvP(ServerPlayer attacker, ServerPlayer victim) {
        if (!claimProtectionEnabled()) return false;
        return findClaimAt(victim.level(), victim.blockPosition()).map(claim -> !claim.allowPvp).orElse(false)
                || findClaimAt(attacker.level(), attacker.blockPosition()).map(claim -> !claim.allowPvp).orElse(false);
    }

    public boolean blocksMobGriefing(ServerLevel level, BlockPos pos, Entity source) {
        // Damage caused by players is never blocked here. Only non-player sources are checked
        // against the claim's allowMobGriefing.
        if (!claimProtectionEnabled() || source instanceof Player) return false;
        return findClaimAt(level, pos).map(claim -> !claim.allowMobGriefing).orElse(false);
    }

    /**
     * finalBreak decides whether breaking a claim block by an admin also deletes its claim. The
     * event hook always passes true.
     */
    private boolean blocksBreak(ServerPlayer player, Level level, BlockPos pos, boolean finalBreak) {
        if (!featureEnabled(ServerFeature.ADMIN_CLAIMS)) return false;
        // Claim blocks are handled before the protection setting is checked. With ADMIN_CLAIMS on,
        // only admins can break them, even when CLAIM_PROTECTION is off.
        if (level.getBlockState(pos).is(ModBlocks.ADMIN_CLAIM_BLOCK)) {
            if (!ModNetworking.isAdmin(player)) {
                sendDenied(player, "Admins only.");
                return true;
            }
            // The claim is removed inside the BEFORE callback, before the block itself is broken.
            if (finalBreak) {
                removeClaim(level, pos);
                player.sendSystemMessage(Component.literal("Admin claim removed.").withStyle(ChatFormatting.GREEN));
            }
            return false;
        }
        if (!claimProtectionEnabled()) return false;
        return blocksBuild(player, level, pos);
    }

    /**
     * Returns false for the claim block item, so admins can place claim blocks inside other zones.
     * It also returns false for items that do not change terrain and for uses StadiumManager
     * allows during battles.
     */
    private boolean blocksTerrainItemUse(ServerPlayer player, UseOnContext context) {
        if (!claimProtectionEnabled() || context.getItemInHand().getItem() == ModItems.ADMIN_CLAIM_BLOCK) return false;
        if (!changesTerrain(context.getItemInHand())) return false;
        if (StadiumManager.get(server).allowsBattleTerrainUse(player, context)) return false;
        BlockPos clickedPos = context.getClickedPos();
        // Checks both the clicked block and the neighbouring block on the clicked face, where a
        // placed block or fluid would go. Either one lying in a claim blocks the use.
        BlockPos targetPos = clickedPos.relative(context.getClickedFace());
        return blocksBuild(player, context.getLevel(), clickedPos)
                || blocksBuild(player, context.getLevel(), targetPos);
    }

    /**
     * Event builds from FinaleManager and claim builds from StadiumManager are allowed first.
     * After that, a claim without allowBlockBreaking refuses the edit and tells the player.
     */
    private boolean blocksBuild(ServerPlayer player, Level level, BlockPos pos) {
        if (FinaleManager.get(server).allowsEventBuild(player, level, pos)) return false;
        if (StadiumManager.get(server).allowsClaimBuild(player, level, pos)) return false;
        return findClaimAt(level, pos)
                .filter(claim -> !claim.allowBlockBreaking)
                .map(claim -> {
                    sendDenied(player, "Block editing is disabled here.");
                    return true;
                }).orElse(false);
    }

    /**
     * Removes only the claim keyed at exactly this block. The claim area does not matter here.
     */
    private void removeClaim(Level level, BlockPos pos) {
        claims.remove(key(dimensionOf(level), pos));
        dirty = true;
        save();
        syncBorders();
    }

    /**
     * Returns the first claim in insertion order whose square contains pos in the same dimension.
     * A null level yields empty.
     */
    private Optional<AdminClaim> findClaimAt(Level level, BlockPos pos) {
        if (level == null) return Optional.empty();
        String dimension = dimensionOf(level);
        return claims.values().stream()
                .filter(claim -> claim.dimension.equals(dimension))
                .filter(claim -> claim.contains(pos))
                .findFirst();
    }

    /**
     * Looks up a claim by its exact claim block position, unlike findClaimAt, which searches by
     * area.
     */
    private Optional<AdminClaim> findClaimByBlock(Level level, BlockPos pos) {
        if (level == null) return Optional.empty();
        return Optional.ofNullable(claims.get(key(dimensionOf(level), pos)));
    }

    /**
     * Storage protection runs first and returns FAIL. Any other storage that is opened is recorded
     * for checkOpenStorage. Only after that does the claim block's own screen get handled.
     */
    private static InteractionResult handleBlockUse(Player player, Level level,
                                                    InteractionHand hand, BlockHitResult hitResult) {
        // Client-side calls pass through untouched, so all checks run on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        BlockPos pos = hitResult.getBlockPos();
        AdminClaimManager manager = get(serverPlayer.level().getServer());
        if (manager.blocksContainerUse(serverPlayer, level, pos)) {
            manager.sendDenied(serverPlayer, "Storage is protected.");
            return InteractionResult.FAIL;
        }
        if (level.getBlockEntity(pos) instanceof Container
                || level.getBlockState(pos).getBlock() instanceof EnderChestBlock) {
            // The menu open at click time is stored, so the next tick can tell whether this use
            // actually opened a container.
            manager.openStorage.put(serverPlayer.getUUID(),
                    new StorageUse(level, pos.immutable(), serverPlayer.containerMenu));
        }
        // Uses of blocks that are not claim blocks pass through to vanilla handling.
        if (!level.getBlockState(pos).is(ModBlocks.ADMIN_CLAIM_BLOCK)) return InteractionResult.PASS;
        if (!manager.featureEnabled(ServerFeature.ADMIN_CLAIMS)) {
            serverPlayer.sendSystemMessage(Component.literal("Admin Claim Blocks are currently disabled."), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (!ModNetworking.isAdmin(serverPlayer)) {
            serverPlayer.sendSystemMessage(Component.literal("Admins only.").withStyle(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        // A claim block with no stored claim, such as one whose entry was lost from the file, gets
        // a default claim here before its screen opens.
        AdminClaim claim = manager.findClaimByBlock(level, pos)
                .orElseGet(() -> manager.createMissingClaim(level, pos));
        manager.open(serverPlayer, claim);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Returning null leaves the decision to other handlers and vanilla. FAIL cancels the use.
     */
    private static @Nullable InteractionResult handleItemUseOn(UseOnContext context) {
        Player player = context.getPlayer();
        if (!(player instanceof ServerPlayer serverPlayer)) return null;
        AdminClaimManager manager = get(serverPlayer.level().getServer());
        if (manager.blocksTerrainItemUse(serverPlayer, context)) return InteractionResult.FAIL;
        return null;
    }

    /**
     * Every value in the payload comes from the client. The sender must pass isAdmin, the
     * dimension must resolve, and a claim block must still stand at the position before any flag
     * changes.
     */
    private static void handleAction(ServerPlayer player, AdminClaimActionC2SPayload payload) {
        MinecraftServer server = player.level().getServer();
        if (!ModNetworking.isAdmin(player)) {
            ThoriumSMP.LOGGER.warn("Rejected unauthorized admin claim action '{}' from {}.",
                    payload.action(), player.getName().getString());
            return;
        }
        AdminClaimManager manager = get(server);
        // The dimension is matched against the identifier strings that dimensionOf produces.
        ServerLevel level = manager.levelFor(payload.dimension());
        if (level == null) {
            player.sendSystemMessage(
                    Component.literal("Could not find that claim dimension.").withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        BlockPos pos = new BlockPos(payload.x(), payload.y(), payload.z());
        if (!level.getBlockState(pos).is(ModBlocks.ADMIN_CLAIM_BLOCK)) {
            player.sendSystemMessage(
                    Component.literal("That Admin Claim Block no longer exists.").withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        AdminClaim claim = manager.findClaimByBlock(level, pos)
                .orElseGet(() -> manager.createMissingClaim(level, pos));
        // Each action flips one flag. An unknown action returns before saving, so nothing is
        // written or resent.
        switch (payload.action()) {
            case TOGGLE_BLOCK_BREAKING -> claim.allowBlockBreaking = !claim.allowBlockBreaking;
            case TOGGLE_PVP -> claim.allowPvp = !claim.allowPvp;
            case TOGGLE_MOB_GRIEFING -> claim.allowMobGriefing = !claim.allowMobGriefing;
            default -> {
                ThoriumSMP.LOGGER.warn("Ignored unknown admin claim action '{}' from {}.",
                        payload.action(), player.getName().getString());
                return;
            }
        }
        manager.dirty = true;
        manager.save();
        manager.syncBorders();
        // Sends the updated claim back so the open client screen shows the new flag values.
        manager.open(player, claim);
    }

    /**
     * Builds a claim with default radius and all flags false, stores it under the block's key and
     * saves it.
     */
    private AdminClaim createMissingClaim(Level level, BlockPos pos) {
        AdminClaim claim = new AdminClaim(dimensionOf(level), pos.getX(), pos.getY(), pos.getZ());
        claims.put(key(claim.dimension, pos), claim);
        dirty = true;
        save();
        syncBorders();
        return claim;
    }

    /**
     * Sends the claim's settings to the client, which needs the matching mod to handle
     * AdminClaimS2CPayload. Players without it get a chat message.
     */
    private void open(ServerPlayer player, AdminClaim claim) {
        if (!ServerPlayNetworking.canSend(player, AdminClaimS2CPayload.TYPE)) {
            player.sendSystemMessage(
                    Component.literal("Install the Thorium Nexus client mod.").withStyle(ChatFormatting.RED));
            return;
        }
        ServerPlayNetworking.send(player, new AdminClaimS2CPayload(claim.dimension, claim.x, claim.y, claim.z,
                claim.radius, claim.allowBlockBreaking, claim.allowPvp, claim.allowMobGriefing));
    }

    /**
     * Items counted as changing terrain: any BlockItem, the listed vanilla and mod buckets, fire
     * sources, end crystals and TNT minecarts. All other items fall through to vanilla.
     */
    private boolean changesTerrain(ItemStack stack) {
        Item item = stack.getItem();
        return item instanceof BlockItem || item == Items.WATER_BUCKET
                || item == Items.LAVA_BUCKET || item == Items.POWDER_SNOW_BUCKET
                || item == Items.BUCKET || item == ModItems.THORIUM_ACID_BUCKET || item == Items.FLINT_AND_STEEL
                || item == Items.FIRE_CHARGE || item == Items.END_CRYSTAL
                || item == Items.TNT_MINECART || item == ModItems.INSO_FIRE_CHARGE;
    }

    /**
     * Reads AdminState on every call, so toggling a feature takes effect without restarting.
     */
    private boolean featureEnabled(ServerFeature feature) {
        return AdminState.get(server).isEnabled(feature);
    }

    /**
     * Full protection needs both the claim feature and the separate protection feature switched
     * on.
     */
    private boolean claimProtectionEnabled() {
        return featureEnabled(ServerFeature.ADMIN_CLAIMS) && featureEnabled(ServerFeature.CLAIM_PROTECTION);
    }

    /**
     * Returns null when no loaded level has that dimension identifier.
     */
    private ServerLevel levelFor(String dimension) {
        for (ServerLevel level : server.getAllLevels()) {
            if (dimensionOf(level).equals(dimension)) return level;
        }
        return null;
    }

    /**
     * Called after every change that adds, removes or edits a claim.
     */
    private void syncBorders() {
        TeamClaimManager.get(server).syncBordersNow();
    }

    /**
     * The true flag sends the message to the action bar instead of chat.
     */
    private void sendDenied(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Any exception, such as malformed JSON or a claim missing a required field, stops reading.
     * Claims parsed before the failure stay loaded, and later ones are skipped.
     */
    private void read() {
        if (!Files.exists(path)) return;
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("claims") && json.get("claims").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("claims")) {
                    JsonObject claimJson = element.getAsJsonObject();
                    AdminClaim claim = AdminClaim.read(claimJson);
                    // The map key comes from the stored centre, so findClaimByBlock finds the
                    // claim at its block.
                    claims.put(key(claim.dimension, claim.center()), claim);
                }
            }
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.warn("Could not read {}; starting with no admin claims.", path, exception);
            AtomicFiles.keepUnreadableCopy(path);
        }
    }

    /**
     * Returns true when there is nothing to write and the file exists. Otherwise the whole claim
     * list is rewritten. Returns false on an IOException, and dirty then stays set.
     */
    private boolean save() {
        if (!dirty && Files.exists(path)) return true;
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();
        claims.values().forEach(claim -> array.add(claim.write()));
        json.add("claims", array);
        try {
            // AtomicFiles.write replaces the file as one step.
            AtomicFiles.write(path, writer -> GSON.toJson(json, writer));
            dirty = false;
            return true;
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not save admin claims to {}.", path, exception);
            return false;
        }
    }

    /**
     * Example: the overworld gives "minecraft:overworld".
     */
    private static String dimensionOf(Level level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Example: "minecraft:overworld:10,64,-5". The dimension identifier itself contains a colon,
     * and the coordinates always come after the last colon.
     */
    private static String key(String dimension, BlockPos pos) {
        return dimension + ":" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Holds one claim's centre, fixed radius, three permission flags and trusted players. It can
     * be written to and read back from one JSON object.
     */
    private static final class AdminClaim {
        private final String dimension;
        private final int x;
        private final int y;
        private final int z;
        /**
         * The constructor always sets DEFAULT_RADIUS. read() does not take the radius from JSON,
         * so a radius saved in the file does not change the loaded claim.
         */
        private final int radius;
        /**
         * All three flags start false, so a new claim blocks building, PvP and mob griefing until
         * an admin toggles them.
         */
        private boolean allowBlockBreaking;
        private boolean allowPvp;
        private boolean allowMobGriefing;
        /**
         * Maps UUID to the last known name. The name is used only for display and for matching in
         * untrust.
         */
        private final Map<UUID, String> trustedPlayers = new LinkedHashMap<>();

        private AdminClaim(String dimension, int x, int y, int z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = DEFAULT_RADIUS;
        }

        /**
         * Ignores Y, so the claim covers the full height of the world. The edges are inclusive.
         */
        private boolean contains(BlockPos pos) {
            return Math.abs(x - pos.getX()) <= radius && Math.abs(z - pos.getZ()) <= radius;
        }

        private BlockPos center() {
            return new BlockPos(x, y, z);
        }

        /**
         * Writes the same fields read() parses, plus radius. The trusted players are stored as an
         * array of id and name objects.
         */
        private JsonObject write() {
            JsonObject json = new JsonObject();
            json.addProperty("dimension", dimension);
            json.addProperty("x", x);
            json.addProperty("y", y);
            json.addProperty("z", z);
            json.addProperty("radius", radius);
            json.addProperty("allowBlockBreaking", allowBlockBreaking);
            json.addProperty("allowPvp", allowPvp);
            json.addProperty("allowMobGriefing", allowMobGriefing);
            JsonArray trusted = new JsonArray();
            trustedPlayers.forEach((id, name) -> {
                JsonObject player = new JsonObject();
                player.addProperty("id", id.toString());
                player.addProperty("name", name);
                trusted.add(player);
            });
            json.add("trustedPlayers", trusted);
            return json;
        }

        /**
         * The dimension and coordinates are required, and a missing one throws, which read() in
         * the manager catches. A missing flag loads as false.
         */
        private static AdminClaim read(JsonObject json) {
            AdminClaim claim = new AdminClaim(
                    json.get("dimension").getAsString(),
                    json.get("x").getAsInt(),
                    json.get("y").getAsInt(),
                    json.get("z").getAsInt());
            claim.allowBlockBreaking = json.has("allowBlockBreaking")
                    && json.get("allowBlockBreaking").getAsBoolean();
            claim.allowPvp = json.has("allowPvp") && json.get("allowPvp").getAsBoolean();
            claim.allowMobGriefing = json.has("allowMobGriefing")
                    && json.get("allowMobGriefing").getAsBoolean();
            if (json.has("trustedPlayers") && json.get("trustedPlayers").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("trustedPlayers")) {
                    // A trust entry without an id is skipped. A bad UUID string or other bad value
                    // is logged and skipped without failing the whole claim.
                    if (!element.isJsonObject() || !element.getAsJsonObject().has("id")) continue;
                    try {
                        JsonObject player = element.getAsJsonObject();
                        UUID id = UUID.fromString(player.get("id").getAsString());
                        // A missing or null name falls back to the UUID string.
                        String name = player.has("name") && !player.get("name").isJsonNull()
                                ? player.get("name").getAsString() : id.toString();
                        claim.trustedPlayers.put(id, name);
                    } catch (RuntimeException ignored) {
                        ThoriumSMP.LOGGER.warn("Skipped an invalid admin claim trust entry.");
                    }
                }
            }
            return claim;
        }
    }

    /**
     * Records one storage interaction between the click and the tick that follows it.
     */
    private static final class StorageUse {
        private final Level level;
        private final BlockPos pos;
        /**
         * The menu that was open before the click. If it is still open on the next tick, no
         * container was opened.
         */
        private final AbstractContainerMenu previousMenu;
        /**
         * Null until the first tick after the click, when checkOpenStorage fills in the menu that
         * opened.
         */
        private AbstractContainerMenu menu;

        private StorageUse(Level level, BlockPos pos, AbstractContainerMenu previousMenu) {
            this.level = level; this.pos = pos; this.previousMenu = previousMenu;
        }
    }
}

/*
 * Starts the mod once: settings are read first, then the registries are filled, then each system's
 * initialize hooks its own events, and last a callback is registered that builds the command trees
 * whenever the server assembles its dispatcher. Each command lambda looks up the manager for the
 * server running it through the security and endFight helpers. It then passes the manager's
 * outcome to reply or fail. Those two turn a message into chat feedback and a Brigadier result, 1
 * when the command did its work and 0 when it did not.
 */
package com.jalsaza;

import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.admin.FrostContentGuard;
import com.jalsaza.admin.PlayerDataResetManager;
import com.jalsaza.advancement.ThoriumAdvancements;
import com.jalsaza.armor.ThoriumArmorFuelManager;
import com.jalsaza.balance.DiamondProgressionGuard;
import com.jalsaza.balance.FireAspectGuard;
import com.jalsaza.balance.VanillaBalanceTweaks;
import com.jalsaza.claim.AdminClaimManager;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.config.ThoriumConfig;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.endfight.EndFightManager;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.frost.FrostBladeManager;
import com.jalsaza.frost.FrostWardenManager;
import com.jalsaza.history.HistoryNetworking;
import com.jalsaza.item.BladeCraftLimitManager;
import com.jalsaza.item.ChampionBladeManager;
import com.jalsaza.item.CustomWeaponAttributeManager;
import com.jalsaza.item.ThoriumBladeCooldownManager;
import com.jalsaza.item.WarhammerCraftLimitManager;
import com.jalsaza.itemguide.ItemGuideNetworking;
import com.jalsaza.network.ModNetworking;
import com.jalsaza.registry.ModBlockEntities;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.registry.ModFeatures;
import com.jalsaza.registry.ModItemGroups;
import com.jalsaza.registry.ModItems;
import com.jalsaza.registry.ModMenus;
import com.jalsaza.registry.ModPotions;
import com.jalsaza.registry.ModRecipes;
import com.jalsaza.registry.ModSounds;
import com.jalsaza.security.ThoriumModSecurity;
import com.jalsaza.stadium.StadiumCommands;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.stadium.StadiumNpcManager;
import com.jalsaza.stadium.StadiumScreens;
import com.jalsaza.stats.StatsManager;
import com.jalsaza.stronghold.StrongholdCommands;
import com.jalsaza.stronghold.StrongholdManager;
import com.jalsaza.structure.AstralManorPlacer;
import com.jalsaza.structure.EndIslandReplacement;
import com.jalsaza.structure.LabIslandInstaller;
import com.jalsaza.team.TeamSystem;
import com.jalsaza.trial.TrialJuggernautManager;
import com.jalsaza.world.CraterPreparationManager;
import com.jalsaza.world.ModWorldGeneration;
import com.jalsaza.world.OreMiningGuard;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Common entrypoint of the mod. Holds the shared logger and the id helper every registry, payload
 * and model uses. onInitialize loads the server settings, fills the registries, starts every
 * system and registers the /admin and /thorium roots.
 */
public final class ThoriumSMP implements ModInitializer {
    /**
     * Namespace of every id built by id(...) and the logger's name; changing it changes every
     * registry key the mod creates, so blocks and items already saved in a world would no longer
     * match.
     */
    public static final String MOD_ID = "thoriumsmp";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** An id in the mod's namespace; the path may contain '/'. */
    public static Identifier id(String path) {
        // Joins the namespace and path before parsing, so id("armor/helmet") gives
        // thoriumsmp:armor/helmet; a path with characters Identifier rejects, such as capitals or
        // spaces, throws here at the moment the id is made.
        return Identifier.parse(MOD_ID + ":" + path);
    }

    @Override
    public void onInitialize() {
        // Reads config/thoriumsmp.properties (writing back defaults, finale.* included) before anything reads a setting.
        ThoriumConfig.initialize();

        // The registries are filled one after another in this order, sounds and blocks before the
        // items, block entities and item groups that may refer to them; place a new registry so
        // that anything it reads is already registered.
        ModSounds.initialize();
        ModBlocks.initialize();
        ModItems.initialize();
        ModBlockEntities.initialize();
        ModEntities.initialize();
        ModMenus.initialize();
        ModPotions.initialize();
        ModFeatures.initialize();
        ModRecipes.initialize();
        // Item groups come after the items so every item a group lists already exists when the
        // group is built.
        ModItemGroups.initialize();

        // Payload types are registered ahead of the systems below, any of which may send or
        // receive them once running.
        ModNetworking.initialize();
        HistoryNetworking.initialize();
        ItemGuideNetworking.initialize();
        ThoriumModSecurity.initialize();
        StatsManager.initialize();
        PlayerDataResetManager.initialize();
        FrostContentGuard.initialize();
        TeamSystem.initialize();
        AdminClaimManager.initialize();
        ThoriumEconomyManager.initialize();
        ThoriumArmorFuelManager.initialize();
        FinaleManager.initialize();
        EndFightManager.initialize();
        StadiumCommands.initialize();
        StadiumManager.initialize();
        StadiumScreens.initialize();
        StadiumNpcManager.initialize();
        StrongholdCommands.initialize();
        StrongholdManager.initialize();
        TrialJuggernautManager.initialize();
        FrostWardenManager.initialize();
        FrostBladeManager.initialize();
        ThoriumAdvancements.initialize();
        VanillaBalanceTweaks.initialize();
        DiamondProgressionGuard.initialize();
        FireAspectGuard.initialize();
        ThoriumBladeCooldownManager.initialize();
        BladeCraftLimitManager.initialize();
        WarhammerCraftLimitManager.initialize();
        CustomWeaponAttributeManager.initialize();
        ChampionBladeManager.initialize();
        AstralManorPlacer.initialize();
        LabIslandInstaller.initialize();
        EndIslandReplacement.initialize();
        ModWorldGeneration.initialize();
        OreMiningGuard.initialize();
        CraterPreparationManager.initialize();
        // Combat tagging has no initialize method of its own, so its server-start hook and
        // per-tick update are wired up directly here.
        ServerLifecycleEvents.SERVER_STARTING.register(CombatTagManager::serverStarting);
        ServerTickEvents.END_SERVER_TICK.register(CombatTagManager::tick);

        // This lambda runs when the server builds its command tree, not now, so nothing inside it
        // can run before the registries and systems above are ready.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The requires check on the root hides the whole /admin tree, subcommands included,
            // from anyone failing canUseAdminCommands; /admin with no argument opens the panel for
            // the caller.
            dispatcher.register(Commands.literal("admin")
                    .requires(PermissionChecks::canUseAdminCommands)
                    .executes(context -> {
                        // getPlayerOrException throws when the source is the console or a command
                        // block, and Brigadier reports that as a command error, so the panel only
                        // opens for a player.
                        ModNetworking.openAdminPanel(context.getSource().getPlayerOrException());
                        return 1;
                    })
                    .then(PlayerDataResetManager.command())
                    .then(AdminClaimManager.trustCommand(false))
                    .then(AdminClaimManager.trustCommand(true))
                    .then(AdminClaimManager.trustListCommand())
                    .then(Commands.literal("flashback")
                            .then(Commands.literal("allow").then(Commands.argument("player", StringArgumentType.word())
                                    .executes(context -> recorder(context, security(context).allowRecorder(StringArgumentType.getString(context, "player"))))))
                            .then(Commands.literal("revoke").then(Commands.argument("player", StringArgumentType.word())
                                    .executes(context -> recorder(context, security(context).revokeRecorder(StringArgumentType.getString(context, "player"))))))
                            .then(Commands.literal("list").executes(context -> {
                                // With two approved entries this replies "Approved Flashback
                                // recorders: A, B"; an empty list gives the "No approved" line,
                                // still as a success.
                                var lines = security(context).approvedRecorderLines();
                                return reply(context.getSource(), lines.isEmpty() ? "No approved Flashback recorders." : "Approved Flashback recorders: " + String.join(", ", lines));
                            }))));

            // The /thorium root has no executes, so typing it bare gives a usage error; only its
            // subcommands run, all behind the same admin check.
            dispatcher.register(Commands.literal("thorium")
                    .requires(PermissionChecks::canUseAdminCommands)
                    .then(Commands.literal("manor")
                            .then(Commands.literal("place").executes(context -> {
                                ServerPlayer player = context.getSource().getPlayerOrException();
                                // The manor is queued facing the way the player looks, and the
                                // result's success flag decides whether its message is sent as
                                // feedback or as an error.
                                AstralManorPlacer.PlacementResult result = AstralManorPlacer.queue(player, player.getDirection());
                                return result.success() ? reply(context.getSource(), result.message()) : fail(context.getSource(), result.message());
                            }))
                            .then(Commands.literal("cancel").executes(context -> reply(context.getSource(), "Cancelled " + AstralManorPlacer.cancelAll() + " manor placement(s)."))))
                    .then(Commands.literal("crater")
                            .then(Commands.literal("start")
                                    .executes(context -> crater(context, CraterPreparationManager.DEFAULT_RADIUS_BLOCKS))
                                    .then(Commands.argument("radius", IntegerArgumentType.integer(1, CraterPreparationManager.MAX_RADIUS_BLOCKS))
                                            .executes(context -> crater(context, IntegerArgumentType.getInteger(context, "radius")))))
                            .then(Commands.literal("status").executes(context -> {
                                // status() is null when no preparation runs; otherwise a run at
                                // 400 of 1000 chunks, radius 256, with 120 s left reads "Crater
                                // preparation: 40% (400/1000 chunks, radius 256, about 120s
                                // left)." A negative estimate prints "ETA calculating" instead.
                                CraterPreparationManager.Snapshot status = CraterPreparationManager.status();
                                return reply(context.getSource(), status == null ? "No crater preparation running." : "Crater preparation: " + status.percent() + "% ("
                                        + status.completedChunks() + "/" + status.totalChunks() + " chunks, radius " + status.radiusBlocks() + ", "
                                        + (status.estimatedSecondsRemaining() < 0L ? "ETA calculating" : "about " + status.estimatedSecondsRemaining() + "s left") + ").");
                            }))
                            .then(Commands.literal("cancel").executes(context -> CraterPreparationManager.cancel()
                                    ? reply(context.getSource(), "Crater preparation cancelled.")
                                    : fail(context.getSource(), "No crater preparation running."))))
                    .then(Commands.literal("endfight")
                            .then(Commands.literal("start").executes(context -> reply(context.getSource(), endFight(context).start())))
                            .then(Commands.literal("end").executes(context -> reply(context.getSource(), endFight(context).manualEnd())))
                            .then(Commands.literal("status").executes(context -> reply(context.getSource(), endFight(context).status())))
                            .then(Commands.literal("tracker").executes(context -> {
                                // The tracker payload goes only to the calling player, and no chat
                                // feedback is sent; a non-player source fails with a command
                                // error.
                                ServerPlayNetworking.send(context.getSource().getPlayerOrException(), endFight(context).trackerPayload());
                                return 1;
                            }))
                            .then(Commands.literal("score").then(Commands.argument("player", StringArgumentType.word())
                                    .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
                                            .executes(context -> reply(context.getSource(), endFight(context).setTrackerScore(
                                                    StringArgumentType.getString(context, "player"), DoubleArgumentType.getDouble(context, "value")))))))
                            .then(Commands.literal("resetscore").then(Commands.argument("player", StringArgumentType.word())
                                    .executes(context -> reply(context.getSource(), endFight(context).resetTrackerScore(StringArgumentType.getString(context, "player"))))))));
        });
        // Logged once setup is done; the commands themselves are built later, when the callback
        // above fires.
        LOGGER.info("Thorium SMP initialized.");
    }

    /**
     * Looked up on every command run, so each command uses the manager of the server it runs on
     * rather than one captured at startup.
     */
    private static ThoriumModSecurity security(CommandContext<CommandSourceStack> context) {
        return ThoriumModSecurity.get(context.getSource().getServer());
    }

    /**
     * Same per-run lookup as security(), for the End Fight manager.
     */
    private static EndFightManager endFight(CommandContext<CommandSourceStack> context) {
        return EndFightManager.get(context.getSource().getServer());
    }

    /**
     * Sends a RecorderChange's message as success or failure according to its flag, giving 1 or 0.
     */
    private static int recorder(CommandContext<CommandSourceStack> context, ThoriumModSecurity.RecorderChange change) {
        return change.success() ? reply(context.getSource(), change.message()) : fail(context.getSource(), change.message());
    }

    /**
     * The radius is either the default or a typed value already limited by the argument to
     * 1..MAX_RADIUS_BLOCKS.
     */
    private static int crater(CommandContext<CommandSourceStack> context, int radius) {
        CommandSourceStack source = context.getSource();
        // getPlayer() gives null for the console, so start receives a null owner there instead of
        // the command failing, and the crater can be started from the console too.
        ServerPlayer player = source.getPlayer();
        CraterPreparationManager.StartResult result = CraterPreparationManager.start(source.getServer(), player == null ? null : player.getUUID(), radius);
        return result.success() ? reply(source, result.message()) : fail(source, result.message());
    }

    private static int reply(CommandSourceStack source, String message) {
        // The true flag also echoes the message to other operators, as the game does for admin
        // commands, and the return of 1 marks the command as successful.
        source.sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    private static int fail(CommandSourceStack source, String message) {
        // Returning 0 lets callers counting successes, such as command blocks, see that nothing
        // was done.
        source.sendFailure(Component.literal(message));
        return 0;
    }
}

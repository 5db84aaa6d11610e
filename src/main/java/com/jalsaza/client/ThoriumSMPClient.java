/*
 * Wires the mod's client side into the game when the client starts: entity and block-entity
 * renderers, menu screens, client-only systems, a block tint, and handlers for server-to-client
 * packets. onInitializeClient runs five private registration steps in a fixed sequence, each
 * touching a different registry or event. Most packet handlers build a screen from the payload and
 * show it. The combat, frost freeze and stadium gate handlers instead push payload values into
 * static client state. Two disconnect listeners reset the frost freeze and the stadium gate state
 * when the connection ends.
 */
package com.jalsaza.client;

import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.GeoEntityRenderer;
import com.jalsaza.block.ColoredVoxelBlockEntity;
import com.jalsaza.client.model.FrostWardenModel;
import com.jalsaza.client.model.NexusSentinelModel;
import com.jalsaza.client.model.ThoriumColossusModel;
import com.jalsaza.client.model.ThoriumJuggernautModel;
import com.jalsaza.client.model.ThoriumVaultDoorModel;
import com.jalsaza.client.render.ClaimBorderRenderer;
import com.jalsaza.client.render.CosmicPortalRenderer;
import com.jalsaza.client.render.StadiumCrowdRenderer;
import com.jalsaza.client.render.StadiumPlayerNpcRenderer;
import com.jalsaza.client.render.StadiumScoreboardRenderer;
import com.jalsaza.client.render.ThoriumKingRenderer;
import com.jalsaza.client.screen.AdminClaimScreen;
import com.jalsaza.client.screen.AdminPanelScreen;
import com.jalsaza.client.screen.ArmorUpgradeScreen;
import com.jalsaza.client.screen.EndFightTrackerScreen;
import com.jalsaza.client.screen.FeatureControlScreen;
import com.jalsaza.client.screen.HallOfFameScreen;
import com.jalsaza.client.screen.ItemGuideScreen;
import com.jalsaza.client.screen.LadderScreen;
import com.jalsaza.client.screen.NexusBackpackScreen;
import com.jalsaza.client.screen.NpcEditorScreen;
import com.jalsaza.client.screen.PlayerRewardsScreen;
import com.jalsaza.client.screen.ThoriumSellScreen;
import com.jalsaza.client.screen.WhitelistManagementScreen;
import com.jalsaza.client.security.ClientModAudit;
import com.jalsaza.client.team.ClaimContainerScreen;
import com.jalsaza.client.team.TeamDashboardScreen;
import com.jalsaza.client.team.TeamProfileScreen;
import com.jalsaza.client.team.TeamStorageScreen;
import com.jalsaza.frost.FrostBladeManager;
import com.jalsaza.network.payload.AdminClaimS2CPayload;
import com.jalsaza.network.payload.AdminPanelS2CPayload;
import com.jalsaza.network.payload.CombatStatusS2CPayload;
import com.jalsaza.network.payload.EconomyScreenS2CPayload;
import com.jalsaza.network.payload.EndFightTrackerS2CPayload;
import com.jalsaza.network.payload.FeatureControlS2CPayload;
import com.jalsaza.network.payload.FrostFreezeS2CPayload;
import com.jalsaza.network.payload.HistoryS2CPayload;
import com.jalsaza.network.payload.ItemGuideS2CPayload;
import com.jalsaza.network.payload.LadderS2CPayload;
import com.jalsaza.network.payload.NpcEditorS2CPayload;
import com.jalsaza.network.payload.PlayerRewardsS2CPayload;
import com.jalsaza.network.payload.StadiumGateAccessS2CPayload;
import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.network.payload.WhitelistS2CPayload;
import com.jalsaza.registry.ModBlockEntities;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.registry.ModMenus;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockColorRegistry;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;

/**
 * Entry point the loader invokes once on the client; every registration is static, so no instance
 * state is kept between calls.
 */
public final class ThoriumSMPClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        registerColoredVoxelTint();
        registerRenderers();
        registerScreens();
        registerClientSystems();
        registerNetworkReceivers();
    }

    /**
     * Maps each entity and block-entity type to a renderer factory; each factory receives the
     * renderer context and builds a renderer when the game needs one.
     */
    private static void registerRenderers() {
        // GeckoLib entity renderers take a model object plus a scale multiplier; here the frost
        // warden is drawn at 1.65 times its model size.
        EntityRenderers.register(ModEntities.FROST_WARDEN, context -> new GeoEntityRenderer<>(context, new FrostWardenModel()).withScale(1.65F));
        EntityRenderers.register(ModEntities.STADIUM_CROWD, StadiumCrowdRenderer::new);
        EntityRenderers.register(ModEntities.SHOWCASE_NPC, StadiumPlayerNpcRenderer::new);
        EntityRenderers.register(ModEntities.SEASON_MVP_NPC, StadiumPlayerNpcRenderer::new);
        BlockEntityRenderers.register(ModBlockEntities.STADIUM_SCREEN, StadiumScoreboardRenderer::new);
        // The three vault-door sizes share one model class and differ only by the resource name
        // passed in; the raw cast lets the GeoBlockRenderer fit the provider's expected renderer
        // type.
        BlockEntityRenderers.register(ModBlockEntities.THORIUM_VAULT_DOOR,
                context -> (BlockEntityRenderer) new GeoBlockRenderer(context,
                        new ThoriumVaultDoorModel("thorium_vault_door")));
        BlockEntityRenderers.register(ModBlockEntities.THORIUM_VAULT_DOOR_9X5,
                context -> (BlockEntityRenderer) new GeoBlockRenderer(context,
                        new ThoriumVaultDoorModel("thorium_vault_door_9x5")));
        BlockEntityRenderers.register(ModBlockEntities.THORIUM_VAULT_DOOR_4X4,
                context -> (BlockEntityRenderer) new GeoBlockRenderer(context,
                        new ThoriumVaultDoorModel("thorium_vault_door_4x4")));
        // Scales differ per boss: the sentinel uses 1.35, the juggernaut 1.65 and the colossus
        // 2.4.
        EntityRenderers.register(ModEntities.NEXUS_SENTINEL, context -> new GeoEntityRenderer<>(context, new NexusSentinelModel()).withScale(1.35F));
        EntityRenderers.register(ModEntities.THORIUM_JUGGERNAUT, context -> new GeoEntityRenderer<>(context, new ThoriumJuggernautModel()).withScale(1.65F));
        EntityRenderers.register(ModEntities.THORIUM_COLOSSUS, context -> new GeoEntityRenderer<>(context, new ThoriumColossusModel()).withScale(2.4F));
        // Uses the vanilla thrown-item renderer, which draws the projectile as its item sprite.
        EntityRenderers.register(ModEntities.INSO_FIRE_CHARGE,
                ThrownItemRenderer::new);
        EntityRenderers.register(ModEntities.THORIUM_KING, ThoriumKingRenderer::new);
        EntityRenderers.register(ModEntities.COSMIC_PORTAL, CosmicPortalRenderer::new);
        // NoopRenderer draws nothing, so king body parts have no visual of their own.
        EntityRenderers.register(ModEntities.KING_BODY_PART, NoopRenderer::new);
    }
    /**
     * Binds each server menu type to the screen constructor the client opens when the server opens
     * that menu.
     */
    private static void registerScreens() {
        MenuScreens.register(ModMenus.CLAIM, ClaimContainerScreen::new);
        MenuScreens.register(ModMenus.TEAM_STORAGE, TeamStorageScreen::new);
        MenuScreens.register(ModMenus.TEAM_PROFILE, TeamProfileScreen::new);
        MenuScreens.register(ModMenus.ARMOR_UPGRADE, ArmorUpgradeScreen::new);
        MenuScreens.register(ModMenus.SELL, ThoriumSellScreen::new);
        MenuScreens.register(ModMenus.NEXUS_BACKPACK, NexusBackpackScreen::new);
    }
    /**
     * Starts client-only subsystems; each initialize call is made once here during client startup.
     */
    private static void registerClientSystems() {
        FrostBladeKeybinds.initialize();
        CombatLogoutProtection.initialize();
        ClaimBorderRenderer.initialize();
        ClientModAudit.initialize();
        FinaleMusicPlayer.initialize();
        KingCameraShake.initialize();
    }

    /**
     * Each receiver hands its work to the client via execute, so screens and player state are
     * changed on the client thread rather than inside the network callback.
     */
    private static void registerNetworkReceivers() {
        // Forwards the server's tick count and the local player to the frost blade manager.
        ClientPlayNetworking.registerGlobalReceiver(FrostFreezeS2CPayload.TYPE, (payload, context) -> context.client().execute(() -> FrostBladeManager.clientFreeze(context.client().player, payload.ticks())));
        // On disconnect the same method is called with no player and zero ticks, so freeze
        // handling is not left running into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> FrostBladeManager.clientFreeze(null, 0));
        // The admin, whitelist and editor screens below are built from the whole payload, and
        // setScreenAndShow replaces whatever screen is open.
        ClientPlayNetworking.registerGlobalReceiver(NpcEditorS2CPayload.TYPE, (payload, context) -> context.client().execute(() -> context.client().setScreenAndShow(new NpcEditorScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(AdminClaimS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client().setScreenAndShow(new AdminClaimScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(AdminPanelS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client().setScreenAndShow(new AdminPanelScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(WhitelistS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client().setScreenAndShow(new WhitelistManagementScreen(payload))));
        // Combat status is stored on every packet, but the current screen is only protected when
        // the payload says the player is tagged; an untagged update only refreshes the stored
        // state.
        ClientPlayNetworking.registerGlobalReceiver(CombatStatusS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    CombatClientState.update(payload.tagged(), payload.remainingSeconds());
                    if (payload.tagged()) {
                        CombatLogoutProtection.protectCurrentScreen(context.client());
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(TeamPanelS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .setScreenAndShow(new TeamDashboardScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(HistoryS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .setScreenAndShow(new HallOfFameScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(LadderS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .setScreenAndShow(new LadderScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(EndFightTrackerS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .setScreenAndShow(new EndFightTrackerScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(FeatureControlS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .setScreenAndShow(new FeatureControlScreen(payload))));
        ClientPlayNetworking.registerGlobalReceiver(PlayerRewardsS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .setScreenAndShow(new PlayerRewardsScreen(payload))));
        // The economy handler updates an already open EconomyScreen in place instead of
        // constructing a new one. Repeated payloads therefore refresh the open screen without
        // replacing it.
        ClientPlayNetworking.registerGlobalReceiver(EconomyScreenS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // The open screen is read before choosing between update and replace; any
                    // other screen, or none, leads to a new EconomyScreen.
                    var current = context.client().gui.screen();
                    if (current instanceof com.jalsaza.client.screen.EconomyScreen screen) {
                        screen.update(payload);
                    } else {
                        context.client().setScreenAndShow(new com.jalsaza.client.screen.EconomyScreen(payload));
                    }
                }));
        // Only the recipe list and hidden-item list from the payload reach the guide screen, and
        // its first constructor argument is null.
        ClientPlayNetworking.registerGlobalReceiver(ItemGuideS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> context.client()
                        .setScreenAndShow(new ItemGuideScreen(null, payload.recipes(), payload.hiddenItems()))));
        // Gate access is keyed by the local player's UUID, so it can only be recorded once a
        // player exists.
        ClientPlayNetworking.registerGlobalReceiver(StadiumGateAccessS2CPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // A payload that arrives while there is no player is dropped rather than
                    // stored.
                    if (context.client().player != null) {
                        com.jalsaza.stadium.StadiumManager.setClientGateAccess(context.client().player.getUUID(),
                                payload.allowed());
                    }
                }));
        // A second disconnect listener, registered separately from the frost one; both run when
        // the connection ends, clearing the stored gate access.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                com.jalsaza.stadium.StadiumManager.clearClientGateAccess());
    }
    /**
     * Gives the colored voxel block a tint source that reads its color from the block entity at
     * each position.
     */
    private static void registerColoredVoxelTint() {
        // One tint source is supplied in a list for the colored voxel block.
        BlockColorRegistry.register(java.util.List.of(new BlockTintSource() {
            @Override
            public int color(net.minecraft.world.level.block.state.BlockState state) {
                // Without a world position there is no block entity to read, so plain white is
                // returned, which leaves the texture untinted.
                return 0xFFFFFF;
            }

            @Override
            public int colorInWorld(net.minecraft.world.level.block.state.BlockState state, net.minecraft.client.renderer.block.BlockAndTintGetter level,
                    net.minecraft.core.BlockPos pos) {
                // All three checks must pass before the stored packed color is used: a level, a
                // position, and a ColoredVoxelBlockEntity at that position.
                if (level != null && pos != null && level.getBlockEntity(pos) instanceof ColoredVoxelBlockEntity blockEntity) {
                    return blockEntity.getPackedColor();
                }
                // Falls back to white when the position is missing or holds a different block
                // entity, for example before the block entity has loaded.
                return 0xFFFFFF;
            }
        }), ModBlocks.COLORED_VOXEL);
    }

}

/*
 * Implements a held-item ability that freezes the nearest living target in the wielder's line of
 * sight for a short time. A client packet or the frostblade command calls activate on the server
 * thread, which checks cooldowns, picks a target along a ray and applies PvP and boss rules;
 * freeze then spawns an ice display and records the target in FROZEN. Each server tick, tick pins
 * frozen entities to their anchor and releases them when they expire, die, leave or drift too far.
 * release removes the ice and tells a frozen player's client the freeze is over. Client-side state
 * lives separately in clientTarget and clientExpiry, and all server state is reset when a server
 * starts or stops.
 */
package com.jalsaza.frost;

import com.mojang.math.Transformation;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.finale.boss.ThoriumKingEntity;
import com.jalsaza.network.payload.FrostBladeActionC2SPayload;
import com.jalsaza.network.payload.FrostFreezeS2CPayload;
import com.jalsaza.registry.ModItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FrostBladeManager {
    /**
     * 24 ticks is 1.2 seconds at the normal 20 ticks per second, matching the message sent to
     * frozen players; it is also the upper clamp for client-side freezes.
     */
    public static final int FREEZE_TICKS = 24;
    /**
     * Applied both to the COOLDOWNS map and as the item's cooldown; 300 ticks is 15 seconds.
     */
    public static final int COOLDOWN_TICKS = 300;
    /**
     * Maximum reach in blocks of the targeting ray from the eye.
     */
    public static final double RANGE = 6.0D;

    /**
     * Frozen targets keyed by UUID; an entry is only removed by release, which also discards its
     * ice display.
     */
    private static final Map<UUID, FrozenTarget> FROZEN = new HashMap<>();
    /**
     * Server tick at which each player's cooldown ends; entries that have ended are pruned every
     * tick.
     */
    private static final Map<UUID, Integer> COOLDOWNS = new HashMap<>();
    /**
     * Server this state belongs to: set on start, cleared on stop, and tick ignores any other
     * server.
     */
    private static MinecraftServer activeServer;
    /**
     * Client-side only: the one entity this client treats as frozen, and the entity tickCount at
     * which that ends.
     */
    private static UUID clientTarget;
    private static int clientExpiry;

    private FrostBladeManager() {}

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(FrostFreezeS2CPayload.TYPE, FrostFreezeS2CPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(FrostBladeActionC2SPayload.TYPE, FrostBladeActionC2SPayload.CODEC);
        // The receiver runs off the server thread, so activate is handed to the server thread
        // before it touches the world or the static maps.
        ServerPlayNetworking.registerGlobalReceiver(FrostBladeActionC2SPayload.TYPE, (payload, context) ->
                context.server().execute(() -> activate(context.player())));

        // Both /frostblade and /frostblade freeze do the same thing; the int returned by activate
        // becomes the command result.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("frostblade")
                        .executes(context -> activate(context.getSource().getPlayerOrException()))
                        .then(Commands.literal("freeze")
                                .executes(context -> activate(context.getSource().getPlayerOrException())))));
        // Clearing on start discards anything left over from an earlier server in the same
        // process.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            clear();
            activeServer = server;
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Only the tracked server resets the state.
            if (server == activeServer) {
                clear();
                activeServer = null;
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(FrostBladeManager::tick);
    }

    /**
     * Returns 1 on success and 0 otherwise; no cooldown is charged unless freeze succeeds, so a
     * failed spawn lets the player try again at once.
     */
    public static int activate(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || !player.getMainHandItem().is(ModItems.FROST_BLADE)) return 0;
        int now = player.level().getServer().getTickCount();
        // Two cooldowns are checked, the map entry and the item cooldown; a missing entry defaults
        // to Integer.MIN_VALUE, which is never greater than now, and a success at tick 1000 stores
        // 1300, blocking until tick 1300.
        if (COOLDOWNS.getOrDefault(player.getUUID(), Integer.MIN_VALUE) > now || player.getCooldowns().isOnCooldown(player.getMainHandItem())) {
            player.sendSystemMessage(Component.literal("Frost Lock is recharging."), true);
            return 0;
        }
        LivingEntity target = findTarget(player);
        if (target == null) {
            player.sendSystemMessage(Component.literal("No target in reach."), true);
            return 0;
        }
        if (isFrozen(target) || !canAffect(player, target)) {
            player.sendSystemMessage(Component.literal("Cannot freeze that target."), true);
            return 0;
        }
        if (!freeze(target)) return 0;
        COOLDOWNS.put(player.getUUID(), now + COOLDOWN_TICKS);
        player.getCooldowns().addCooldown(player.getMainHandItem(), COOLDOWN_TICKS);
        // Freezing a player marks the totem fight, and when the stadium does not outright allow
        // PvP between the two, both are combat tagged as well.
        if (target instanceof ServerPlayer targetPlayer) {
            com.jalsaza.admin.CombatTagManager.markTotemFight(player, targetPlayer);
            if (com.jalsaza.stadium.StadiumManager.get(player.level().getServer()).pvpRule(player, targetPlayer)
                    != com.jalsaza.stadium.StadiumManager.PvpRule.ALLOW) {
                com.jalsaza.admin.CombatTagManager.tagPlayers(player, targetPlayer);
            }
            targetPlayer.sendSystemMessage(Component.literal("Frozen for 1.2s."), true);
        }
        return 1;
    }

    public static LivingEntity findTarget(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        // The ray ends RANGE blocks along the look direction but is cut at the first colliding
        // block, so targets behind walls cannot be picked; fluids do not stop it.
        Vec3 end = eye.add(player.getLookAngle().scale(RANGE));
        BlockHitResult blockHit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 limit = blockHit.getLocation();
        LivingEntity best = null;
        // Starting from the block-hit distance means only entities hit strictly before the wall
        // can win, and each closer hit shrinks the bound so the nearest one is kept.
        double bestDistance = eye.distanceToSqr(limit);
        for (LivingEntity candidate : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().expandTowards(limit.subtract(eye)).inflate(1.0), entity -> entity != player
                        && entity.isAlive() && !entity.isSpectator() && !entity.isInvulnerable())) {
            // Each target box is grown by 0.15 so thin targets are easier to hit.
            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.15D).clip(eye, limit);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < bestDistance) {
                best = candidate;
                bestDistance = eye.distanceToSqr(hit.get());
            }
        }
        return best;
    }

    public static boolean canAffect(ServerPlayer attacker, LivingEntity target) {
        if (!target.isAlive() || target.isInvulnerable() || target.isSpectator() || target.isPassenger() || target.isVehicle()) return false;
        // The boss can only be frozen by an attacker the finale counts as a boss combatant.
        if (target instanceof ThoriumKingEntity && !FinaleManager.get(attacker.level().getServer()).isBossCombatant(attacker)) return false;
        if (target instanceof ServerPlayer victim) {
            MinecraftServer server = attacker.level().getServer();
            // For players, rules are consulted in order (finale, then creative, canHarmPlayer and
            // the PvP gamerule, then end fight, stadium and stronghold), and the first rule that
            // is not NORMAL decides, with ALLOW meaning yes; a finale ALLOW therefore overrides
            // even the PvP gamerule.
            FinaleManager.PvpRule finale = FinaleManager.get(server).pvpRule(attacker, victim);
            if (finale != FinaleManager.PvpRule.NORMAL) return finale == FinaleManager.PvpRule.ALLOW;
            if (victim.isCreative() || !attacker.canHarmPlayer(victim) || !attacker.level().getGameRules().get(GameRules.PVP)) return false;
            com.jalsaza.endfight.EndFightManager.PvpRule end = com.jalsaza.endfight.EndFightManager.get(server).pvpRule(attacker, victim);
            if (end != com.jalsaza.endfight.EndFightManager.PvpRule.NORMAL) return end == com.jalsaza.endfight.EndFightManager.PvpRule.ALLOW;
            com.jalsaza.stadium.StadiumManager.PvpRule stadium = com.jalsaza.stadium.StadiumManager.get(server).pvpRule(attacker, victim);
            if (stadium != com.jalsaza.stadium.StadiumManager.PvpRule.NORMAL) return stadium == com.jalsaza.stadium.StadiumManager.PvpRule.ALLOW;
            com.jalsaza.stronghold.StrongholdManager.PvpRule stronghold = com.jalsaza.stronghold.StrongholdManager.get(server).postStrongholdPvpRule(attacker, victim);
            if (stronghold != com.jalsaza.stronghold.StrongholdManager.PvpRule.NORMAL) return stronghold == com.jalsaza.stronghold.StrongholdManager.PvpRule.ALLOW;
            // With every rule NORMAL, team friendly fire and team or admin claims can still block
            // the freeze.
            return !com.jalsaza.team.TeamManager.get(server).blocksFriendlyFire(attacker, victim)
                    && !com.jalsaza.claim.TeamClaimManager.get(server).blocksPvP(attacker, victim)
                    && !com.jalsaza.claim.AdminClaimManager.get(server).blocksPvP(attacker, victim);
        }
        // Among non-players, only Mob subclasses can be frozen.
        return target instanceof Mob;
    }

    private static boolean freeze(LivingEntity target) {
        ServerLevel level = (ServerLevel) target.level();
        // shouldBeSaved returning false keeps the ice out of saved chunks, so it cannot outlive a
        // restart that clears FROZEN.
        Display.BlockDisplay ice = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, level) {
            @Override public boolean shouldBeSaved() { return false; }
        };
        // The display is scaled to the target box plus margins and shifted back by half its width;
        // a 0.6-wide target gets a 0.85-wide block placed 0.425 back on x and z and 0.05 below the
        // feet.
        float width = target.getBbWidth() + 0.25F;
        ice.setBlockState(Blocks.ICE.defaultBlockState());
        ice.setBrightnessOverride(new Brightness(15, 15));
        ice.setShadowRadius(0.0F);
        ice.setTransformation(new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(width,
                target.getBbHeight() + 0.15F, width), new Quaternionf()));
        ice.setPos(target.getX() - width / 2.0D, target.getY() - 0.05D, target.getZ() - width / 2.0D);
        // If the display cannot be spawned, nothing is recorded and activate charges no cooldown.
        if (!level.addFreshEntity(ice)) return false;
        FrozenTarget frozen = new FrozenTarget(target, level.getServer().getTickCount() + FREEZE_TICKS, ice);
        FROZEN.put(target.getUUID(), frozen);
        // Zeroing velocity and stopping pathfinding here makes the freeze take hold at once rather
        // than on the next tick.
        target.setDeltaMovement(Vec3.ZERO);
        if (target instanceof Mob mob) mob.getNavigation().stop();
        if (target instanceof ServerPlayer player) {
            // Players are snapped to the anchor and sent the freeze duration; clients that cannot
            // receive the payload are skipped.
            correctPosition(player, frozen);
            if (ServerPlayNetworking.canSend(player, FrostFreezeS2CPayload.TYPE)) {
                ServerPlayNetworking.send(player, new FrostFreezeS2CPayload(FREEZE_TICKS));
            }
        }
        level.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + 1.0D, target.getZ(),
                30, 0.5D, 0.8D, 0.5D, 0.02D);
        level.playSound(null, target.blockPosition(), SoundEvents.GLASS_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
        return true;
    }

    public static boolean isFrozen(Entity entity) {
        // The client tracks a single target against that entity's own tickCount; the server needs
        // an entry, a living entity in the level it was frozen in, and an expiry tick not yet
        // reached.
        if (entity.level().isClientSide()) return entity.getUUID().equals(clientTarget) && entity.tickCount < clientExpiry;
        if (activeServer == null) return false;
        FrozenTarget frozen = FROZEN.get(entity.getUUID());
        return frozen != null && entity.isAlive() && entity.level() == frozen.level && activeServer.getTickCount() < frozen.expires;
    }

    public static void clientFreeze(Entity entity, int ticks) {
        // A null entity or a non-positive duration clears the client freeze; durations are clamped
        // to FREEZE_TICKS, so a duration of 100 still ends 24 ticks later.
        clientTarget = entity == null || ticks <= 0 ? null : entity.getUUID();
        clientExpiry = entity == null ? 0 : entity.tickCount + Math.clamp(ticks, 0, FREEZE_TICKS);
    }

    public static boolean blockPlayerMovement(ServerPlayer player) {
        // Returns true when the move should be rejected; 36 is 6 blocks squared, so a player more
        // than 6 blocks from the anchor is released rather than pulled back.
        if (!isFrozen(player)) return false;
        FrozenTarget frozen = FROZEN.get(player.getUUID());
        if (player.position().distanceToSqr(frozen.anchor) > 36.0D) {
            release(player.getUUID());
            return false;
        }
        correctPosition(player, frozen);
        return true;
    }

    // Teleports the player back to the anchor, at most once per server tick.
    private static void correctPosition(ServerPlayer player, FrozenTarget frozen) {
        int tick = player.level().getServer().getTickCount();
        // The guard stops several movement packets in one tick from each issuing a teleport;
        // correctionTick starts at Integer.MIN_VALUE, so the first correction always runs.
        if (frozen.correctionTick == tick) return;
        frozen.correctionTick = tick;
        player.connection.teleport(frozen.anchor.x, frozen.anchor.y, frozen.anchor.z,
                player.getYRot(), player.getXRot());
    }

    private static void tick(MinecraftServer server) {
        if (server != activeServer) return;
        // Cooldowns whose end tick has been reached act the same as absent ones, so dropping them
        // only keeps the map small.
        COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= server.getTickCount());
        // Keys are copied because release removes entries during the loop.
        for (UUID id : List.copyOf(FROZEN.keySet())) {
            FrozenTarget frozen = FROZEN.get(id);
            // A target is released once its freeze expires, or when it dies, changes level, is
            // removed or is more than 6 blocks from the anchor.
            if (!isFrozen(frozen.entity) || frozen.entity.isRemoved() || frozen.entity.position()
                    .distanceToSqr(frozen.anchor) > 36.0D) {
                release(id);
            } else {
                frozen.entity.setDeltaMovement(Vec3.ZERO);
                if (frozen.entity instanceof Mob mob) mob.getNavigation().stop();
                if (frozen.entity instanceof ServerPlayer player) {
                    // Players are teleported only after drifting more than 0.01 blocks (squared
                    // distance 1.0E-4), which avoids a teleport every tick; other entities are set
                    // to the anchor directly.
                    if (player.position().distanceToSqr(frozen.anchor) > 1.0E-4D) correctPosition(player, frozen);
                } else
                    frozen.entity.setPos(frozen.anchor);
            }
        }
    }

    public static void release(UUID id) {
        // Does nothing for ids that are not frozen; a zero-duration payload tells a still-present
        // player's client that the freeze is over.
        FrozenTarget frozen = FROZEN.remove(id);
        if (frozen != null) {
            frozen.ice.discard();
            if (frozen.entity instanceof ServerPlayer player && !player.isRemoved()
                    && ServerPlayNetworking.canSend(player, FrostFreezeS2CPayload.TYPE)) {
                ServerPlayNetworking.send(player, new FrostFreezeS2CPayload(0));
            }
        }
    }

    private static void clear() {
        // Releasing each entry also discards its ice display and notifies frozen players.
        for (UUID id : List.copyOf(FROZEN.keySet())) release(id);
        COOLDOWNS.clear();
    }

    private static final class FrozenTarget {
        final LivingEntity entity;
        final ServerLevel level;
        final Vec3 anchor;
        final int expires;
        final Display.BlockDisplay ice;
        int correctionTick = Integer.MIN_VALUE;

        FrozenTarget(LivingEntity entity, int expires, Display.BlockDisplay ice) {
            this.entity = entity;
            this.level = (ServerLevel) entity.level();
            // The anchor is the position at the moment of freezing; every correction and the
            // 6-block release distance are measured from it.
            this.anchor = entity.position();
            this.expires = expires;
            this.ice = ice;
        }
    }
}

/*
 * A fixed, invulnerable mob that serves as a stadium display figure: a crowd member, a showcase
 * NPC or a season MVP, told apart only by its entity type. It carries a synced player profile and
 * a label, and updateLabel turns the label into the visible nametag. Every tick it cancels its own
 * motion, and on the server once a second it re-registers with StadiumNpcManager and refreshes its
 * nametag. Right-clicking a showcase NPC opens the manager's editor for players who pass the admin
 * check. Profile and label are saved under their own keys, and on load the same fixed-in-place
 * flags are set again.
 */
package com.jalsaza.entity;

import com.jalsaza.command.PermissionChecks;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.stadium.StadiumNpcManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class StadiumNpcEntity extends PathfinderMob {
    /**
     * Synced to clients so they can render the skin from this profile; stored and loaded through
     * ResolvableProfile.CODEC.
     */
    private static final EntityDataAccessor<ResolvableProfile> PROFILE = SynchedEntityData.defineId(StadiumNpcEntity.class, EntityDataSerializers.RESOLVABLE_PROFILE);
    /**
     * Holds the text that setLabel has already cleaned; label() reads it for every type except the
     * season MVP.
     */
    private static final EntityDataAccessor<String> LABEL = SynchedEntityData.defineId(StadiumNpcEntity.class, EntityDataSerializers.STRING);

    /**
     * These flags, together with the no-op push, move and hurt overrides below, keep the figure
     * still, silent and undamageable, and stop it from despawning.
     */
    public StadiumNpcEntity(EntityType<? extends StadiumNpcEntity> type, Level level) { super(type, level); setNoAi(true); setNoGravity(true); setInvulnerable(true); setPersistenceRequired(); setSilent(true); }
    public static AttributeSupplier.Builder createAttributes() { return PathfinderMob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0).add(Attributes.MAX_HEALTH, 20); }
    public boolean isCrowd() { return getType() == ModEntities.STADIUM_CROWD; }
    public boolean isShowcase() { return getType() == ModEntities.SHOWCASE_NPC; }
    public boolean isSeasonMvp() { return getType() == ModEntities.SEASON_MVP_NPC; }
    public ResolvableProfile profile() { return entityData.get(PROFILE); }
    /**
     * A season MVP always shows the fixed text, so calling setLabel on one changes the saved LABEL
     * but not its nametag.
     */
    public String label() { return isSeasonMvp() ? "Season MVP" : entityData.get(LABEL); }
    public void setProfile(ResolvableProfile profile) { entityData.set(PROFILE, profile); }
    // Strips control characters and section signs, then caps the label at 48 chars
    public void setLabel(String label) { String safe = label.codePoints().filter(c -> !Character.isISOControl(c) && c != 167).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString(); entityData.set(LABEL, safe.substring(0, Math.min(safe.length(), 48))); updateLabel(); }
    /**
     * Crowd members never show a name, and an empty label hides it for the other types too.
     * Example: a showcase labelled "" gets a null custom name that is not visible, while an MVP
     * always gets a gold name.
     */
    private void updateLabel() { String label = label(); setCustomName(label.isEmpty() || isCrowd() ? null : Component.literal(label).withStyle(isSeasonMvp() ? ChatFormatting.GOLD : ChatFormatting.WHITE)); setCustomNameVisible(!isCrowd() && !label.isEmpty()); }

    /**
     * These defaults stay in place until setProfile or setLabel runs, or until saved data is read.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(PROFILE, ResolvableProfile.createUnresolved("Steve")); builder.define(LABEL, "Showcase"); }
    /**
     * Velocity is zeroed both before and after the parent tick so that no motion builds up. The
     * check tickCount % 20 == 1 passes on ticks 1, 21, 41 and so on, so the first refresh comes
     * one tick after spawning and then repeats every 20 ticks.
     */
    @Override public void tick() { setDeltaMovement(Vec3.ZERO); super.tick(); setDeltaMovement(Vec3.ZERO); if (level() instanceof ServerLevel serverLevel && tickCount % 20 == 1) { StadiumNpcManager.get(serverLevel.getServer()).track(this); updateLabel(); } }
    /**
     * The result is always SUCCESS, so clicks on crowd or MVP figures, and clicks by non-admins,
     * are used up and do nothing.
     */
    @Override public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { if (isShowcase() && player instanceof ServerPlayer serverPlayer && PermissionChecks.canUseAdminCommands(serverPlayer)) StadiumNpcManager.get(serverPlayer.level().getServer()).openEditor(serverPlayer, this, ""); return InteractionResult.SUCCESS; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public boolean skipAttackInteraction(Entity attacker) { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPushedByFluid() { return false; }
    /**
     * Ignoring pushes and all movement requests means collisions, explosions and the entity's own
     * tick can never move it.
     */
    @Override public void push(Entity entity) {}
    @Override public void push(double x, double y, double z) {}
    @Override public void move(MoverType type, Vec3 movement) {}
    @Override protected boolean canRide(Entity vehicle) { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean canBeCollidedWith(Entity entity) { return false; }
    /**
     * Invisible figures cannot be hit by a player's crosshair, so they cannot be clicked at all.
     */
    @Override public boolean isPickable() { return !isInvisible(); }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    /**
     * The raw LABEL is stored rather than label(), so an MVP keeps whatever text was set
     * underneath the fixed name.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.store("NexusNpcProfile", ResolvableProfile.CODEC, profile()); output.putString("NexusNpcLabel", entityData.get(LABEL)); }
    /**
     * If a key is missing, the same defaults as defineSynchedData are used. The loaded text goes
     * back through setLabel, so it is cleaned again and the nametag is rebuilt at once.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); setProfile(input.read("NexusNpcProfile", ResolvableProfile.CODEC).orElse(ResolvableProfile.createUnresolved("Steve"))); setLabel(input.getStringOr("NexusNpcLabel", "Showcase")); setNoAi(true); setNoGravity(true); setInvulnerable(true); setPersistenceRequired(); }
}

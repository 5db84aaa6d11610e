// Stand-in for the host (Minecraft 26.2): base of all entities: id, UUID, position, rotation, motion, tags, name, removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

public abstract class Entity implements SyncedDataHolder {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
	private final EntityType<?> type;
	private Level level;
	private int id = ENTITY_COUNTER.incrementAndGet();
	protected UUID uuid = UUID.randomUUID();
	private double x, y, z;
	public double xo, yo, zo, xOld, yOld, zOld;
	private float yRot, xRot;
	public float yRotO, xRotO;
	private Vec3 deltaMovement = Vec3.ZERO;
	private AABB bb;
	private boolean onGround;
	public boolean noPhysics;
	public boolean hurtMarked;
	public boolean horizontalCollision, verticalCollision;
	public int tickCount;
	public int invulnerableTime;
	public double fallDistance;
	protected final RandomSource random = RandomSource.create();
	protected final SynchedEntityData entityData;
	private final Set<String> tags = new LinkedHashSet<>();
	private RemovalReason removalReason;
	private Component customName;
	private boolean customNameVisible, noGravity, invulnerable, silent, invisible, glowingTag, shiftKeyDown, sprinting;
	private int remainingFireTicks, ticksFrozen, portalCooldown;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();

	protected Entity(EntityType<?> type, Level level) {
		this.type = type; this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
		defineSynchedData(builder);
		this.entityData = builder.build();
		setPos(0.0, 0.0, 0.0);
	}

	protected void defineSynchedData(SynchedEntityData.Builder builder) {}
	public SynchedEntityData getEntityData() { return entityData; }

	// identity
	public EntityType<?> getType() { return type; }
	public int getId() { return id; }
	public UUID getUUID() { return uuid; }
	public String getStringUUID() { return uuid.toString(); }
	public String getScoreboardName() { return getStringUUID(); }
	public Level level() { return level; }
	public void setLevel(Level level) { this.level = level; }
	public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
	public RandomSource getRandom() { return random; }
	public DamageSources damageSources() { return level.damageSources(); }
	public RegistryAccess registryAccess() { return level.registryAccess(); }

	// position
	public double getX() { return x; }
	public double getY() { return y; }
	public double getZ() { return z; }
	public int getBlockX() { return (int) Math.floor(x); }
	public int getBlockY() { return (int) Math.floor(y); }
	public int getBlockZ() { return (int) Math.floor(z); }
	public Vec3 position() { return new Vec3(x, y, z); }
	public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
	public Vec3 getPosition(float partialTick) { return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick); }
	public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; this.bb = makeBoundingBox(); }
	public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
	public void setOldPos() { xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = yRot; xRotO = xRot; }
	public void snapTo(double x, double y, double z) { setPos(x, y, z); setOldPos(); }
	public void snapTo(double x, double y, double z, float yRot, float xRot) { setYRot(yRot); setXRot(xRot); snapTo(x, y, z); }
	public void teleportTo(double x, double y, double z) { snapTo(x, y, z); }
	public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
		double nx = relatives.contains(Relative.X) ? this.x + x : x, ny = relatives.contains(Relative.Y) ? this.y + y : y, nz = relatives.contains(Relative.Z) ? this.z + z : z;
		float newYRot = relatives.contains(Relative.Y_ROT) ? yRot + this.yRot : yRot, newXRot = relatives.contains(Relative.X_ROT) ? xRot + this.xRot : xRot;
		// Across levels the same object moves here, whereas for non-players Minecraft creates a
		// new entity in the target level and removes the old one.
		if (level != this.level) {
			if (this.level != null) this.level.removeEntity(this);
			this.level = level;
			snapTo(nx, ny, nz, newYRot, newXRot);
			level.addFreshEntity(this);
		} else snapTo(nx, ny, nz, newYRot, newXRot);
		return true;
	}
	/**
	 * Adds the movement directly, with none of Minecraft's collision, stepping or fall handling.
	 */
	public void move(MoverType type, Vec3 movement) { if (!movement.equals(Vec3.ZERO)) setPos(x + movement.x, y + movement.y, z + movement.z); }

	// rotation
	public float getYRot() { return yRot; }
	public float getXRot() { return xRot; }
	public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
	public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F); }
	public void setYHeadRot(float rot) {}
	public void setYBodyRot(float rot) {}
	public Direction getDirection() { return Direction.fromYRot(yRot); }
	public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
	/**
	 * Ignores partialTick, whereas Minecraft interpolates the rotations between ticks.
	 */
	public Vec3 getViewVector(float partialTick) { return calculateViewVector(xRot, yRot); }
	protected final Vec3 calculateViewVector(float xRot, float yRot) {
		double f = xRot * (Math.PI / 180.0), g = -yRot * (Math.PI / 180.0);
		double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
		return new Vec3(i * j, -k, h * j);
	}
	public void lookAt(Vec3 target) {
		double dx = target.x - x, dy = target.y - getEyeY(), dz = target.z - z, horiz = Math.sqrt(dx * dx + dz * dz);
		setXRot((float) -(Math.atan2(dy, horiz) * (180.0 / Math.PI)));
		setYRot((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
	}

	// motion
	public Vec3 getDeltaMovement() { return deltaMovement; }
	public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
	public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
	public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); hurtMarked = true; }
	/**
	 * Empty here; Minecraft pushes the two entities apart.
	 */
	public void push(Entity other) {}
	public boolean onGround() { return onGround; }
	public void setOnGround(boolean onGround) { this.onGround = onGround; }
	public void resetFallDistance() { fallDistance = 0.0; }
	public boolean isNoGravity() { return noGravity; }
	public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
	public boolean isPushable() { return false; }
	public boolean isPushedByFluid() { return true; }
	/**
	 * Fixed false here; Minecraft checks the fluids around the entity.
	 */
	public boolean isInWater() { return false; }
	public boolean isInLava() { return false; }

	// size
	protected AABB makeBoundingBox() { return type == null ? new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3) : type.getDimensions().makeBoundingBox(x, y, z); }
	public AABB getBoundingBox() { return bb; }
	public void setBoundingBox(AABB bb) { this.bb = bb; }
	public EntityDimensions getDimensions() { return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions(); }
	public float getBbWidth() { return getDimensions().width(); }
	public float getBbHeight() { return getDimensions().height(); }
	public float getEyeHeight() { return getDimensions().eyeHeight(); }
	public double getEyeY() { return y + getEyeHeight(); }
	public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
	public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
	public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
	public double distanceToSqr(double ox, double oy, double oz) { double dx = x - ox, dy = y - oy, dz = z - oz; return dx * dx + dy * dy + dz * dz; }

	// ticking
	public void tick() { baseTick(); }
	/**
	 * In Minecraft the level loop, not baseTick, saves the old position and counts tickCount, and
	 * its baseTick also handles fire, lava and portals.
	 */
	public void baseTick() {
		setOldPos();
		tickCount++;
		if (portalCooldown > 0) portalCooldown--;
		if (remainingFireTicks > 0) remainingFireTicks--;
	}

	// state flags
	public boolean isInvulnerable() { return invulnerable; }
	public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
	public void setSilent(boolean silent) { this.silent = silent; }
	public boolean isInvisible() { return invisible; }
	public void setInvisible(boolean invisible) { this.invisible = invisible; }
	public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }
	public boolean isShiftKeyDown() { return shiftKeyDown; }
	public boolean isCrouching() { return shiftKeyDown; }
	public boolean isSprinting() { return sprinting; }
	public boolean isSpectator() { return false; }
	public boolean isPickable() { return false; }
	public boolean isAttackable() { return true; }
	public boolean skipAttackInteraction(Entity attacker) { return false; }
	public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
	public boolean canBeCollidedWith(Entity other) { return false; }
	public boolean is(Entity other) { return this == other; }
	/**
	 * Always true here; Minecraft excludes entity types in the freeze-immune tag.
	 */
	public boolean canFreeze() { return true; }
	public boolean canUsePortal(boolean allowPassengers) { return isAlive(); }
	public boolean fireImmune() { return type != null && type.fireImmune(); }
	public PushReaction getPistonPushReaction() { return PushReaction.NORMAL; }
	public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }
	public PlayerTeam getTeam() { MinecraftServer server = getServer(); return server == null ? null : server.getScoreboard().getPlayersTeam(getScoreboardName()); }
	public boolean isAlliedTo(Entity other) { PlayerTeam team = getTeam(); return team != null && other != null && team == other.getTeam(); }
	/**
	 * Any removal stops saving here, whereas Minecraft still saves entities unloaded to a chunk
	 * and never saves passengers on their own.
	 */
	public boolean shouldBeSaved() { return !isRemoved() && type != null && type.canSerialize(); }

	// fire, freezing, portals
	public void clearFire() { remainingFireTicks = 0; }
	public int getTicksFrozen() { return ticksFrozen; }
	public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
	public void setPortalCooldown() { portalCooldown = 300; }
	public boolean isOnPortalCooldown() { return portalCooldown > 0; }

	// name
	public Component getCustomName() { return customName; }
	public void setCustomName(Component name) { this.customName = name; }
	public boolean hasCustomName() { return customName != null; }
	public boolean isCustomNameVisible() { return customNameVisible; }
	public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
	protected Component getTypeName() { return type == null ? Component.literal("entity") : type.getDescription(); }
	public Component getName() { return customName != null ? customName : getTypeName(); }
	/**
	 * Plain name here; Minecraft formats it with the team and adds a hover event.
	 */
	public Component getDisplayName() { return getName(); }

	// tags
	public Set<String> entityTags() { return tags; }
	public Set<String> getTags() { return tags; }
	public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
	public boolean removeTag(String tag) { return tags.remove(tag); }

	// removal
	public boolean isAlive() { return !isRemoved(); }
	public boolean isRemoved() { return removalReason != null; }
	public RemovalReason getRemovalReason() { return removalReason; }
	public void remove(RemovalReason reason) { setRemoved(reason); }
	public void discard() { remove(RemovalReason.DISCARDED); }
	public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }
	public final void setRemoved(RemovalReason reason) {
		if (removalReason == null) removalReason = reason;
		if (reason.shouldDestroy()) { stopRiding(); ejectPassengers(); }
		if (level != null) level.removeEntity(this);
		onRemoval(reason);
	}
	public void onRemoval(RemovalReason reason) { }
	public void unsetRemoved() { removalReason = null; }

	// damage
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
	/**
	 * Ignores the source, whereas Minecraft lets damage that bypasses invulnerability through and
	 * shields fire-immune and fall-immune types from fire and fall damage.
	 */
	public boolean isInvulnerableToBase(DamageSource source) { return isRemoved() || invulnerable; }

	// riding
	public boolean isPassenger() { return vehicle != null; }
	public boolean isVehicle() { return !passengers.isEmpty(); }
	protected boolean canRide(Entity vehicle) { return true; }
	public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
	public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }

	// viewing
	public void startSeenByPlayer(ServerPlayer player) {}
	public void stopSeenByPlayer(ServerPlayer player) {}

	// misc host hooks
	public void playSound(SoundEvent sound, float volume, float pitch) {}
	public void sendSystemMessage(Component message) {}
	public ItemEntity spawnAtLocation(ServerLevel level, ItemLike item) { return spawnAtLocation(level, new ItemStack(item), 0.0F); }
	public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float yOffset) {
		if (stack.isEmpty()) return null;
		ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
		item.setDefaultPickUpDelay();
		level.addFreshEntity(item);
		return item;
	}

	// saving
	protected void readAdditionalSaveData(ValueInput input) {}
	protected void addAdditionalSaveData(ValueOutput output) {}
	/**
	 * Saves a few fields under its own keys, whereas Minecraft writes position as a Pos list, the
	 * UUID as an int array and much more, such as motion, fire and tags.
	 */
	public void saveWithoutId(ValueOutput output) {
		output.putString("UUID", uuid.toString());
		output.putDouble("X", x); output.putDouble("Y", y); output.putDouble("Z", z);
		output.putFloat("YRot", yRot); output.putFloat("XRot", xRot);
		output.putBoolean("NoGravity", noGravity); output.putBoolean("Invulnerable", invulnerable); output.putBoolean("Silent", silent);
		addAdditionalSaveData(output);
	}

	@Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
	@Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]"; }

	public enum RemovalReason {
		KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
		private final boolean destroy, save;
		RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
		public boolean shouldDestroy() { return destroy; }
	}
}

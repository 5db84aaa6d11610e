// Stand-in for the host (Minecraft 26.2): a server level of a MinecraftServer (players, ticks, scheduled block ticks).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level implements WorldGenLevel {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final ServerChunkCache chunkSource = new ServerChunkCache(this);
	private final WeatherData weatherData = new WeatherData();
	private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
	private final EndDragonFight dragonFight;
	private LevelData.RespawnData respawnData;
	private int particlesSent;

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
		super(dimension, false);
		this.server = server;
		this.dragonFight = dimension == Level.END ? new EndDragonFight() : null;
		this.respawnData = new LevelData.RespawnData(dimension, new BlockPos(0, dimension == Level.END ? 49 : 64, 0), 0.0F, 0.0F);
	}

	@Override public MinecraftServer getServer() { return server; }
	@Override public ServerLevel getLevel() { return this; }
	@Override public RegistryAccess registryAccess() { return server.registryAccess(); }
	@Override public List<ServerPlayer> players() { return players; }
	public void addNewPlayer(ServerPlayer player) { addPlayer(player); }
	public void addDuringTeleport(Entity entity) { if (entity instanceof ServerPlayer player) addPlayer(player); else addFreshEntity(entity); }
	private void addPlayer(ServerPlayer player) {
		if (!players.contains(player)) players.add(player);
		entitiesById.put(player.getId(), player);
		entitiesByUuid.put(player.getUUID(), player);
	}
	public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { players.remove(player); removeEntity(player); }
	@Override public void removeEntity(Entity entity) { super.removeEntity(entity); if (entity instanceof ServerPlayer p) players.remove(p); }
	public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : liveEntities()) { T t = test.tryCast(e); if (t != null && filter.test(t)) out.add(t); }
		return out;
	}
	public List<EnderDragon> getDragons() { return getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(EnderDragon.class), e -> e.isAlive()); }
	public EndDragonFight getDragonFight() { return dragonFight; }
	public ServerChunkCache getChunkSource() { return chunkSource; }
	public WeatherData getWeatherData() { return weatherData; }
	public LevelData.RespawnData getRespawnData() { return respawnData; }
	public BlockPos getSharedSpawnPos() { return respawnData.pos(); }
	/**
	 * Only counts a call on the chunk source in this stub. Minecraft's ServerLevel.save writes the
	 * level's chunks and saved data to disk.
	 */
	public void save(Object progress, boolean flush, boolean skip) { chunkSource.save(flush); }
	/**
	 * Always allows interaction in this stub. Minecraft refuses positions under spawn protection
	 * or outside the world border.
	 */
	public boolean mayInteract(Entity entity, BlockPos pos) { return true; }
	/**
	 * Does nothing here. Minecraft sends a damage-event packet to the players tracking the entity.
	 */
	public void broadcastDamageEvent(Entity entity, DamageSource source) {}
	/**
	 * Empty in this stub, so thunderstorms strike no lightning. In Minecraft this method can spawn
	 * lightning in the chunk.
	 */
	public void tickThunder(net.minecraft.world.level.chunk.LevelChunk chunk) {}

	public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) { return sendParticles(particle, false, false, x, y, z, count, xDist, yDist, zDist, speed); }
	/**
	 * Sends no packet: it counts the call and returns the number of players in the level.
	 * Minecraft sends the particles to each player within range and returns how many received
	 * them.
	 */
	public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) { particlesSent++; return players.size(); }

	public void scheduleTick(BlockPos pos, Block block, int delay) { scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay))); }

	public void tick(BooleanSupplier haveTime) {
		worldBorder.tick();
		gameTime++;
		if (getGameRules().get(net.minecraft.world.level.gamerules.GameRules.DO_DAYLIGHT_CYCLE)) dayTime++;
		List<ScheduledTick> due = new ArrayList<>();
		scheduledTicks.removeIf(t -> { if (t.time <= gameTime) { due.add(t); return true; } return false; });
		for (ScheduledTick t : due) {
			BlockState state = getBlockState(t.pos);
			if (state.is(t.block)) state.tick(this, t.pos, random);
		}
		for (BlockEntity be : List.copyOf(blockEntities.values())) tickBlockEntity(be);
		for (Entity e : List.copyOf(entitiesById.values())) if (!e.isRemoved() && !(e instanceof ServerPlayer)) e.tick();
		for (Entity e : List.copyOf(entitiesById.values())) if (!e.isRemoved()) checkInsideBlocks(e);
	}
	private void checkInsideBlocks(Entity entity) {
		net.minecraft.world.phys.AABB box = entity.getBoundingBox().deflate(1.0E-5);
		for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
			for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
				for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
					BlockPos pos = new BlockPos(x, y, z);
					BlockState state = getBlockState(pos);
					if (!state.isAir()) state.entityInside(this, pos, entity);
					if (entity.isRemoved()) return;
				}
	}
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void tickBlockEntity(BlockEntity be) {
		if (be.isRemoved()) return;
		BlockState state = getBlockState(be.getBlockPos());
		if (!(state.getBlock() instanceof EntityBlock entityBlock)) return;
		BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) be.getType());
		if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
	}

	@Override public String toString() { return "ServerLevel[" + dimension.identifier() + "]"; }

	private record ScheduledTick(BlockPos pos, Block block, long time) {}
}

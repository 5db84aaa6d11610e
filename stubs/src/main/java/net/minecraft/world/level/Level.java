// Stand-in for the host (Minecraft 26.2): a level holding block states, block entities and entities in maps.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelReader, BlockGetter {
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
	public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
	public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
	public static final int MAX_LEVEL_SIZE = 30000000;

	public final RandomSource random = RandomSource.create();
	protected final ResourceKey<Level> dimension;
	protected final boolean isClientSide;
	protected final Map<Long, BlockState> blocks = new HashMap<>();
	protected final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
	protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
	protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
	private final Map<Long, LevelChunk> chunks = new HashMap<>();
	private final Map<Long, java.util.Set<Long>> blocksByChunk = new HashMap<>();
	private final int minY;
	private final int height;
	private final int seaLevel;
	protected WorldBorder worldBorder = new WorldBorder();
	protected GameRules gameRules = new GameRules();
	protected Difficulty difficulty = Difficulty.NORMAL;
	protected long gameTime;
	protected long dayTime;
	protected float rainLevel;
	protected float thunderLevel;
	private DamageSources damageSources;

	protected Level(ResourceKey<Level> dimension) { this(dimension, false); }
	protected Level(ResourceKey<Level> dimension, boolean isClientSide) { this(dimension, isClientSide, defaultMinY(dimension), defaultHeight(dimension), dimension == NETHER ? 32 : 63); }
	protected Level(ResourceKey<Level> dimension, boolean isClientSide, int minY, int height, int seaLevel) {
		this.dimension = dimension; this.isClientSide = isClientSide; this.minY = minY; this.height = height; this.seaLevel = seaLevel;
	}
	private static int defaultMinY(ResourceKey<Level> dimension) { return dimension == NETHER || dimension == END ? 0 : -64; }
	private static int defaultHeight(ResourceKey<Level> dimension) { return dimension == NETHER || dimension == END ? 256 : 384; }

	public ResourceKey<Level> dimension() { return dimension; }
	@Override public boolean isClientSide() { return isClientSide; }
	public abstract MinecraftServer getServer();
	public abstract List<? extends Player> players();
	@Override public abstract RegistryAccess registryAccess();
	public RandomSource getRandom() { return random; }
	public DamageSources damageSources() { if (damageSources == null) damageSources = new DamageSources(registryAccess()); return damageSources; }
	public long getGameTime() { return gameTime; }
	public WorldBorder getWorldBorder() { return worldBorder; }
	public GameRules getGameRules() { return gameRules; }
	public Difficulty getDifficulty() { return difficulty; }
	public void setRainLevel(float level) { this.rainLevel = Math.clamp(level, 0.0F, 1.0F); }
	public void setThunderLevel(float level) { this.thunderLevel = Math.clamp(level, 0.0F, 1.0F); }

	@Override public int getMinY() { return minY; }
	@Override public int getHeight() { return height; }
	@Override public int getSeaLevel() { return seaLevel; }
	/**
	 * Every chunk counts as present here, whereas Minecraft reports only loaded chunks.
	 */
	@Override public boolean hasChunk(int x, int z) { return true; }
	/**
	 * Checks only the horizontal limit; Minecraft also needs the height in range and the chunk
	 * loaded.
	 */
	public boolean isLoaded(BlockPos pos) { return Math.abs(pos.getX()) < MAX_LEVEL_SIZE && Math.abs(pos.getZ()) < MAX_LEVEL_SIZE; }
	/**
	 * Makes an empty chunk on first request, where Minecraft loads or generates one.
	 */
	@Override public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z))); }
	public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
	public boolean isRegionEmpty(int x1, int y1, int z1, int x2, int y2, int z2) {
		for (int cx = x1 >> 4; cx <= x2 >> 4; cx++) for (int cz = z1 >> 4; cz <= z2 >> 4; cz++) for (long key : blocksByChunk.getOrDefault(ChunkPos.asLong(cx, cz), java.util.Set.of())) {
			int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
			if (x >= x1 && x <= x2 && y >= y1 && y <= y2 && z >= z1 && z <= z2) return false;
		}
		return true;
	}

	@Override public BlockState getBlockState(BlockPos pos) {
		if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
		BlockState state = blocks.get(pos.asLong());
		return state == null ? Blocks.AIR.defaultBlockState() : state;
	}
	@Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
	public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
	/**
	 * Runs only the old block's removal hook and the new state's onPlace; the neighbour, shape and
	 * client updates Minecraft sends for these flags never happen here.
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
		if (isOutsideBuildHeight(pos.getY()) || !isLoaded(pos)) return false;
		BlockPos key = pos.immutable();
		BlockState old = getBlockState(key);
		if (old == state) return false;
		long chunkKey = ChunkPos.asLong(key.getX() >> 4, key.getZ() >> 4);
		if (state.isAir()) {
			blocks.remove(key.asLong());
			java.util.Set<Long> inChunk = blocksByChunk.get(chunkKey);
			if (inChunk != null) inChunk.remove(key.asLong());
		} else {
			blocks.put(key.asLong(), state);
			blocksByChunk.computeIfAbsent(chunkKey, k -> new java.util.HashSet<>()).add(key.asLong());
		}
		boolean blockChanged = old.getBlock() != state.getBlock();
		BlockEntity existing = blockEntities.get(key.asLong());
		if (existing != null && (blockChanged || !state.hasBlockEntity())) {
			existing.preRemoveSideEffects(key, old);
			removeBlockEntity(key);
		} else if (existing != null) {
			existing.setBlockState(state);
		}
		if (state.hasBlockEntity() && blockEntities.get(key.asLong()) == null && state.getBlock() instanceof EntityBlock entityBlock) {
			BlockEntity created = entityBlock.newBlockEntity(key, state);
			if (created != null) setBlockEntity(created);
		}
		if (!isClientSide() && blockChanged && this instanceof ServerLevel serverLevel && recursionLeft > 0) old.affectNeighborsAfterRemoval(serverLevel, key, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
		if (!isClientSide() && recursionLeft > 0 && (flags & Block.UPDATE_KNOWN_SHAPE) == 0) state.onPlace(this, key, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
		return true;
	}
	public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
		FluidState fluid = getFluidState(pos);
		BlockState replacement = fluid.isEmpty() ? Blocks.AIR.defaultBlockState() : fluid == FluidState.WATER ? Blocks.WATER.defaultBlockState() : Blocks.LAVA.defaultBlockState();
		return setBlock(pos, replacement, Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
	}
	public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
		BlockState state = getBlockState(pos);
		if (state.isAir()) return false;
		// Drops the block's own item rather than rolling its loot table as Minecraft's
		// destroyBlock does, and shows no break particles or sound.
		if (drop && state.getBlock().properties().id() != null && state.getBlock().getLootTable() != null) Block.popResource(this, pos, new ItemStack(state.getBlock().asItem()));
		FluidState fluid = getFluidState(pos);
		BlockState replacement = fluid.isEmpty() || state.liquid() ? Blocks.AIR.defaultBlockState() : state;
		return setBlock(pos, replacement, Block.UPDATE_ALL, recursionLeft);
	}
	@Override public BlockEntity getBlockEntity(BlockPos pos) {
		BlockEntity be = blockEntities.get(pos.asLong());
		return be == null || be.isRemoved() ? null : be;
	}
	public void setBlockEntity(BlockEntity blockEntity) {
		BlockPos pos = blockEntity.getBlockPos();
		BlockEntity old = blockEntities.put(pos.asLong(), blockEntity);
		if (old != null && old != blockEntity) old.setRemoved();
		blockEntity.setLevel(this);
		blockEntity.clearRemoved();
	}
	public void removeBlockEntity(BlockPos pos) {
		BlockEntity old = blockEntities.remove(pos.asLong());
		if (old != null) old.setRemoved();
	}
	/**
	 * Empty here, so no client hears of the change; Minecraft's server level passes it on to
	 * watching players.
	 */
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
	/**
	 * Reads each neighbour's own signal only; Minecraft also counts power conducted through a
	 * solid neighbour block.
	 */
	public boolean hasNeighborSignal(BlockPos pos) {
		for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
			BlockPos n = pos.relative(d);
			if (getBlockState(n).getSignal(this, n, d) > 0) return true;
		}
		return false;
	}
	@Override public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
		VoxelShape shape = state.getCollisionShape(this, pos, context);
		if (shape.isEmpty()) return true;
		// Any live entity in the shape blocks here, including ones such as dropped items that do
		// not block building in Minecraft.
		for (AABB box : shape.move(pos).toAabbs()) for (Entity e : getEntities((Entity) null, box)) if (!e.isRemoved()) return false;
		return true;
	}

	public boolean addFreshEntity(Entity entity) {
		if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
		entitiesById.put(entity.getId(), entity);
		entitiesByUuid.put(entity.getUUID(), entity);
		return true;
	}
	public void removeEntity(Entity entity) {
		entitiesById.remove(entity.getId(), entity);
		entitiesByUuid.remove(entity.getUUID(), entity);
	}
	public Entity getEntity(int id) { Entity e = entitiesById.get(id); return e == null || e.isRemoved() ? null : e; }
	public Entity getEntity(UUID uuid) { Entity e = entitiesByUuid.get(uuid); return e == null || e.isRemoved() ? null : e; }
	public Iterable<Entity> getAllEntities() { return liveEntities(); }
	protected List<Entity> liveEntities() {
		List<Entity> out = new ArrayList<>();
		for (Entity e : entitiesById.values()) if (!e.isRemoved()) out.add(e);
		return out;
	}
	public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }
	public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
		List<Entity> out = new ArrayList<>();
		for (Entity e : liveEntities()) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
		return out;
	}
	public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
		List<T> out = new ArrayList<>();
		for (Entity e : liveEntities()) {
			T t = test.tryCast(e);
			if (t != null && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
		}
		return out;
	}
	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> clazz, AABB box, Predicate<? super T> filter) { return getEntities(EntityTypeTest.forClass(clazz), box, filter); }

	public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch); }
	/**
	 * Silent here; Minecraft's server level sends the sound to nearby players.
	 */
	public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

}

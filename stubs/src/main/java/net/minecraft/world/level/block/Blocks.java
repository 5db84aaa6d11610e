// Stand-in for the host (Minecraft 26.2): vanilla blocks used by the mod, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Unlike Minecraft, where many of these blocks have their own classes and strengths, most here are
 * plain Block instances sharing strength 1.5 and resistance 6.0. So dirt and sand take as long to
 * break as stone, where Minecraft uses 0.5, and grass, farmland, sand, gravel and cactus get none
 * of their usual behaviour.
 */
public final class Blocks {
	public static final Block AIR = register("air", Block::new, Properties.of().air().noCollision().noLootTable().replaceable());
	public static final Block CAVE_AIR = register("cave_air", Block::new, Properties.of().air().noCollision().noLootTable().replaceable());
	public static final Block VOID_AIR = register("void_air", Block::new, Properties.of().air().noCollision().noLootTable().replaceable());
	/**
	 * Each FluidBlock returns one fixed fluid state for every block state, unlike Minecraft's
	 * liquid block, which has a LEVEL property and maps it to a source or flowing state.
	 */
	public static final Block WATER = register("water", p -> new FluidBlock(FluidState.WATER, p), Properties.of().mapColor(MapColor.WATER).noCollision().replaceable().liquid().noLootTable().strength(100.0F));
	public static final Block LAVA = register("lava", p -> new FluidBlock(FluidState.LAVA, p), Properties.of().mapColor(MapColor.FIRE).noCollision().replaceable().liquid().noLootTable().strength(100.0F).lightLevel(s -> 15));
	public static final Block AMETHYST_BLOCK = register("amethyst_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block BLACKSTONE = register("blackstone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block CLAY = register("clay", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block COARSE_DIRT = register("coarse_dirt", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
	public static final Block DEEPSLATE = register("deepslate", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block DEEPSLATE_TILES = register("deepslate_tiles", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block DIAMOND_BLOCK = register("diamond_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block DIRT = register("dirt", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block FARMLAND = register("farmland", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block GOLD_BLOCK = register("gold_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block GRASS_BLOCK = register("grass_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block GRAVEL = register("gravel", Block::new, Properties.of().strength(1.5F, 6.0F));
	/**
	 * No friction is set here, unlike Minecraft, where ice has friction 0.98.
	 */
	public static final Block ICE = register("ice", Block::new, Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS));
	public static final Block MAGMA_BLOCK = register("magma_block", Block::new, Properties.of().strength(0.5F).lightLevel(s -> 3));
	public static final Block OBSIDIAN = register("obsidian", Block::new, Properties.of().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
	public static final Block PODZOL = register("podzol", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = register("polished_blackstone_brick_slab", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SAND = register("sand", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block RED_SAND = register("red_sand", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SANDSTONE = register("sandstone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SEA_LANTERN = register("sea_lantern", Block::new, Properties.of().strength(0.3F).lightLevel(s -> 15));
	public static final Block SMOOTH_BASALT = register("smooth_basalt", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SMOOTH_RED_SANDSTONE = register("smooth_red_sandstone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block STONE = register("stone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block COBBLESTONE = register("cobblestone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block TUFF = register("tuff", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block BEDROCK = register("bedrock", Block::new, Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
	public static final Block BARRIER = register("barrier", Block::new, Properties.of().strength(-1.0F, 3600000.0F).noLootTable());
	public static final Block GLASS = register("glass", Block::new, Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS));
	public static final Block GLOWSTONE = register("glowstone", Block::new, Properties.of().strength(0.3F).lightLevel(s -> 15));
	public static final Block OAK_PLANKS = register("oak_planks", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SNOW_BLOCK = register("snow_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block IRON_BLOCK = register("iron_block", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block NETHERRACK = register("netherrack", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block END_STONE = register("end_stone", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block TRIAL_SPAWNER = register("trial_spawner", TrialSpawnerBlock::new, Properties.of().strength(1.5F, 6.0F));
	/**
	 * Spawner, lectern and both campfires are plain blocks here, with no block entity or state
	 * properties; Minecraft's campfires also give light while lit, which these never do.
	 */
	public static final Block SPAWNER = register("spawner", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block LECTERN = register("lectern", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block CAMPFIRE = register("campfire", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SOUL_CAMPFIRE = register("soul_campfire", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block CACTUS = register("cactus", Block::new, Properties.of().strength(1.5F, 6.0F));
	public static final Block SHORT_GRASS = register("short_grass", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block TALL_GRASS = register("tall_grass", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block FERN = register("fern", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block LARGE_FERN = register("large_fern", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block DEAD_BUSH = register("dead_bush", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block BUSH = register("bush", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block VINE = register("vine", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block MOSS_CARPET = register("moss_carpet", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block PALE_MOSS_CARPET = register("pale_moss_carpet", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block LEAF_LITTER = register("leaf_litter", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block PINK_PETALS = register("pink_petals", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block WILDFLOWERS = register("wildflowers", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block FIREFLY_BUSH = register("firefly_bush", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block WITHER_ROSE = register("wither_rose", Block::new, Properties.of().noCollision().instabreak().noOcclusion());
	public static final Block COBWEB = register("cobweb", Block::new, Properties.of().noCollision().strength(4.0F).noOcclusion());
	/**
	 * Snow layers have no collision and no layer count here, unlike Minecraft, where they block
	 * movement from two layers up.
	 */
	public static final Block SNOW = register("snow", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block POWDER_SNOW = register("powder_snow", Block::new, Properties.of().noCollision().instabreak().replaceable().noOcclusion());
	public static final Block FIRE = register("fire", Block::new, Properties.of().noCollision().instabreak().replaceable().noLootTable().lightLevel(s -> 15));
	public static final Block SOUL_FIRE = register("soul_fire", Block::new, Properties.of().noCollision().instabreak().replaceable().noLootTable().lightLevel(s -> 15));
	public static final Block DARK_OAK_LOG = register("dark_oak_log", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.COLOR_BROWN).strength(2.0F).sound(SoundType.WOOD));
	public static final Block OAK_LOG = register("oak_log", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD));
	public static final Block BASALT = register("basalt", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.25F, 4.2F));
	public static final Block POLISHED_BASALT = register("polished_basalt", RotatedPillarBlock::new, Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.25F, 4.2F));
	public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", LeavesBlock::new, Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion().randomTicks());
	public static final Block OAK_LEAVES = register("oak_leaves", LeavesBlock::new, Properties.of().mapColor(MapColor.PLANT).strength(0.2F).noOcclusion().randomTicks());
	public static final Block QUARTZ_STAIRS = register("quartz_stairs", p -> new StairBlock(QUARTZ_BLOCK.defaultBlockState(), p), Properties.of().mapColor(MapColor.QUARTZ).strength(0.8F));
	public static final Block POLISHED_BLACKSTONE_BRICK_STAIRS = register("polished_blackstone_brick_stairs", p -> new StairBlock(POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), p), Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F));
	public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD));
	public static final Block ENDER_CHEST = register("ender_chest", EnderChestBlock::new, Properties.of().mapColor(MapColor.STONE).strength(22.5F, 600.0F).lightLevel(s -> 7));
	public static final Block VAULT = register("vault", VaultBlock::new, Properties.of().mapColor(MapColor.STONE).noOcclusion().strength(50.0F).sound(SoundType.VAULT));
	public static final Block STONE_BUTTON = register("stone_button", p -> new ButtonBlock(BlockSetType.STONE, 20, p), buttonProperties());
	public static final Block OAK_BUTTON = register("oak_button", p -> new ButtonBlock(BlockSetType.OAK, 30, p), buttonProperties().mapColor(MapColor.WOOD));
	/**
	 * Both portals are created as plain Block rather than as Minecraft's NetherPortalBlock and
	 * EndPortalBlock, so they carry none of those classes' portal methods.
	 */
	public static final Block NETHER_PORTAL = register("nether_portal", Block::new, Properties.of().noCollision().strength(-1.0F).noLootTable().lightLevel(s -> 11));
	public static final Block END_PORTAL = register("end_portal", Block::new, Properties.of().mapColor(MapColor.COLOR_BLACK).noCollision().strength(-1.0F, 3600000.0F).noLootTable().lightLevel(s -> 15));
	public static final DyedBlockSet STAINED_GLASS = new DyedBlockSet(c -> register(c + "_stained_glass", Block::new, Properties.of().strength(0.3F).noOcclusion().sound(SoundType.GLASS)));
	public static final DyedBlockSet DYED_TERRACOTTA = new DyedBlockSet(c -> register(c + "_terracotta", Block::new, Properties.of().strength(1.25F, 4.2F)));

	static {
		// Block tags are filled here in code with a few members each, unlike Minecraft, which
		// loads them from data packs, so a block missing from a list is not in that tag here even
		// if Minecraft's tag has it.
		Block.addToTag(Identifier.withDefaultNamespace("sand"), SAND, RED_SAND);
		Block.addToTag(Identifier.withDefaultNamespace("dirt"), DIRT, GRASS_BLOCK, COARSE_DIRT, PODZOL);
		Block.addToTag(Identifier.withDefaultNamespace("logs"), OAK_LOG, DARK_OAK_LOG);
		Block.addToTag(Identifier.withDefaultNamespace("leaves"), OAK_LEAVES, DARK_OAK_LEAVES);
		Block.addToTag(Identifier.withDefaultNamespace("snow"), SNOW, SNOW_BLOCK, POWDER_SNOW);
		Block.addToTag(Identifier.withDefaultNamespace("fire"), FIRE, SOUL_FIRE);
		Block.addToTag(Identifier.withDefaultNamespace("replaceable"), AIR, CAVE_AIR, VOID_AIR, WATER, LAVA, SHORT_GRASS, TALL_GRASS, FERN, LARGE_FERN, DEAD_BUSH, BUSH, VINE, SNOW, FIRE, SOUL_FIRE, LEAF_LITTER);
		Block.addToTag(Identifier.withDefaultNamespace("overworld_carver_replaceables"), STONE, DEEPSLATE, TUFF, DIRT, COARSE_DIRT, PODZOL, GRASS_BLOCK, SAND, RED_SAND, GRAVEL, SANDSTONE, RED_SANDSTONE, CLAY, SNOW_BLOCK, POWDER_SNOW, WATER);
		Block.addToTag(Identifier.withDefaultNamespace("incorrect_for_diamond_tool"));
	}

	private Blocks() {}

	public static Properties buttonProperties() { return Properties.of().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY); }
	private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
		return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
	}

	private static final class FluidBlock extends Block {
		private final FluidState fluid;

		FluidBlock(FluidState fluid, Properties properties) { super(properties); this.fluid = fluid; }
		@Override protected FluidState getFluidState(BlockState state) { return fluid; }
	}
}

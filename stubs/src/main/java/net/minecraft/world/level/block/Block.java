// Stand-in for the host (Minecraft 26.2): a block type with its state definition and placement hooks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
	public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
	public static final int UPDATE_NEIGHBORS = 1;
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_KNOWN_SHAPE = 16;
	public static final int UPDATE_MOVE_BY_PISTON = 64;
	public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
	private static final Map<Identifier, Set<Block>> TAGS = new HashMap<>();

	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultBlockState;

	public Block(BlockBehaviour.Properties properties) {
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(builder);
		this.stateDefinition = builder.create(BlockState::new);
		this.defaultBlockState = stateDefinition.any();
	}

	@Override protected MapCodec<? extends Block> codec() { return CODEC; }
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}
	protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }
	public final BlockState defaultBlockState() { return defaultBlockState; }
	public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
	public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }
	/**
	 * Drops the block's own item when properties allow, where Minecraft rolls the loot table for
	 * the tool and also adds stats and exhaustion.
	 */
	public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
		if (properties.drops && !level.isClientSide()) popResource(level, pos, new ItemStack(asItem()));
	}
	public void destroy(Level level, BlockPos pos, BlockState state) {}

	@Override public Item asItem() {
		return Item.byBlock(this);
	}

	/**
	 * Places the item at the exact block centre and ignores the block-drops game rule; Minecraft
	 * adds a random offset and motion and obeys that rule.
	 */
	public static void popResource(Level level, BlockPos pos, ItemStack stack) {
		if (level.isClientSide() || stack.isEmpty()) return;
		ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
		level.addFreshEntity(entity);
	}
	public static boolean isInTag(Block block, TagKey<Block> tag) { return inTag(block, tag.location(), 0); }
	/**
	 * Looks in addToTag's map and classpath JSON, not a registry; data-tag nesting past depth 16
	 * is not followed.
	 */
	private static boolean inTag(Block block, Identifier tag, int depth) {
		Set<Block> s = TAGS.get(tag);
		if (s != null && s.contains(block)) return true;
		if (depth > 16) return false;
		Identifier id = BuiltInRegistries.BLOCK.getKey(block);
		for (String entry : dataTags().getOrDefault(tag, Set.of())) {
			if (entry.startsWith("#") ? inTag(block, Identifier.parse(entry.substring(1)), depth + 1) : Identifier.parse(entry).equals(id)) return true;
		}
		return false;
	}

	private static Map<Identifier, Set<String>> dataTags;
	/**
	 * The block tags of the data packs on the classpath (data/NS/tags/block/PATH.json, "values" with "#tag" entries), read once,
	 * and vanilla's incorrect_for_TOOL tags, made of the needs_TOOL tags as the game's own data pack makes them.
	 */
	private static synchronized Map<Identifier, Set<String>> dataTags() {
		if (dataTags != null) return dataTags;
		Map<Identifier, Set<String>> tags = new HashMap<>();
		tags.put(Identifier.withDefaultNamespace("incorrect_for_wooden_tool"), Set.of("#minecraft:needs_diamond_tool", "#minecraft:needs_iron_tool", "#minecraft:needs_stone_tool"));
		tags.put(Identifier.withDefaultNamespace("incorrect_for_gold_tool"), Set.of("#minecraft:needs_diamond_tool", "#minecraft:needs_iron_tool", "#minecraft:needs_stone_tool"));
		tags.put(Identifier.withDefaultNamespace("incorrect_for_stone_tool"), Set.of("#minecraft:needs_diamond_tool", "#minecraft:needs_iron_tool"));
		tags.put(Identifier.withDefaultNamespace("incorrect_for_iron_tool"), Set.of("#minecraft:needs_diamond_tool"));
		try {
			for (java.util.Enumeration<java.net.URL> roots = Block.class.getClassLoader().getResources("data"); roots.hasMoreElements(); ) {
				java.net.URL root = roots.nextElement();
				// Tag folders inside jars are skipped here, though Minecraft reads data packs from
				// jars as well.
				if (!root.getProtocol().equals("file")) continue;
				java.nio.file.Path dir = java.nio.file.Path.of(root.toURI());
				try (java.util.stream.Stream<java.nio.file.Path> walk = java.nio.file.Files.walk(dir)) {
					for (java.nio.file.Path file : walk.filter(f -> f.toString().endsWith(".json")).toList()) {
						String rel = dir.relativize(file).toString().replace('\\', '/');
						int slash = rel.indexOf('/');
						if (slash < 0 || !rel.startsWith("tags/block/", slash + 1)) continue;
						Identifier tag = Identifier.fromNamespaceAndPath(rel.substring(0, slash), rel.substring(slash + 12, rel.length() - 5));
						com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject();
						// Same-tag files add up; a replace flag is ignored, where Minecraft would
						// drop the earlier entries.
						Set<String> values = new HashSet<>(tags.getOrDefault(tag, Set.of()));
						for (com.google.gson.JsonElement value : json.getAsJsonArray("values")) values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
						tags.put(tag, values);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("could not read the block tags on the classpath", e);
		}
		return dataTags = tags;
	}
	public static void addToTag(Identifier tag, Block... blocks) { Set<Block> s = TAGS.computeIfAbsent(tag, k -> new HashSet<>()); for (Block b : blocks) s.add(b); }

	@Override public String toString() {
		Identifier id = BuiltInRegistries.BLOCK.getKey(this);
		if (id != null) return "Block{" + id + "}";
		return properties.id() != null ? "Block{" + properties.id().identifier() + "}" : "Block{" + getClass().getSimpleName() + "}";
	}
}

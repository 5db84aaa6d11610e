/*
 * Holds a fixed list of block offers for the store, each sold as one stack at a set price. Each
 * offer id is PREFIX + name + "_" + count, e.g. "blocks_stone_64", so isBlockOffer can tell block
 * offers apart by prefix alone. The list lives in a nested holder class, so the JVM builds it the
 * first time offers() reads Holder.OFFERS rather than when this class loads.
 */
package com.jalsaza.economy;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The "blocks" category of the store, opened by crafting a Builder's Guide. Every offer id starts
 * with "blocks_", which is how the store tells the categories apart; prices can be overridden in
 * thorium_store_prices like any other offer.
 */
public final class BuildingBlockCatalog {
	/**
	 * Shared by offer() and isBlockOffer(), so an id built here always passes the prefix test.
	 */
	private static final String PREFIX = "blocks_";

	private BuildingBlockCatalog() {
	}

	/**
	 * Returns the same immutable list on every call; callers cannot add or remove offers.
	 */
	public static List<ThoriumEconomyManager.StoreOffer> offers() {
		return Holder.OFFERS;
	}

	public static boolean isBlockOffer(ThoriumEconomyManager.StoreOffer offer) {
		// Null-safe: a null offer is simply not a block offer.
		return offer != null && offer.id().startsWith(PREFIX);
	}

	private static ThoriumEconomyManager.StoreOffer offer(String name, Block block, int count, double price) {
		// Count is part of the id, so two sizes of one block would still get distinct ids;
		// asItem() gives the block's item form for the stack.
		return new ThoriumEconomyManager.StoreOffer(PREFIX + name + "_" + count, block.asItem(), count, price);
	}

	/** Built on first use, once the block items exist. */
	private static final class Holder {
		/**
		 * Prices are per offered stack, e.g. 64 stone for 6.0 and 16 obsidian for 20.0; every name
		 * here is distinct, so every id is unique.
		 */
		private static final List<ThoriumEconomyManager.StoreOffer> OFFERS = List.of(
				offer("stone", Blocks.STONE, 64, 6.0D),
				offer("dirt", Blocks.DIRT, 64, 3.0D),
				offer("grass_block", Blocks.GRASS_BLOCK, 32, 5.0D),
				offer("sand", Blocks.SAND, 64, 4.0D),
				offer("gravel", Blocks.GRAVEL, 64, 4.0D),
				offer("clay", Blocks.CLAY, 32, 6.0D),
				offer("sandstone", Blocks.SANDSTONE, 64, 7.0D),
				offer("red_sandstone", Blocks.RED_SANDSTONE, 64, 8.0D),
				offer("smooth_red_sandstone", Blocks.SMOOTH_RED_SANDSTONE, 64, 9.0D),
				offer("tuff", Blocks.TUFF, 64, 7.0D),
				offer("polished_deepslate", Blocks.POLISHED_DEEPSLATE, 64, 9.0D),
				offer("deepslate_tiles", Blocks.DEEPSLATE_TILES, 64, 10.0D),
				offer("chiseled_deepslate", Blocks.CHISELED_DEEPSLATE, 32, 8.0D),
				offer("blackstone", Blocks.BLACKSTONE, 64, 8.0D),
				offer("polished_blackstone", Blocks.POLISHED_BLACKSTONE, 64, 9.0D),
				offer("polished_blackstone_bricks", Blocks.POLISHED_BLACKSTONE_BRICKS, 64, 10.0D),
				offer("polished_blackstone_brick_stairs", Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS, 32, 8.0D),
				offer("polished_blackstone_brick_slab", Blocks.POLISHED_BLACKSTONE_BRICK_SLAB, 64, 6.0D),
				offer("basalt", Blocks.BASALT, 64, 7.0D),
				offer("polished_basalt", Blocks.POLISHED_BASALT, 64, 8.0D),
				offer("smooth_basalt", Blocks.SMOOTH_BASALT, 64, 8.0D),
				offer("smooth_quartz", Blocks.SMOOTH_QUARTZ, 64, 14.0D),
				offer("quartz_stairs", Blocks.QUARTZ_STAIRS, 32, 10.0D),
				offer("dark_oak_log", Blocks.DARK_OAK_LOG, 64, 8.0D),
				offer("amethyst_block", Blocks.AMETHYST_BLOCK, 16, 10.0D),
				offer("sea_lantern", Blocks.SEA_LANTERN, 16, 12.0D),
				offer("obsidian", Blocks.OBSIDIAN, 16, 20.0D)
		);
	}
}

// Stand-in for the host (Minecraft 26.2): block entity type with its factory and valid blocks.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
	/**
	 * This stub builds the type with no valid blocks, while Minecraft's vault type lists the vault
	 * block.
	 */
	public static final BlockEntityType<net.minecraft.world.level.block.entity.vault.VaultBlockEntity> VAULT = new BlockEntityType<>(net.minecraft.world.level.block.entity.vault.VaultBlockEntity::new, Set.of());
	private final BlockEntitySupplier<? extends T> factory;
	private final Set<Block> validBlocks;

	public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<? extends Block> validBlocks) { this.factory = factory; this.validBlocks = Set.copyOf(validBlocks); }

	@FunctionalInterface
	public interface BlockEntitySupplier<T extends BlockEntity> { T create(BlockPos pos, BlockState state); }
}

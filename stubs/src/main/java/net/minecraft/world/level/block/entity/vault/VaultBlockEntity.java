// Stand-in for the host (Minecraft 26.2): the vault block entity.
package net.minecraft.world.level.block.entity.vault;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class VaultBlockEntity extends BlockEntity {
	/**
	 * Minecraft's vault entity also holds config, shared and client data.
	 */
	private final VaultServerData serverData = new VaultServerData();

	public VaultBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.VAULT, pos, state); }
	public VaultServerData getServerData() { return serverData; }
}

// Stand-in for the host (Minecraft 26.2): the trial spawner block (its ominous state; no spawning logic).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TrialSpawnerBlock extends Block {
	public static final MapCodec<TrialSpawnerBlock> CODEC = simpleCodec(TrialSpawnerBlock::new);
	public static final BooleanProperty OMINOUS = BlockStateProperties.OMINOUS;

	public TrialSpawnerBlock(Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(OMINOUS, false));
	}

	@Override protected MapCodec<? extends TrialSpawnerBlock> codec() { return CODEC; }
	/**
	 * This stub registers only ominous, while Minecraft's trial spawner also has a trial spawner
	 * state property.
	 */
	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(OMINOUS); }
}

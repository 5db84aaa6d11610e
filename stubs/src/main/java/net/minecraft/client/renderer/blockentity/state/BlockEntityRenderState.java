// Stand-in for the host (Minecraft 26.2): per-frame block entity render state (also carries GeckoLib data).
package net.minecraft.client.renderer.blockentity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState implements GeoRenderState {
	public BlockPos blockPos = BlockPos.ZERO;
	public BlockState blockState;
	public BlockEntityType<?> blockEntityType;
	public ModelFeatureRenderer.CrumblingOverlay breakProgress;
	/**
	 * Vanilla knows no GeckoLib; this stub implements GeoRenderState itself with a per-state
	 * HashMap.
	 */
	private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

	@Override
	public Map<DataTicket<?>, Object> getDataMap() { return geckolibData; }
}

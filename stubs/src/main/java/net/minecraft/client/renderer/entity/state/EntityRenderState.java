// Stand-in for the host (Minecraft 26.2): per-frame entity render state (also carries GeckoLib data).
package net.minecraft.client.renderer.entity.state;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

public class EntityRenderState implements GeoRenderState {
	public static final int NO_OUTLINE = 0;
	public EntityType<?> entityType;
	public double x, y, z;
	public float boundingBoxWidth, boundingBoxHeight, eyeHeight;
	public boolean isInvisible, isDiscrete, displayFireAnimation;
	public int outlineColor = NO_OUTLINE;
	public float shadowRadius;
	/**
	 * Vanilla knows no GeckoLib; here the stub implements GeoRenderState with its own HashMap.
	 */
	private final Map<DataTicket<?>, Object> geckolibData = new HashMap<>();

	@Override
	public Map<DataTicket<?>, Object> getDataMap() { return geckolibData; }
}

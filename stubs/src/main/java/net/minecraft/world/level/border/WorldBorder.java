// Stand-in for the host (Minecraft 26.2): square world border with centre, size and timed lerp.
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

/**
 * Size never lerps here: no method sets a nonzero lerp duration, so isLerping stays false and tick
 * returns at once, unlike the game's border, whose lerpSizeBetween starts a timed resize. Only
 * setCenter and setSize notify listeners.
 */
public class WorldBorder {
	public static final double MAX_SIZE = 5.9999968E7;
	private final List<BorderChangeListener> listeners = new ArrayList<>();
	private double centerX;
	private double centerZ;
	private double size = MAX_SIZE;
	private double lerpFrom = MAX_SIZE;
	private double lerpTo = MAX_SIZE;
	private long lerpDuration;
	private long lerpElapsed;
	private int absoluteMaxSize = 29999984;

	public double getCenterX() { return centerX; }
	public double getCenterZ() { return centerZ; }
	public double getSize() { return size; }
	public boolean isLerping() { return lerpElapsed < lerpDuration; }
	public double getMinX() { return Math.max(centerX - size / 2, -absoluteMaxSize); }
	public double getMaxX() { return Math.min(centerX + size / 2, absoluteMaxSize); }
	public double getMinZ() { return Math.max(centerZ - size / 2, -absoluteMaxSize); }
	public double getMaxZ() { return Math.min(centerZ + size / 2, absoluteMaxSize); }

	public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
	public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
	public BlockPos clampToBounds(BlockPos pos) { return clampToBounds(pos.getX(), pos.getY(), pos.getZ()); }
	public BlockPos clampToBounds(double x, double y, double z) {
		return BlockPos.containing(Math.clamp(x, getMinX(), getMaxX() - 1.0), y, Math.clamp(z, getMinZ(), getMaxZ() - 1.0));
	}

	public void setCenter(double x, double z) { centerX = x; centerZ = z; for (BorderChangeListener l : List.copyOf(listeners)) l.onSetCenter(this, x, z); }
	public void setSize(double newSize) {
		size = lerpFrom = lerpTo = newSize; lerpDuration = lerpElapsed = 0;
		for (BorderChangeListener l : List.copyOf(listeners)) l.onSetSize(this, newSize);
	}
	public void tick() {
		if (!isLerping()) return;
		lerpElapsed++;
		size = lerpElapsed >= lerpDuration ? lerpTo : lerpFrom + (lerpTo - lerpFrom) * lerpElapsed / (double) lerpDuration;
	}
	public void addListener(BorderChangeListener l) { listeners.add(l); }
	public void removeListener(BorderChangeListener l) { listeners.remove(l); }
}

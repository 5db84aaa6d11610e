// Stand-in for the host (Minecraft 26.2): square world border with centre, size and timed lerp.
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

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
	private int warningTime = 15;
	private int warningBlocks = 5;
	private double damagePerBlock = 0.2;
	private double safeZone = 5.0;
	private int absoluteMaxSize = 29999984;

	public double getCenterX() { return centerX; }
	public double getCenterZ() { return centerZ; }
	public double getSize() { return size; }
	public double getLerpTarget() { return lerpTo; }
	public long getLerpTime() { return Math.max(0, lerpDuration - lerpElapsed); }
	public long getLerpRemainingTime() { return getLerpTime(); }
	public boolean isLerping() { return lerpElapsed < lerpDuration; }
	public double getMinX() { return Math.max(centerX - size / 2, -absoluteMaxSize); }
	public double getMaxX() { return Math.min(centerX + size / 2, absoluteMaxSize); }
	public double getMinZ() { return Math.max(centerZ - size / 2, -absoluteMaxSize); }
	public double getMaxZ() { return Math.min(centerZ + size / 2, absoluteMaxSize); }
	public int getAbsoluteMaxSize() { return absoluteMaxSize; }
	public void setAbsoluteMaxSize(int v) { absoluteMaxSize = v; }
	public int getWarningTime() { return warningTime; }
	public int getWarningBlocks() { return warningBlocks; }
	public double getDamagePerBlock() { return damagePerBlock; }
	public double getSafeZone() { return safeZone; }

	public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
	public boolean isWithinBounds(double x, double z, double margin) { return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin; }
	public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }
	public boolean isWithinBounds(Vec3 pos) { return isWithinBounds(pos.x, pos.z); }
	public boolean isWithinBounds(AABB box) { return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ(); }
	public BlockPos clampToBounds(BlockPos pos) { return clampToBounds(pos.getX(), pos.getY(), pos.getZ()); }
	public BlockPos clampToBounds(double x, double y, double z) {
		return BlockPos.containing(Math.clamp(x, getMinX(), getMaxX() - 1.0), y, Math.clamp(z, getMinZ(), getMaxZ() - 1.0));
	}
	public BlockPos clampToBounds(Vec3 pos) { return clampToBounds(pos.x, pos.y, pos.z); }
	public double getDistanceToBorder(double x, double z) {
		return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
	}

	public void setCenter(double x, double z) { centerX = x; centerZ = z; for (BorderChangeListener l : List.copyOf(listeners)) l.onSetCenter(this, x, z); }
	public void setSize(double newSize) {
		size = lerpFrom = lerpTo = newSize; lerpDuration = lerpElapsed = 0;
		for (BorderChangeListener l : List.copyOf(listeners)) l.onSetSize(this, newSize);
	}
	public void lerpSizeBetween(double from, double to, long ticks, long gameTime) {
		if (from == to || ticks <= 0) { setSize(to); return; }
		lerpFrom = from; lerpTo = to; lerpDuration = ticks; lerpElapsed = 0; size = from;
		for (BorderChangeListener l : List.copyOf(listeners)) l.onLerpSize(this, from, to, ticks, gameTime);
	}
	public void lerpSizeBetween(double from, double to, long ticks) { lerpSizeBetween(from, to, ticks, 0L); }
	public void tick() {
		if (!isLerping()) return;
		lerpElapsed++;
		size = lerpElapsed >= lerpDuration ? lerpTo : lerpFrom + (lerpTo - lerpFrom) * lerpElapsed / (double) lerpDuration;
	}
	public void setWarningTime(int v) { warningTime = v; for (BorderChangeListener l : List.copyOf(listeners)) l.onSetWarningTime(this, v); }
	public void setWarningBlocks(int v) { warningBlocks = v; for (BorderChangeListener l : List.copyOf(listeners)) l.onSetWarningBlocks(this, v); }
	public void setDamagePerBlock(double v) { damagePerBlock = v; for (BorderChangeListener l : List.copyOf(listeners)) l.onSetDamagePerBlock(this, v); }
	public void setSafeZone(double v) { safeZone = v; for (BorderChangeListener l : List.copyOf(listeners)) l.onSetSafeZone(this, v); }
	public void addListener(BorderChangeListener l) { listeners.add(l); }
	public void removeListener(BorderChangeListener l) { listeners.remove(l); }
	public List<BorderChangeListener> getListeners() { return listeners; }
}

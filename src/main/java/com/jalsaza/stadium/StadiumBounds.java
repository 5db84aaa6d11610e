package com.jalsaza.stadium;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * An axis-aligned block box in one dimension (dimension id such as "minecraft:overworld"). The
 * corners are inclusive block coordinates; as a continuous box it covers minX..maxX+1 and so on.
 */
public record StadiumBounds(String dimension, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
	public StadiumBounds {
		if (minX > maxX || minY > maxY || minZ > maxZ)
			throw new IllegalArgumentException("Stadium bounds have min above max");
	}

	/** The box spanned by two corner blocks in either order, in the level's dimension. */
	public static StadiumBounds between(Level level, BlockPos first, BlockPos second) {
		return new StadiumBounds(
			level.dimension().identifier().toString(),
			Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
			Math.min(first.getZ(), second.getZ()), Math.max(first.getX(), second.getX()),
			Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ())
		);
	}

	public boolean contains(Level level, BlockPos pos) {
		return sameDimension(level) && contains(pos);
	}

	public boolean contains(BlockPos pos) {
		return pos.getX() >= minX && pos.getX() <= maxX
			&& pos.getY() >= minY && pos.getY() <= maxY
			&& pos.getZ() >= minZ && pos.getZ() <= maxZ;
	}

	/** A point inside the continuous box, e.g. an entity position. */
	public boolean contains(double x, double y, double z) {
		return x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1 && z >= minZ && z < maxZ + 1;
	}

	/** The other box lies wholly inside this one, in the same dimension. */
	public boolean contains(StadiumBounds other) {
		return dimension.equals(other.dimension)
			&& other.minX >= minX && other.maxX <= maxX
			&& other.minY >= minY && other.maxY <= maxY
			&& other.minZ >= minZ && other.maxZ <= maxZ;
	}

	/** Same dimension and inside the X/Z footprint, at any height. */
	public boolean containsColumn(Level level, BlockPos pos) {
		return sameDimension(level)
			&& pos.getX() >= minX && pos.getX() <= maxX
			&& pos.getZ() >= minZ && pos.getZ() <= maxZ;
	}

	/** Floor blocks of the footprint. */
	public long horizontalArea() {
		return (long) (maxX - minX + 1) * (maxZ - minZ + 1);
	}

	public AABB box() {
		return new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
	}

	public JsonObject write() {
		JsonObject json = new JsonObject();
		json.addProperty("dimension", dimension);
		json.addProperty("minX", minX);
		json.addProperty("minY", minY);
		json.addProperty("minZ", minZ);
		json.addProperty("maxX", maxX);
		json.addProperty("maxY", maxY);
		json.addProperty("maxZ", maxZ);
		return json;
	}

	public static StadiumBounds read(JsonObject json) {
		return new StadiumBounds(
			json.get("dimension").getAsString(),
			json.get("minX").getAsInt(), json.get("minY").getAsInt(), json.get("minZ").getAsInt(),
			json.get("maxX").getAsInt(), json.get("maxY").getAsInt(), json.get("maxZ").getAsInt()
		);
	}

	private boolean sameDimension(Level level) {
		return level != null && dimension.equals(level.dimension().identifier().toString());
	}
}

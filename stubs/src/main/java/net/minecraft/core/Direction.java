// Stand-in for the host (Minecraft 26.2): the six block faces with axis, step and rotation.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
	DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, new Vec3i(0, -1, 0)),
	UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, new Vec3i(0, 1, 0)),
	NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, new Vec3i(0, 0, -1)),
	SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, new Vec3i(0, 0, 1)),
	WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, new Vec3i(-1, 0, 0)),
	EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, new Vec3i(1, 0, 0));

	private final int data3d, oppositeIndex, data2d;
	private final String name;
	private final AxisDirection axisDirection;
	private final Axis axis;
	private final Vec3i normal;

	Direction(int data3d, int oppositeIndex, int data2d, String name, AxisDirection axisDirection, Axis axis, Vec3i normal) {
		this.data3d = data3d; this.oppositeIndex = oppositeIndex; this.data2d = data2d; this.name = name;
		this.axisDirection = axisDirection; this.axis = axis; this.normal = normal;
	}

	private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

	public Axis getAxis() { return axis; }
	public Direction getOpposite() { return values()[oppositeIndex]; }
	public int getStepX() { return normal.getX(); }
	public int getStepY() { return normal.getY(); }
	public int getStepZ() { return normal.getZ(); }
	public String getName() { return name; }
	@Override public String toString() { return name; }
	public float toYRot() { return (float) ((data2d & 3) * 90); }

	public Direction getClockWise() {
		return switch (this) {
			case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	public Direction getCounterClockWise() {
		return switch (this) {
			case NORTH -> WEST; case EAST -> NORTH; case SOUTH -> EAST; case WEST -> SOUTH;
			default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
		};
	}

	public static Direction from2DDataValue(int value) { return BY_2D[Math.floorMod(value, 4)]; }
	public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

	public static Direction byName(String name) {
		for (Direction d : values()) if (d.name.equals(name)) return d;
		return null;
	}


	public enum Axis implements StringRepresentable, Predicate<Direction> {
		X("x"), Y("y"), Z("z");

		private final String name;

		Axis(String name) { this.name = name; }

		@Override public String toString() { return name; }
		public boolean isVertical() { return this == Y; }
		@Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
	}

	public enum AxisDirection {
		POSITIVE(1, "Towards positive"), NEGATIVE(-1, "Towards negative");

		private final int step;
		private final String name;

		AxisDirection(int step, String name) { this.step = step; this.name = name; }

		@Override public String toString() { return name; }
	}

	public enum Plane implements Iterable<Direction>, Predicate<Direction> {
		HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

		private final List<Direction> faces;

		Plane(Direction... faces) { this.faces = List.of(faces); }

		@Override public boolean test(Direction d) { return d != null && faces.contains(d); }
		@Override public Iterator<Direction> iterator() { return faces.iterator(); }
	}
}

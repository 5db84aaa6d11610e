/*
 * Holds dimension-tagged positions with rotation as plain strings and doubles, and turns them into
 * level keys, vectors, offsets and teleports. official checks a point against the three event
 * anchors.
 */
package com.jalsaza.finale;

import com.jalsaza.ThoriumSMP;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Typed server positions, dimension keys, and teleport helpers. */
public final class FinaleLocations {
	/**
	 * Level key for the mod's thorium dimension.
	 */
	public static final ResourceKey<Level> THORIUM = ResourceKey.create(Registries.DIMENSION, ThoriumSMP.id("thorium"));

	public record Point(String dimension, double x, double y, double z, float yaw, float pitch) {
		/**
		 * Rotation defaults to zero yaw and zero pitch.
		 */
		public Point(String dimension, double x, double y, double z) {
			this(dimension, x, y, z, 0f, 0f);
		}

		/**
		 * The dimension string is parsed again on every call.
		 */
		public ResourceKey<Level> key() {
			return ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension));
		}

		public Vec3 position() {
			return new Vec3(x, y, z);
		}

		/**
		 * Yaw and pitch carry over unchanged.
		 */
		public Point offset(double horizontal, double vertical, double depth) {
			return new Point(dimension, x + horizontal, y + vertical, z + depth, yaw, pitch);
		}

		public static Point at(ServerPlayer player) {
			return new Point(player.level().dimension().identifier().toString(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
		}

		/**
		 * Teleports the player to this point with its yaw and pitch. The
		 * destination chunk is loaded first; riding, camera, fall distance and
		 * momentum are reset. Returns false if the dimension is not loaded.
		 */
		public boolean teleport(MinecraftServer server, ServerPlayer player) {
			ServerLevel destination = server.getLevel(key());
			if (destination == null) {
				return false;
			}
			// Shifting the floored coordinates by 4 gives the chunk coordinates to load.
			destination.getChunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
			player.stopRiding();
			player.setCamera(player);
			player.resetFallDistance();
			// An empty relative set makes every coordinate and angle absolute.
			boolean ok = player.teleportTo(destination, x, y, z, Set.of(), yaw, pitch, true);
			player.setDeltaMovement(Vec3.ZERO);
			// Marks the player so the zeroed motion is sent to the client.
			player.hurtMarked = true;
			return ok;
		}
	}

	private FinaleLocations() {
	}

	public static boolean official(Point point) {
		// Null points and points outside the overworld are never official. The position must equal
		// an anchor's exactly, while rotation is ignored.
		return point != null && point.dimension().equals("minecraft:overworld") && List.of(FinaleData.EVENT_SPAWN, FinaleData.EVENT_DOMAIN, FinaleData.EVENT_FFA).stream().anyMatch(anchor -> anchor.position().equals(point.position()));
	}
}

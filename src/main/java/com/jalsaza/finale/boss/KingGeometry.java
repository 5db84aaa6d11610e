/*
 * Holds the stateless spatial helpers used by the King's attacks. Some convert between yaw and a
 * horizontal direction. Others test whether players stand in front of the King, find a tight crowd
 * of at least three of them, and locate the ground under a point. The rest push players away from
 * an impact point and send a screen shake that fades with distance. All directions follow
 * Minecraft's yaw convention, where yaw 0 faces +Z and yaw 90 faces -X.
 */
package com.jalsaza.finale.boss;

import com.jalsaza.finale.FinaleConfig;
import com.jalsaza.finale.FinaleEffects;
import com.jalsaza.network.payload.KingShakeS2CPayload;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class KingGeometry {
    private KingGeometry() {
    }

    public static Vec3 forward(float yaw) {
        double rotation = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rotation), 0, Math.cos(rotation));
    }

    public static double horizontal(Vec3 from, Vec3 to) {
        return from.subtract(to).horizontalDistance();
    }

    public static Vec3 local(ThoriumKingEntity king, double right, double forwardDistance) {
        Vec3 forward = forward(king.getYRot());
        // (-forward.z, forward.x) is the horizontal perpendicular on the King's right. At yaw 0,
        // forward is (0,0,1) and right is (-1,0,0).
        return king.position().add(forward.scale(forwardDistance)).add(-forward.z * right, 0, forward.x * right);
    }

    public static void face(ThoriumKingEntity king, Vec3 target) {
        Vec3 delta = target.subtract(king.position());
        // Inverse of forward(), so face(king, local(king, 0, d)) leaves the yaw unchanged.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        king.setYRot(yaw);
        king.setYBodyRot(yaw);
        king.setYHeadRot(yaw);
    }

    public static boolean inFront(ThoriumKingEntity king, ServerPlayer player) {
        Vec3 offset = player.position().subtract(king.position());
        Vec3 forward = forward(king.getYRot());
        // The dot product gives the distance along the facing direction. The absolute 2D cross
        // product gives the sideways distance from that line.
        double distance = offset.dot(forward);
        double side = Math.abs(offset.x * forward.z - offset.z * forward.x);
        // The zone is measured in King bounding-box widths: 0.25 to 1.8 widths ahead and 0.8 to
        // each side, with feet from 4 below to 2.5 above the King.
        return distance >= king.getBbWidth() * 0.25 && distance <= king.getBbWidth() * 1.8
                && side <= king.getBbWidth() * 0.8 && offset.y >= -4 && offset.y <= 2.5;
    }

    public static Vec3 crowd(ThoriumKingEntity king, List<ServerPlayer> players) {
        // Every eligible player seeds a group of eligible players within 2.6 blocks horizontally
        // and 1.5 vertically. The seed is always in its own group.
        List<ServerPlayer> eligible = players.stream().filter(player -> inFront(king, player)).toList();
        List<ServerPlayer> best = List.of();
        for (ServerPlayer seed : eligible) {
            List<ServerPlayer> group = eligible.stream().filter(player -> horizontal(player.position(), seed.position()) <= 2.6
                    && Math.abs(player.getY() - seed.getY()) <= 1.5).toList();
            // The strict comparison keeps the first largest group when groups tie.
            if (group.size() > best.size()) {
                best = group;
            }
        }
        // Returns null unless at least three players are grouped. Otherwise it returns their
        // average position.
        if (best.size() < 3) {
            return null;
        }
        Vec3 center = Vec3.ZERO;
        for (ServerPlayer player : best) {
            center = center.add(player.position());
        }
        return center.scale(1 / (double) best.size());
    }

    public static double ground(ServerLevel level, double x, double z, double around) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans one column downward from 4 blocks above to 12 below the reference height, bounded
        // by the level's build limits.
        for (int y = Math.min(level.getMaxY() - 1, (int) Math.floor(around) + 4);
                y >= Math.max(level.getMinY(), (int) Math.floor(around) - 12);
                y--) {
            cursor.set((int) Math.floor(x), y, (int) Math.floor(z));
            VoxelShape shape = level.getBlockState(cursor).getCollisionShape(level, cursor);
            if (!shape.isEmpty()) {
                // Returns the top of the first block with a collision shape, so partial blocks
                // such as slabs give their real surface height.
                return y + shape.max(Direction.Axis.Y);
            }
        }
        // NaN means no solid block was found in the scanned range.
        return Double.NaN;
    }

    public static Vec3 groundPoint(ServerLevel level, Vec3 point) {
        double y = ground(level, point.x, point.z, point.y);
        // When no ground was found, the point keeps its original height.
        return new Vec3(point.x, Double.isFinite(y) ? y : point.y, point.z);
    }

    public static boolean feetIntersect(ServerPlayer player, Vec3 center, double radius) {
        // Only the vertical overlap is checked. The player's feet must be at most radius above the
        // center, and the top of their box no more than 0.4 below it.
        return player.getY() <= center.y + radius && player.getBoundingBox().maxY >= center.y - 0.4;
    }

    public static void launch(ServerPlayer player, Vec3 center, double outward, double upward) {
        Vec3 direction = player.position().subtract(center).multiply(1, 0, 1).normalize();
        // A player standing on the center has no usable horizontal direction, so they are pushed
        // toward their own back instead.
        if (direction.lengthSqr() < 0.01) {
            direction = forward(player.getYRot() + 180);
        }
        Vec3 movement = player.getDeltaMovement();
        // Keeps 20% of the current horizontal speed and never lowers upward speed below its
        // current value.
        player.setDeltaMovement(movement.x * 0.2 + direction.x * outward, Math.max(movement.y, upward),
                movement.z * 0.2 + direction.z * outward);
        // Flags the velocity change so the server sends it to the client.
        player.hurtMarked = true;
    }

    /**
     * Sends a distance-scaled screen shake to players in range; players that cannot receive the shake payload get
     * the fallback effect instead.
     */
    public static void shake(ServerLevel level, Vec3 center, float intensity, double radius, int ticks) {
        for (ServerPlayer player : level.players()) {
            double distance = horizontal(player.position(), center);
            if (distance > radius) {
                continue;
            }
            // Falls from full intensity at the center to 16% at the edge. At half the radius:
            // 0.5^1.4 ≈ 0.379, so the factor is 0.16 + 0.84 × 0.379 ≈ 0.478.
            float scaled = (float) (intensity * (0.16 + 0.84 * Math.pow(1 - distance / radius, 1.4)));
            if (ServerPlayNetworking.canSend(player, KingShakeS2CPayload.TYPE)) {
                ServerPlayNetworking.send(player, new KingShakeS2CPayload(scaled, ticks, level.getGameTime()));
            } else {
                FinaleEffects.shake(player);
            }
        }
    }

    public static int particles(int base) {
        // Scales a particle count by the configured intensity and truncates toward zero.
        return (int) (base * FinaleConfig.value("particle_intensity", 1.0));
    }
}

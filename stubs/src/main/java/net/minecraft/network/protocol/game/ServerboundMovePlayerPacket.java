// Stand-in for the host (Minecraft 26.2): a client's movement (position and/or rotation).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Not abstract, unlike the game's class with its Pos, Rot and PosRot subclasses.
 */
public class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
	protected final double x, y, z;
	protected final float yRot, xRot;
	protected final boolean onGround, horizontalCollision, hasPos, hasRot;

	protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision, boolean hasPos, boolean hasRot) {
		this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot;
		this.onGround = onGround; this.horizontalCollision = horizontalCollision; this.hasPos = hasPos; this.hasRot = hasRot;
	}

	public boolean hasPosition() { return hasPos; }
}

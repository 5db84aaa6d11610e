// Stand-in for the host (Minecraft 26.2): a click on a slot of the open container menu.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int stateId, short slotNum, byte buttonNum, ContainerInput containerInput)
		implements Packet<ServerGamePacketListener> {
}

// Stand-in for the host (Minecraft 26.2): the client's play connection handler (a marker here).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientPacketListener {
	private final Minecraft minecraft;

	public ClientPacketListener(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public Minecraft minecraft() { return minecraft; }
}

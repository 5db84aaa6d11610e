// Stand-in for the host (Minecraft 26.2): cloud rendering option.
package net.minecraft.client;

public enum CloudStatus {
	OFF, FAST, FANCY
}

// Stand-in for the host (Minecraft 26.2): player skin model (wide or slim arms).
package net.minecraft.world.entity.player;

public enum PlayerModelType {
	WIDE("default"), SLIM("slim");
	private final String id;
	PlayerModelType(String id) { this.id = id; }
}

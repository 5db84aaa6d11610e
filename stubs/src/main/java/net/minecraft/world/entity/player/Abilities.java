// Stand-in for the host (Minecraft 26.2): a player's abilities (flying, building, invulnerability).
package net.minecraft.world.entity.player;

public class Abilities {
	public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
	private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;
}

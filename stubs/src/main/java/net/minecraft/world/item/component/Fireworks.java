// Stand-in for the host (Minecraft 26.2): the fireworks component of a rocket.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
	public Fireworks { explosions = List.copyOf(explosions); }
}

// Stand-in for the host (Minecraft 26.2): a player's skin texture and arm model.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body, PlayerModelType model) {
	public record Texture(Identifier texturePath) {}
	public static PlayerSkin defaultSkin(UUID id) {
		boolean slim = (id.hashCode() & 1) == 1;
		return new PlayerSkin(new Texture(Identifier.withDefaultNamespace(slim ? "entity/player/slim/alex" : "entity/player/wide/steve")), slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
	}
}

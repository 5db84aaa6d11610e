// Stand-in for the host (Minecraft 26.2): skins by profile; no downloads, every profile gets a default skin.
package net.minecraft.client.renderer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
	public RenderInfo getOrDefault(ResolvableProfile profile) {
		UUID id = profile.id().orElseGet(() -> UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.name().orElse("")).getBytes(StandardCharsets.UTF_8)));
		return new RenderInfo(profile, PlayerSkin.defaultSkin(id));
	}

	public record RenderInfo(ResolvableProfile profile, PlayerSkin playerSkin) {
	}
}

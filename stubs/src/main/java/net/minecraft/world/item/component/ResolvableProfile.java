// Stand-in for the host (Minecraft 26.2): a player profile by name or id, resolved later (skulls, NPC skins).
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.UUID;

public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
	public static final Codec<ResolvableProfile> CODEC = ResolvableProfileCodec.codec();

	public static ResolvableProfile createUnresolved(String name) { return new ResolvableProfile(Optional.of(name), Optional.empty()); }

	public static ResolvableProfile createUnresolved(UUID id) { return new ResolvableProfile(Optional.empty(), Optional.of(id)); }
}

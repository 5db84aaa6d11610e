// Stand-in for the host (Minecraft 26.2): the JSON codec behind ResolvableProfile.CODEC.
package net.minecraft.world.item.component;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.UUID;

final class ResolvableProfileCodec {
	private ResolvableProfileCodec() {}

	static Codec<ResolvableProfile> codec() {
		// Only name and id are written and read here; the game's profile codec also carries
		// profile properties.
		return Codec.of(profile -> {
			JsonObject json = new JsonObject();
			profile.name().ifPresent(name -> json.addProperty("name", name));
			profile.id().ifPresent(id -> json.addProperty("id", id.toString()));
			return json;
		}, json -> {
			if (json.isJsonPrimitive()) return ResolvableProfile.createUnresolved(json.getAsString());
			JsonObject object = json.getAsJsonObject();
			return new ResolvableProfile(
					object.has("name") ? Optional.of(object.get("name").getAsString()) : Optional.empty(),
					object.has("id") ? Optional.of(UUID.fromString(object.get("id").getAsString())) : Optional.empty());
		});
	}
}

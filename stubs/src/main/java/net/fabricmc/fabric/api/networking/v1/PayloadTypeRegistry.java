// Stand-in for the host (Minecraft 26.2): Fabric API registered payload types with their stream codecs, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
	/**
	 * Only the two play-phase registries exist in this stub; Fabric also keeps configuration-phase
	 * ones.
	 */
	private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>("clientbound play");
	private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>("serverbound play");
	public record Entry<B, T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {}
	private final String name;
	private final Map<Identifier, Entry<B, ?>> entries = new LinkedHashMap<>();
	private PayloadTypeRegistry(String name) { this.name = name; }
	public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }
	public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }
	public <T extends CustomPacketPayload> Entry<B, T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
		if (entries.containsKey(type.id())) throw new IllegalArgumentException("Payload type " + type.id() + " is already registered for " + name);
		Entry<B, T> entry = new Entry<>(type, codec);
		entries.put(type.id(), entry);
		return entry;
	}
	public boolean isRegistered(Identifier id) { return entries.containsKey(id); }
	@SuppressWarnings("unchecked")
	public <T extends CustomPacketPayload> void encode(B buffer, T payload) {
		Entry<B, T> entry = (Entry<B, T>) entries.get(payload.type().id());
		if (entry == null) throw new IllegalArgumentException("Unregistered " + name + " payload " + payload.type().id());
		entry.codec().encode(buffer, payload);
	}
	public CustomPacketPayload decode(Identifier id, B buffer) {
		Entry<B, ?> entry = entries.get(id);
		if (entry == null) throw new IllegalArgumentException("Unregistered " + name + " payload " + id);
		return entry.codec().decode(buffer);
	}
}

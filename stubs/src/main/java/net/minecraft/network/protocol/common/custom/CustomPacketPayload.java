// Stand-in for the host (Minecraft 26.2): a mod payload with its type id.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
	Type<? extends CustomPacketPayload> type();

	record Type<T extends CustomPacketPayload>(Identifier id) {
	}

	static <T extends CustomPacketPayload> Type<T> createType(String path) { return new Type<>(Identifier.withDefaultNamespace(path)); }
}

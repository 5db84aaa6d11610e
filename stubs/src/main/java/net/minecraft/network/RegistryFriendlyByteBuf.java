// Stand-in for the host (Minecraft 26.2): byte buffer that also carries the registry access.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
	private final RegistryAccess registryAccess;

	public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) { super(source); this.registryAccess = registryAccess; }
	public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this(Unpooled.buffer(), registryAccess); }
}

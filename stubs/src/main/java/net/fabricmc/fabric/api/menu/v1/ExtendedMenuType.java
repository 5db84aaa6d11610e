// Stand-in for the host (Minecraft 26.2): Fabric API menu type whose client side is created with opening data.
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ExtendedMenuType<T extends AbstractContainerMenu, D> extends MenuType<T> {
	/**
	 * Stored only; unlike Fabric, this stub has no create(int, Inventory, D) or codec getter that
	 * would use them.
	 */
	private final ExtendedFactory<T, D> factory;
	private final StreamCodec<? super RegistryFriendlyByteBuf, D> packetCodec;
	public ExtendedMenuType(ExtendedFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> packetCodec) {
		super((containerId, inventory) -> { throw new UnsupportedOperationException("Use ExtendedMenuType.create(int, Inventory, D)"); }, FeatureFlags.VANILLA_SET);
		this.factory = factory; this.packetCodec = packetCodec;
	}
	@FunctionalInterface
	public interface ExtendedFactory<T extends AbstractContainerMenu, D> { T create(int containerId, Inventory inventory, D data); }
}

// Stand-in for the host (Minecraft 26.2): Fabric API creative tab builder for mods.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricCreativeModeTab {
	private FabricCreativeModeTab() {}
	public static CreativeModeTab.Builder builder() { return CreativeModeTab.builder(); }
}

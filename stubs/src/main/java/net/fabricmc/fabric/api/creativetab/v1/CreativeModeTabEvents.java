// Stand-in for the host (Minecraft 26.2): Fabric API changes to creative tab contents.
package net.fabricmc.fabric.api.creativetab.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
	private CreativeModeTabEvents() {}
	public static final Event<ModifyOutputAll> MODIFY_OUTPUT_ALL = EventFactory.createArrayBacked(ModifyOutputAll.class, ls -> (tab, output) -> { for (ModifyOutputAll l : ls) l.modifyOutput(tab, output); });
	private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> TAB_EVENTS = new LinkedHashMap<>();
	public static synchronized Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
		return TAB_EVENTS.computeIfAbsent(tab, key -> EventFactory.createArrayBacked(ModifyOutput.class, ls -> output -> { for (ModifyOutput l : ls) l.modifyOutput(output); }));
	}
	@FunctionalInterface public interface ModifyOutput { void modifyOutput(FabricCreativeModeTabOutput output); }
	@FunctionalInterface public interface ModifyOutputAll { void modifyOutput(CreativeModeTab tab, FabricCreativeModeTabOutput output); }
}

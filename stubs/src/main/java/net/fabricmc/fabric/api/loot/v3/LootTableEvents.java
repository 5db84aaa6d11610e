// Stand-in for the host (Minecraft 26.2): Fabric API changes to loot table drops.
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

public final class LootTableEvents {
	private LootTableEvents() {}
	public static final Event<ModifyDrops> MODIFY_DROPS = EventFactory.createArrayBacked(ModifyDrops.class, ls -> (table, context, drops) -> { for (ModifyDrops l : ls) l.modifyLootTableDrops(table, context, drops); });
	@FunctionalInterface public interface ModifyDrops { void modifyLootTableDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops); }
}

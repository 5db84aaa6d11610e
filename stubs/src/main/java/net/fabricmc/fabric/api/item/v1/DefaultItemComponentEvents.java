// Stand-in for the host (Minecraft 26.2): Fabric API changes to the default data components of items.
package net.fabricmc.fabric.api.item.v1;

import java.util.function.Consumer;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;

public final class DefaultItemComponentEvents {
	private DefaultItemComponentEvents() {}
	public static final Event<ModifyCallback> MODIFY = EventFactory.createArrayBacked(ModifyCallback.class, ls -> context -> { for (ModifyCallback l : ls) l.modify(context); });
	@FunctionalInterface public interface ModifyCallback { void modify(ModifyContext context); }
	@FunctionalInterface public interface ModifyContext { void modify(Item item, Consumer<ComponentsBuilder> builderConsumer); }
	public static final class ComponentsBuilder {
		private final Item item;
		ComponentsBuilder(Item item) { this.item = item; }
		public <T> ComponentsBuilder set(DataComponentType<T> type, T value) {
			// A null value removes the component, as with vanilla's DataComponentMap.Builder, but
			// this stub writes to the item at once rather than on build.
			if (value == null) item.components().remove(type); else item.components().put(type, value);
			return this;
		}
	}
	public static void apply() { MODIFY.invoker().modify((item, consumer) -> consumer.accept(new ComponentsBuilder(item))); }
}

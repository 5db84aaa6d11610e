// Stand-in for the host (Minecraft 26.2): the synced value kinds the mod uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

public final class EntityDataSerializers {
	private EntityDataSerializers() {}
	/**
	 * Fallbacks exist only for this stub's get; the game's serializers carry a network codec and
	 * no fallback value.
	 */
	public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>("byte", (byte) 0);
	public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int", 0);
	public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>("long", 0L);
	public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float", 0.0F);
	public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean", false);
	public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>("string", "");
	public static final EntityDataSerializer<Component> COMPONENT = new EntityDataSerializer<>("component", null);
	public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = new EntityDataSerializer<>("optional_component", Optional.empty());
	public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>("item_stack", null);
	public static final EntityDataSerializer<ResolvableProfile> RESOLVABLE_PROFILE = new EntityDataSerializer<>("resolvable_profile", null);
}

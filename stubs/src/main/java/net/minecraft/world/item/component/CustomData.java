// Stand-in for the host (Minecraft 26.2): the custom_data component, a compound NBT tag.
package net.minecraft.world.item.component;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
	public static final CustomData EMPTY = new CustomData(new CompoundTag());

	private final CompoundTag tag;

	private CustomData(CompoundTag tag) { this.tag = tag; }

	public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

	public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
		CompoundTag tag = stack.getOrDefault(type, EMPTY).copyTag();
		updater.accept(tag);
		if (tag.isEmpty()) stack.remove(type);
		else stack.set(type, new CustomData(tag));
	}

	public CompoundTag copyTag() { return this.tag.copy(); }

	public boolean isEmpty() { return this.tag.isEmpty(); }

	@Override public boolean equals(Object other) { return other instanceof CustomData data && this.tag.equals(data.tag); }

	@Override public int hashCode() { return this.tag.hashCode(); }

	@Override public String toString() { return this.tag.toString(); }
}

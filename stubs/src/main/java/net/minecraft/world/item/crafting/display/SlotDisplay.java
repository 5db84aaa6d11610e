// Stand-in for the host (Minecraft 26.2): what a recipe slot shows (an item, a stack, several, nothing).
package net.minecraft.world.item.crafting.display;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public interface SlotDisplay {
	List<ItemStack> resolveForStacks(ContextMap context);

	static void write(RegistryFriendlyByteBuf buffer, SlotDisplay display) {
		switch (display) {
			case ItemSlotDisplay item -> {
				buffer.writeVarInt(1);
				buffer.writeUtf(BuiltInRegistries.ITEM.getKey(item.item()).toString());
			}
			case ItemStackSlotDisplay stack -> {
				buffer.writeVarInt(2);
				ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack.stack().create());
			}
			case Composite composite -> {
				buffer.writeVarInt(3);
				buffer.writeVarInt(composite.contents().size());
				for (SlotDisplay content : composite.contents()) write(buffer, content);
			}
			// Any other kind of display is written as 0 and read back as Empty, so its contents
			// are lost here, while the game encodes each display type it registers.
			default -> buffer.writeVarInt(0);
		}
	}

	static SlotDisplay read(RegistryFriendlyByteBuf buffer) {
		return switch (buffer.readVarInt()) {
			case 1 -> new ItemSlotDisplay(BuiltInRegistries.ITEM.getValue(Identifier.parse(buffer.readUtf())));
			case 2 -> {
				ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
				yield stack.isEmpty() ? Empty.INSTANCE : new ItemStackSlotDisplay(ItemStackTemplate.fromStack(stack));
			}
			case 3 -> {
				int size = buffer.readVarInt();
				List<SlotDisplay> contents = new ArrayList<>();
				for (int i = 0; i < size; i++) contents.add(read(buffer));
				yield new Composite(contents);
			}
			default -> Empty.INSTANCE;
		};
	}

	final class Empty implements SlotDisplay {
		public static final Empty INSTANCE = new Empty();

		private Empty() {}

		@Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(); }
	}

	record ItemSlotDisplay(Item item) implements SlotDisplay {
		@Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(new ItemStack(this.item)); }
	}

	record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
		@Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(this.stack.create()); }
	}

	record Composite(List<SlotDisplay> contents) implements SlotDisplay {
		public Composite { contents = List.copyOf(contents); }

		@Override
		public List<ItemStack> resolveForStacks(ContextMap context) {
			List<ItemStack> stacks = new ArrayList<>();
			for (SlotDisplay content : this.contents) stacks.addAll(content.resolveForStacks(context));
			return stacks;
		}
	}
}

// Stand-in for the host (Minecraft 26.2): the custom_model_data component.
package net.minecraft.world.item.component;

import java.util.List;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
	public static final CustomModelData EMPTY = new CustomModelData(List.of(), List.of(), List.of(), List.of());
}

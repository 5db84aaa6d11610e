// Stand-in for the host (Minecraft 26.2): a recipe display sent to the client, with its id.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

/**
 * Only id and display here; the game's entry also carries group, category and requirements.
 */
public record RecipeDisplayEntry(RecipeDisplayId id, RecipeDisplay display) {
	public static final StreamCodec<RegistryFriendlyByteBuf, RecipeDisplayEntry> STREAM_CODEC = StreamCodec.of(
			(buffer, entry) -> {
				buffer.writeVarInt(entry.id().index());
				RecipeDisplay.write(buffer, entry.display());
			},
			buffer -> new RecipeDisplayEntry(new RecipeDisplayId(buffer.readVarInt()), RecipeDisplay.read(buffer)));

	public List<ItemStack> resultItems(ContextMap context) { return this.display.result().resolveForStacks(context); }
}

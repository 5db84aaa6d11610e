// Stand-in for the host (Minecraft 26.2): how item stacks are written to JSON and to network buffers.
package net.minecraft.world.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class ItemStackCodecs {
	private ItemStackCodecs() {}

	public static Codec<ItemStack> codec(boolean optional) {
		return Codec.of(stack -> {
			if (stack.isEmpty() && !optional) throw new IllegalArgumentException("Item stack must not be empty");
			return toJson(stack);
		}, json -> {
			ItemStack stack = fromJson(json);
			if (stack.isEmpty() && !optional) throw new IllegalArgumentException("Item stack must not be empty");
			return stack;
		});
	}

	/**
	 * Only damage, custom_data, custom_name, item_name and lore are written, and every other
	 * component is dropped. Names and lore lines keep only their plain text, whereas Minecraft's
	 * codec writes the stack's whole component patch.
	 */
	public static JsonElement toJson(ItemStack stack) {
		JsonObject json = new JsonObject();
		if (stack.isEmpty()) return json;
		json.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
		json.addProperty("count", stack.getCount());
		JsonObject components = new JsonObject();
		Item item = stack.getItem();
		if (stack.isDamageableItem() && stack.getDamageValue() > 0) components.addProperty("damage", stack.getDamageValue());
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// custom_data is stored as Base64 text of compressed NBT, not as the compound Minecraft
		// writes.
		if (data != null && !data.isEmpty()) components.addProperty("custom_data", encodeTag(data.copyTag()));
		Component customName = stack.get(DataComponents.CUSTOM_NAME);
		if (customName != null) components.addProperty("custom_name", customName.getString());
		Component itemName = stack.get(DataComponents.ITEM_NAME);
		if (itemName != null && !Objects.equals(itemName, item.getDefault(DataComponents.ITEM_NAME))) components.addProperty("item_name", itemName.getString());
		ItemLore lore = stack.get(DataComponents.LORE);
		if (lore != null && !lore.lines().isEmpty()) {
			JsonArray lines = new JsonArray();
			for (Component line : lore.lines()) lines.add(line.getString());
			components.add("lore", lines);
		}
		if (!components.isEmpty()) json.add("components", components);
		return json;
	}

	public static ItemStack fromJson(JsonElement element) {
		if (element == null || element.isJsonNull()) return ItemStack.EMPTY;
		JsonObject json = element.getAsJsonObject();
		if (!json.has("id")) return ItemStack.EMPTY;
		Identifier id = Identifier.parse(json.get("id").getAsString());
		Item item = BuiltInRegistries.ITEM.getValue(id);
		if (item == null) throw new IllegalArgumentException("Unknown item: " + id);
		ItemStack stack = new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
		if (json.has("components")) {
			JsonObject components = json.getAsJsonObject("components");
			if (components.has("damage")) stack.setDamageValue(components.get("damage").getAsInt());
			if (components.has("custom_data")) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customData(components.get("custom_data"))));
			if (components.has("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(components.get("custom_name").getAsString()));
			if (components.has("item_name")) stack.set(DataComponents.ITEM_NAME, Component.literal(components.get("item_name").getAsString()));
			if (components.has("lore")) {
				List<Component> lines = new ArrayList<>();
				for (JsonElement line : components.getAsJsonArray("lore")) lines.add(Component.literal(line.getAsString()));
				stack.set(DataComponents.LORE, new ItemLore(lines));
			}
		}
		return stack;
	}

	public static void write(FriendlyByteBuf buffer, ItemStack stack) {
		if (stack.isEmpty()) {
			buffer.writeVarInt(0);
			return;
		}
		// The network form is the count followed by the JSON text, not Minecraft's item id and
		// component patch. read uses the count only to detect an empty stack and takes the stack's
		// count from the JSON.
		buffer.writeVarInt(stack.getCount());
		buffer.writeUtf(toJson(stack).toString());
	}

	public static ItemStack read(FriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		if (count <= 0) return ItemStack.EMPTY;
		return fromJson(com.google.gson.JsonParser.parseString(buffer.readUtf()));
	}

	private static String encodeTag(CompoundTag tag) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			NbtIo.writeCompressed(tag, out);
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	/** A data file's compound, written as a JSON object of text values, or a stack's own, written by toJson. */
	private static CompoundTag customData(JsonElement element) {
		if (!element.isJsonObject()) return decodeTag(element.getAsString());
		CompoundTag tag = new CompoundTag();
		for (var entry : element.getAsJsonObject().entrySet()) tag.putString(entry.getKey(), entry.getValue().getAsString());
		return tag;
	}

	private static CompoundTag decodeTag(String encoded) {
		try {
			return NbtIo.readCompressed(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)), NbtAccounter.unlimitedHeap());
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}
}

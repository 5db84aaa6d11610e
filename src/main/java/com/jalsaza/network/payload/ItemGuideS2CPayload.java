/*
 * Sends the client a list of recipe displays plus a list of item identifiers to hide. The
 * constructor copies both lists, removes repeated identifiers and checks each list's size. write
 * sends the recipe count and entries, then the hidden count and identifiers, and read mirrors that
 * order. Each element goes through its library stream codec, so this record never handles the
 * elements' inner format.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

public record ItemGuideS2CPayload(List<RecipeDisplayEntry> recipes, List<Identifier> hiddenItems)
        implements CustomPacketPayload {
    private static final int MAX_RECIPES = 4096;
    private static final int MAX_HIDDEN_ITEMS = 512;

    public static final Type<ItemGuideS2CPayload> TYPE = new Type<>(ThoriumSMP.id("item_guide"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemGuideS2CPayload> CODEC = StreamCodec.of(
            ItemGuideS2CPayload::write,
            ItemGuideS2CPayload::read
    );

    /**
     * The limits are checked after duplicates are removed, so 600 hidden entries that collapse to
     * 500 distinct identifiers are accepted. Recipes are only counted and are not deduplicated.
     */
    public ItemGuideS2CPayload {
        recipes = List.copyOf(recipes);
        // Drops duplicate ids while keeping their first-seen order
        hiddenItems = List.copyOf(new LinkedHashSet<>(hiddenItems));
        if (recipes.size() > MAX_RECIPES) {
            throw new IllegalArgumentException("Too many item guide recipes: " + recipes.size());
        }
        if (hiddenItems.size() > MAX_HIDDEN_ITEMS) {
            throw new IllegalArgumentException("Too many hidden item guide entries: " + hiddenItems.size());
        }
    }

    /**
     * Builds a guide with nothing hidden by passing an empty list to the main constructor.
     */
    public ItemGuideS2CPayload(List<RecipeDisplayEntry> recipes) {
        this(recipes, List.of());
    }

    private static void write(RegistryFriendlyByteBuf buffer, ItemGuideS2CPayload payload) {
        buffer.writeVarInt(payload.recipes.size());
        for (RecipeDisplayEntry recipe : payload.recipes) {
            RecipeDisplayEntry.STREAM_CODEC.encode(buffer, recipe);
        }
        buffer.writeVarInt(payload.hiddenItems.size());
        for (Identifier hiddenItem : payload.hiddenItems) {
            Identifier.STREAM_CODEC.encode(buffer, hiddenItem);
        }
    }

    private static ItemGuideS2CPayload read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // Each count is checked before its list is allocated. A hidden count of 513 still fails
        // only after every recipe has been decoded, because that check comes later.
        if (size < 0 || size > MAX_RECIPES) {
            throw new IllegalArgumentException("Invalid item guide recipe count: " + size);
        }

        List<RecipeDisplayEntry> recipes = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            recipes.add(RecipeDisplayEntry.STREAM_CODEC.decode(buffer));
        }
        // The hidden section follows the recipes directly in the buffer, so this count can only be
        // read once every recipe has been consumed.
        int hiddenSize = buffer.readVarInt();
        if (hiddenSize < 0 || hiddenSize > MAX_HIDDEN_ITEMS) {
            throw new IllegalArgumentException("Invalid hidden item guide entry count: " + hiddenSize);
        }
        List<Identifier> hiddenItems = new ArrayList<>(hiddenSize);
        for (int index = 0; index < hiddenSize; index++) {
            hiddenItems.add(Identifier.STREAM_CODEC.decode(buffer));
        }
        return new ItemGuideS2CPayload(recipes, hiddenItems);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Holds the state for an economy screen: screen and category names, an unlock flag, a balance,
 * locked seconds, feedback text, and separate store and sell item lists. The compact constructor
 * copies both lists and caps them at MAX_STORE_ENTRIES and MAX_SELL_ENTRIES. write emits the
 * scalar fields and then each list as a count followed by its entries, and read mirrors that
 * order, checking each count before allocating. Item ids travel through Identifier.STREAM_CODEC
 * rather than as plain strings.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EconomyScreenS2CPayload(
    String screen,
    String category,
    boolean blocksUnlocked,
    double balance,
    int lockedSeconds,
    String feedback,
    List<StoreEntry> storeEntries,
    List<SellEntry> sellEntries) implements CustomPacketPayload
{
    /**
     * These bounds are shared by the constructor and read, so any list the constructor accepts is
     * also accepted on decode.
     */
    private static final int MAX_STORE_ENTRIES = 1024;
    private static final int MAX_SELL_ENTRIES = 64;
    public static final CustomPacketPayload.Type<EconomyScreenS2CPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("economy_screen"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EconomyScreenS2CPayload> CODEC = StreamCodec.of(
        (buf, payload) -> write(buf, payload),
        buf -> read(buf)
    );

    public EconomyScreenS2CPayload
    {
        // The lists are copied before the size checks, so the checked lists are the stored ones,
        // and List.copyOf refuses null elements.
        storeEntries = List.copyOf(storeEntries);
        sellEntries = List.copyOf(sellEntries);
        if (storeEntries.size() > MAX_STORE_ENTRIES) throw new IllegalArgumentException("Too many store entries: " + storeEntries.size());
        if (sellEntries.size() > MAX_SELL_ENTRIES) throw new IllegalArgumentException("Too many sell entries: " + sellEntries.size());
    }

    private static void write(RegistryFriendlyByteBuf buf, EconomyScreenS2CPayload payload)
    {
        // Screen and category have short 12-character caps, and read uses the same caps; a
        // mismatch would misparse every later field.
        buf.writeUtf(payload.screen, 12);
        buf.writeUtf(payload.category, 12);
        buf.writeBoolean(payload.blocksUnlocked);
        // The balance goes as a full 8-byte double, so fractional amounts arrive bit for bit.
        buf.writeDouble(payload.balance);
        buf.writeVarInt(payload.lockedSeconds);
        buf.writeUtf(payload.feedback, 180);
        // The store list is written as a count, then for each entry the id, the item identifier,
        // the count as a VarInt and the price as a double.
        buf.writeVarInt(payload.storeEntries.size());
        for (StoreEntry entry : payload.storeEntries)
        {
            buf.writeUtf(entry.id, 64);
            Identifier.STREAM_CODEC.encode(buf, entry.itemId);
            buf.writeVarInt(entry.count);
            buf.writeDouble(entry.price);
        }
        // The sell list follows the store list, and the reader only finds where it starts because
        // every store entry was fully consumed first.
        buf.writeVarInt(payload.sellEntries.size());
        for (SellEntry entry : payload.sellEntries)
        {
            buf.writeUtf(entry.id, 64);
            Identifier.STREAM_CODEC.encode(buf, entry.itemId);
            buf.writeVarInt(entry.ownedCount);
            buf.writeDouble(entry.unitPrice);
        }
    }

    private static EconomyScreenS2CPayload read(RegistryFriendlyByteBuf buf)
    {
        String screen = buf.readUtf(12);
        String category = buf.readUtf(12);
        boolean blocksUnlocked = buf.readBoolean();
        double balance = buf.readDouble();
        int lockedSeconds = buf.readVarInt();
        String feedback = buf.readUtf(180);
        int storeSize = buf.readVarInt();
        // Negative or oversized counts throw before allocation; for example, a count of 2000 fails
        // here because the limit is 1024.
        if (storeSize < 0 || storeSize > MAX_STORE_ENTRIES) throw new IllegalArgumentException("Invalid store entry count: " + storeSize);
        List<StoreEntry> storeEntries = new ArrayList<>(storeSize);
        for (int index = 0; index < storeSize; index++)
        {
            // Java evaluates constructor arguments left to right, which is why reading inside this
            // call works: id, identifier, count and price match the write order.
            storeEntries.add(new StoreEntry(buf.readUtf(64), Identifier.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readDouble()));
        }
        int sellSize = buf.readVarInt();
        if (sellSize < 0 || sellSize > MAX_SELL_ENTRIES) throw new IllegalArgumentException("Invalid sell entry count: " + sellSize);
        List<SellEntry> sellEntries = new ArrayList<>(sellSize);
        for (int index = 0; index < sellSize; index++)
        {
            // Sell entries use the same field layout as store entries, so the same left-to-right
            // read applies with ownedCount and unitPrice in the last two slots.
            sellEntries.add(new SellEntry(buf.readUtf(64), Identifier.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readDouble()));
        }
        return new EconomyScreenS2CPayload(screen, category, blocksUnlocked, balance, lockedSeconds, feedback, storeEntries, sellEntries);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    /**
     * One store line: an id string, the item identifier, a count and a price.
     */
    public record StoreEntry(String id, Identifier itemId, int count, double price) {}

    /**
     * One sell line: an id string, the item identifier, how many are owned and the price per unit.
     */
    public record SellEntry(String id, Identifier itemId, int ownedCount, double unitPrice) {}
}

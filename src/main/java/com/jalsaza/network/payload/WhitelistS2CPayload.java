/*
 * Carries a whitelist listing as a custom packet payload: each entry's name, last-seen time in
 * epoch milliseconds and online flag, then a removal count and a feedback message. write and read
 * handle these in the same order, and read caps the entry count at 2048 before it allocates.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record WhitelistS2CPayload(List<Entry> entries, int removedCount, String feedback)
        implements CustomPacketPayload {
    private static final int MAX_ENTRIES = 2048;

    public static final Type<WhitelistS2CPayload> TYPE = new Type<>(ThoriumSMP.id("whitelist_panel"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WhitelistS2CPayload> CODEC = StreamCodec.of(
            WhitelistS2CPayload::write,
            WhitelistS2CPayload::read
    );

    public WhitelistS2CPayload {
        entries = List.copyOf(entries);
    }

    private static void write(RegistryFriendlyByteBuf buffer, WhitelistS2CPayload payload) {
        buffer.writeVarInt(payload.entries().size());
        for (Entry entry : payload.entries()) {
            buffer.writeUtf(entry.name(), 64);
            buffer.writeLong(entry.lastSeenEpochMillis());
            buffer.writeBoolean(entry.online());
        }
        buffer.writeVarInt(payload.removedCount());
        buffer.writeUtf(payload.feedback(), 256);
    }

    private static WhitelistS2CPayload read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // Checks the count before sizing the ArrayList: 2049 or -1 throws
        // IllegalArgumentException, and 0 gives an empty list.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid whitelist payload size: " + size);
        }
        List<Entry> entries = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated left to right, so name, time and flag come off the buffer in
            // write's order.
            entries.add(new Entry(buffer.readUtf(64), buffer.readLong(), buffer.readBoolean()));
        }
        // removedCount is read before feedback, matching write.
        return new WhitelistS2CPayload(entries, buffer.readVarInt(), buffer.readUtf(256));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(String name, long lastSeenEpochMillis, boolean online) {
    }
}

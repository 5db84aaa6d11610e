/*
 * Sends up to 50 past events to the client, each as an event name, a winner name and a date
 * string. The compact constructor copies the list and checks its size. write and read use the same
 * field order with caps of 64, 64 and 32 characters, so changing one field's position or cap means
 * changing both sides.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HistoryS2CPayload(List<EventChampion> eventChampions) implements CustomPacketPayload {
    private static final int MAX_EVENTS = 50;

    public static final CustomPacketPayload.Type<HistoryS2CPayload> TYPE =
            new CustomPacketPayload.Type<>(ThoriumSMP.id("history"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HistoryS2CPayload> CODEC =
            StreamCodec.of(HistoryS2CPayload::write, HistoryS2CPayload::read);

    /**
     * This constructor also runs at the end of read, so a decoded payload is held to the same
     * 50-entry limit as one built by the sender.
     */
    public HistoryS2CPayload {
        eventChampions = List.copyOf(eventChampions);

        if (eventChampions.size() > MAX_EVENTS) {
            throw new IllegalArgumentException("Too many event history entries: " + eventChampions.size());
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer, HistoryS2CPayload payload) {
        buffer.writeVarInt(payload.eventChampions.size());

        for (EventChampion event : payload.eventChampions) {
            buffer.writeUtf(event.eventName, 64);
            buffer.writeUtf(event.winnerName, 64);
            // The date is carried as plain text of up to 32 characters, and nothing here parses
            // it.
            buffer.writeUtf(event.date, 32);
        }
    }

    private static HistoryS2CPayload read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();

        // A negative or oversized count is rejected before any allocation. For example, a count of
        // 51 fails here before any string is read.
        if (size < 0 || size > MAX_EVENTS) {
            throw new IllegalArgumentException("Invalid event history count: " + size);
        }

        List<EventChampion> events = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            events.add(new EventChampion(
                    buffer.readUtf(64),
                    buffer.readUtf(64),
                    buffer.readUtf(32)
            ));
        }

        return new HistoryS2CPayload(events);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Holds one history row, which read builds from the three strings in the order they were
     * written.
     */
    public record EventChampion(
            String eventName,
            String winnerName,
            String date
    ) {
    }
}

/*
 * Sends a leaderboard of up to 4096 rows to the client. Each row is written as rank, name, points,
 * kills, deaths, playtime and a blade-holder flag. read rebuilds each row in that exact order, so
 * fields must be added or moved on both sides together.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LadderS2CPayload(List<Row> rows) implements CustomPacketPayload {
    /**
     * This limit is public, unlike the other limits in this package, and the constructor throws
     * for any list longer than it.
     */
    public static final int MAX_ROWS = 4096;

    public static final Type<LadderS2CPayload> TYPE = new Type<>(ThoriumSMP.id("ladder"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LadderS2CPayload> CODEC = StreamCodec.of(
            LadderS2CPayload::write,
            LadderS2CPayload::read
    );

    public LadderS2CPayload {
        // This constructor also runs at the end of read, so decoded ladders are copied and bounded
        // the same way.
        rows = List.copyOf(rows);
        if (rows.size() > MAX_ROWS) {
            throw new IllegalArgumentException("Too many ladder rows: " + rows.size());
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer, LadderS2CPayload payload) {
        buffer.writeVarInt(payload.rows.size());
        // In each row, points and playtime take a fixed 8 bytes each, while rank, kills and deaths
        // are VarInts. A row with rank 1, a three-character ASCII name, 5 kills and 2 deaths takes
        // 1+4+8+1+1+8+1 = 24 bytes.
        for (Row row : payload.rows) {
            buffer.writeVarInt(row.rank);
            buffer.writeUtf(row.playerName, 64);
            buffer.writeDouble(row.points);
            buffer.writeVarInt(row.kills);
            buffer.writeVarInt(row.deaths);
            buffer.writeLong(row.playtimeSeconds);
            buffer.writeBoolean(row.thoriumBladeHolder);
        }
    }

    private static LadderS2CPayload read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // A negative or oversized count is rejected before the list is allocated.
        if (size < 0 || size > MAX_ROWS) {
            throw new IllegalArgumentException("Invalid ladder row count: " + size);
        }

        List<Row> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // The argument order here is the wire order and matches the order of Row's components.
            rows.add(new Row(
                    buffer.readVarInt(),
                    buffer.readUtf(64),
                    buffer.readDouble(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readLong(),
                    buffer.readBoolean()
            ));
        }
        return new LadderS2CPayload(rows);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Row(
            int rank,
            String playerName,
            double points,
            int kills,
            int deaths,
            long playtimeSeconds,
            boolean thoriumBladeHolder
    ) {
    }
}

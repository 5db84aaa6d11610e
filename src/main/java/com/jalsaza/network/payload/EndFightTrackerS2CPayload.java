/*
 * Carries a phase label and a ranked table of rows, each with player, team, score, damage, kills,
 * assists, deaths and an eliminated flag. The compact constructor replaces a null phase with
 * "Inactive", copies the rows and rejects more than MAX_ROWS. write sends the phase, a row count
 * and each row's fields in declaration order, and read validates the count before rebuilding the
 * rows and passing them back through the same constructor.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EndFightTrackerS2CPayload(String phase, List<Row> rows) implements CustomPacketPayload
{
    public static final int MAX_ROWS = 4096;

    public static final CustomPacketPayload.Type<EndFightTrackerS2CPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("end_fight_tracker"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EndFightTrackerS2CPayload> CODEC = StreamCodec.of(
        (buf, payload) -> write(buf, payload),
        buf -> read(buf)
    );

    public EndFightTrackerS2CPayload
    {
        // Defaulting here means write never receives a null phase, which writeUtf could not
        // encode.
        phase = phase == null ? "Inactive" : phase;
        rows = List.copyOf(rows);
        // The limit is enforced at construction, so an oversized list fails before any bytes are
        // written.
        if (rows.size() > MAX_ROWS) throw new IllegalArgumentException("Too many End Fight tracker rows: " + rows.size());
    }

    private static void write(RegistryFriendlyByteBuf buf, EndFightTrackerS2CPayload payload)
    {
        buf.writeUtf(payload.phase, 64);
        buf.writeVarInt(payload.rows.size());
        for (Row row : payload.rows)
        {
            buf.writeVarInt(row.rank);
            buf.writeUtf(row.playerName, 64);
            buf.writeUtf(row.teamName, 64);
            // Score and damage go as doubles while kills, assists and deaths go as VarInts, so
            // read must alternate types in exactly this sequence.
            buf.writeDouble(row.score);
            buf.writeDouble(row.damage);
            buf.writeVarInt(row.kills);
            buf.writeVarInt(row.assists);
            buf.writeVarInt(row.deaths);
            buf.writeBoolean(row.eliminated);
        }
    }

    private static EndFightTrackerS2CPayload read(RegistryFriendlyByteBuf buf)
    {
        String phase = buf.readUtf(64);
        int size = buf.readVarInt();
        // The count is checked before allocation, so a bad value such as -1 or 5000 throws instead
        // of sizing the list.
        if (size < 0 || size > MAX_ROWS) throw new IllegalArgumentException("Invalid End Fight tracker row count: " + size);
        List<Row> rows = new ArrayList<>(size);
        for (int index = 0; index < size; index++)
        {
            // Java evaluates these reads left to right, which matches the field order used in
            // write.
            rows.add(new Row(
                buf.readVarInt(),
                buf.readUtf(64),
                buf.readUtf(64),
                buf.readDouble(),
                buf.readDouble(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean()));
        }
        return new EndFightTrackerS2CPayload(phase, rows);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    /**
     * One table line; rank is carried as given and is not derived from score in this code.
     */
    public record Row(
        int rank,
        String playerName,
        String teamName,
        double score,
        double damage,
        int kills,
        int assists,
        int deaths,
        boolean eliminated)
    {
    }
}

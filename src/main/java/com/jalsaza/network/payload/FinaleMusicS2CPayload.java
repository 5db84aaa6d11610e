/*
 * Carries the finale-music playback state of one encounter from server to client. The record holds
 * the fields, CODEC turns them into bytes and back, and type() returns TYPE so the networking
 * layer can match an incoming packet to this codec.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends the client the playback state of the finale music for an encounter. */
public record FinaleMusicS2CPayload(
        UUID encounter,
        boolean playing,
        boolean paused,
        long elapsedMs) implements CustomPacketPayload {
    public static final Type<FinaleMusicS2CPayload> TYPE = new Type<>(ThoriumSMP.id("finale_music"));
    /**
     * The reader must take fields in the same order the writer puts them (UUID, playing, paused,
     * then the varlong). If only one side is reordered, every field after the change is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FinaleMusicS2CPayload> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeUUID(value.encounter);
                buffer.writeBoolean(value.playing);
                buffer.writeBoolean(value.paused);
                // A varlong uses fewer bytes for small values, so short elapsed times stay compact
                // on the wire.
                buffer.writeVarLong(value.elapsedMs);
            },
            buffer -> new FinaleMusicS2CPayload(
                    buffer.readUUID(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readVarLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries camera-shake parameters from server to client. CODEC writes a float, then a varint, then
 * a fixed long, and reads them back in that same order. type() returns TYPE so the payload is
 * routed to this codec.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Camera shake parameters sent to the client for the King. */
public record KingShakeS2CPayload(float strength, int ticks, long seed)
        implements CustomPacketPayload {
    public static final Type<KingShakeS2CPayload> TYPE = new Type<>(ThoriumSMP.id("king_shake"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KingShakeS2CPayload> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeFloat(value.strength);
                buffer.writeVarInt(value.ticks);
                // The seed is written as a full fixed-width long, so any value, including a
                // negative one, comes back unchanged.
                buffer.writeLong(value.seed);
            },
            buffer -> new KingShakeS2CPayload(
                    buffer.readFloat(),
                    buffer.readVarInt(),
                    buffer.readLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

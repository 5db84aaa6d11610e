/*
 * Sends the client a yes-or-no answer for stadium gate access as a single boolean, which takes one
 * byte on the wire.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StadiumGateAccessS2CPayload(boolean allowed) implements CustomPacketPayload {
    public static final Type<StadiumGateAccessS2CPayload> TYPE =
            new Type<>(ThoriumSMP.id("stadium_gate_access"));

    /**
     * No range check is needed, because write produces one of two values and readBoolean turns any
     * nonzero byte into true.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StadiumGateAccessS2CPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBoolean(payload.allowed()),
            buffer -> new StadiumGateAccessS2CPayload(buffer.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

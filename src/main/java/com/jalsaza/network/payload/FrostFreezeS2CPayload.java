/*
 * Sends one tick count from server to client as a single VarInt. Values from 0 to 127 fit in one
 * byte, and larger ones take more.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FrostFreezeS2CPayload(int ticks) implements CustomPacketPayload {
    public static final Type<FrostFreezeS2CPayload> TYPE = new Type<>(ThoriumSMP.id("frost_freeze"));
    /**
     * The int passes through unchecked. A negative count still encodes and uses the full five
     * VarInt bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FrostFreezeS2CPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeVarInt(payload.ticks),
            buffer -> new FrostFreezeS2CPayload(buffer.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

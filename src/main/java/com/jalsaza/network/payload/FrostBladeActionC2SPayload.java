/*
 * Sends a client-to-server signal that has no fields. The packet's type identifier alone tells the
 * server the action was requested.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FrostBladeActionC2SPayload() implements CustomPacketPayload {
    public static final Type<FrostBladeActionC2SPayload> TYPE = new Type<>(ThoriumSMP.id("frost_blade_freeze"));
    /**
     * Both lambdas leave the buffer untouched, and the reader returns a fresh empty record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FrostBladeActionC2SPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
            },
            buffer -> new FrostBladeActionC2SPayload()
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries an action string and one argument string as a custom packet payload, which CODEC encodes
 * as two length-capped UTF strings in a fixed order.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AdminActionC2SPayload(String action, String argument) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<AdminActionC2SPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("admin_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionC2SPayload> CODEC = StreamCodec.of(
        (buf, payload) ->
        {
            // The 32 and 64 caps must match the readUtf limits below, because a string longer than
            // its cap fails to encode.
            buf.writeUtf(payload.action(), 32);
            buf.writeUtf(payload.argument(), 64);
        },
        buf -> new AdminActionC2SPayload(buf.readUtf(32), buf.readUtf(64))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}

/*
 * Pairs an action string with a target string in one payload, encoded as two length-capped strings
 * in order.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EconomyActionC2SPayload(String action, String target) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<EconomyActionC2SPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("economy_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EconomyActionC2SPayload> CODEC = StreamCodec.of(
        (buf, payload) ->
        {
            // The caps of 24 and 80 characters apply on both sides: a longer string throws on
            // write, and read refuses input beyond the same limit.
            buf.writeUtf(payload.action(), 24);
            buf.writeUtf(payload.target(), 80);
        },
        buf -> new EconomyActionC2SPayload(buf.readUtf(24), buf.readUtf(80))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}

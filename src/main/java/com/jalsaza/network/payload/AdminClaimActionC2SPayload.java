/*
 * Packs an action name, a dimension string and an integer x, y, z position into one payload. CODEC
 * writes the fields in declaration order and reads them back in that same order, and TYPE
 * identifies the payload.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AdminClaimActionC2SPayload(String action, String dimension, int x, int y, int z) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<AdminClaimActionC2SPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("admin_claim_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminClaimActionC2SPayload> CODEC = StreamCodec.of(
        (buf, payload) ->
        {
            buf.writeUtf(payload.action(), 32);
            buf.writeUtf(payload.dimension(), 64);
            // Coordinates travel as VarInts, so small values take few bytes while negative ones
            // always take the full five.
            buf.writeVarInt(payload.x());
            buf.writeVarInt(payload.y());
            buf.writeVarInt(payload.z());
        },
        buf -> new AdminClaimActionC2SPayload(buf.readUtf(32), buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}

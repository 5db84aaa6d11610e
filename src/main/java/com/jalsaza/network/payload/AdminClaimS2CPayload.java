/*
 * Describes a single claim as a dimension, a centre position, a radius and three permission flags.
 * CODEC serializes them in the exact order of the record components, so reading mirrors writing
 * field for field.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AdminClaimS2CPayload(
    String dimension,
    int x,
    int y,
    int z,
    int radius,
    boolean allowBlockBreaking,
    boolean allowPvp,
    boolean allowMobGriefing) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<AdminClaimS2CPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("admin_claim"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminClaimS2CPayload> CODEC = StreamCodec.of(
        (buf, payload) ->
        {
            buf.writeUtf(payload.dimension(), 64);
            buf.writeVarInt(payload.x());
            buf.writeVarInt(payload.y());
            buf.writeVarInt(payload.z());
            // The radius is not range-checked on either side, so any int value arrives unchanged.
            buf.writeVarInt(payload.radius());
            // The three flags are read back by position alone. Reordering one write without
            // reordering the matching readBoolean would silently swap which permission each value
            // lands in.
            buf.writeBoolean(payload.allowBlockBreaking());
            buf.writeBoolean(payload.allowPvp());
            buf.writeBoolean(payload.allowMobGriefing());
        },
        buf -> new AdminClaimS2CPayload(
            buf.readUtf(64),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readBoolean(),
            buf.readBoolean(),
            buf.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}

/*
 * Holds a tagged flag and a remaining-seconds count, encoded as a boolean followed by a VarInt in
 * that fixed order.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CombatStatusS2CPayload(boolean tagged, int remainingSeconds) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<CombatStatusS2CPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("combat_status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CombatStatusS2CPayload> CODEC = StreamCodec.of(
        (buf, payload) ->
        {
            buf.writeBoolean(payload.tagged());
            // remainingSeconds is sent whatever the value of tagged, so the receiver gets the
            // count that accompanies the flag.
            buf.writeVarInt(payload.remainingSeconds());
        },
        buf -> new CombatStatusS2CPayload(buf.readBoolean(), buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}

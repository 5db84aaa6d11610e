/*
 * Sends a client-to-server message of three strings, an action, an argument and a secondary value,
 * written and read in that order. Their caps are 32, 256 and 64 characters. The record only
 * carries this text and does not check what it says.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TeamActionC2SPayload(String action, String argument, String secondary)
        implements CustomPacketPayload {
    public static final Type<TeamActionC2SPayload> TYPE = new Type<>(ThoriumSMP.id("team_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TeamActionC2SPayload> CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.action(), 32);
                buffer.writeUtf(payload.argument(), 256);
                buffer.writeUtf(payload.secondary(), 64);
            },
            buffer -> new TeamActionC2SPayload(buffer.readUtf(32), buffer.readUtf(256), buffer.readUtf(64))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

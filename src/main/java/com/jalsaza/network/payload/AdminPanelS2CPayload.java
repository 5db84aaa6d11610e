/*
 * Bundles three access toggles with a world border size and a team member limit into one payload.
 * CODEC writes the three booleans first and then the two integers as VarInts, and the reader
 * depends on exactly that order.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AdminPanelS2CPayload(
    boolean netherAccessEnabled,
    boolean endAccessEnabled,
    boolean endAccessPermanentlyUnlocked,
    int worldBorderSize,
    int teamMemberLimit) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<AdminPanelS2CPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("admin_panel"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminPanelS2CPayload> CODEC = StreamCodec.of(
        (buf, payload) ->
        {
            buf.writeBoolean(payload.netherAccessEnabled());
            buf.writeBoolean(payload.endAccessEnabled());
            buf.writeBoolean(payload.endAccessPermanentlyUnlocked());
            // Both integers are plain VarInts with no range check on either end, so whatever value
            // the sender holds is what the receiver gets.
            buf.writeVarInt(payload.worldBorderSize());
            buf.writeVarInt(payload.teamMemberLimit());
        },
        buf -> new AdminPanelS2CPayload(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}

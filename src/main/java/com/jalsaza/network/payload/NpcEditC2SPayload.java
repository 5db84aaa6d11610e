/*
 * Sends a client-to-server request to change an NPC, identified by UUID, to a new skin name and
 * label. The codec writes the UUID, then the two strings capped at 16 and 48 characters, and reads
 * them back in the same order. This record does no further checking.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NpcEditC2SPayload(
        UUID npc,
        String skinName,
        String label
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NpcEditC2SPayload> TYPE =
            new CustomPacketPayload.Type<>(ThoriumSMP.id("npc_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NpcEditC2SPayload> CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeUUID(payload.npc());
                        // The reader uses the same caps, so an overlong skin name or label fails
                        // while being encoded on the client, before it is sent.
                        buffer.writeUtf(payload.skinName(), 16);
                        buffer.writeUtf(payload.label(), 48);
                    },
                    buffer -> new NpcEditC2SPayload(
                            buffer.readUUID(),
                            buffer.readUtf(16),
                            buffer.readUtf(48)
                    )
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

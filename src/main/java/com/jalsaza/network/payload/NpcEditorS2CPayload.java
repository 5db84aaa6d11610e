/*
 * Sends server-to-client data: an NPC's UUID, skin name, label and a feedback text. Fields are
 * written and read in declaration order, with caps of 16, 48 and 160 characters on the strings.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NpcEditorS2CPayload(
        UUID npc,
        String skinName,
        String label,
        String feedback
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NpcEditorS2CPayload> TYPE =
            new CustomPacketPayload.Type<>(ThoriumSMP.id("npc_editor"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NpcEditorS2CPayload> CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeUUID(payload.npc());
                        // The skin and label caps match those in NpcEditC2SPayload, so values sent
                        // in one direction fit the other.
                        buffer.writeUtf(payload.skinName(), 16);
                        buffer.writeUtf(payload.label(), 48);
                        // Feedback is written and read last under a 160-character cap, and an
                        // empty string is a valid value.
                        buffer.writeUtf(payload.feedback(), 160);
                    },
                    buffer -> new NpcEditorS2CPayload(
                            buffer.readUUID(),
                            buffer.readUtf(16),
                            buffer.readUtf(48),
                            buffer.readUtf(160)
                    )
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

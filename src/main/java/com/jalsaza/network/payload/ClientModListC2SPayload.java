/*
 * Carries a list of mod entries, each made of an id, a name and a version string. The compact
 * constructor copies the list and rejects more than MAX_MODS entries, so decoded payloads pass the
 * same bound. write sends a count and then three capped strings per entry, and read validates the
 * count before reading any entries.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientModListC2SPayload(List<ModEntry> mods) implements CustomPacketPayload
{
    private static final int MAX_MODS = 512;

    public static final CustomPacketPayload.Type<ClientModListC2SPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("client_mod_list"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientModListC2SPayload> CODEC = StreamCodec.of(
        (buf, payload) -> write(buf, payload),
        buf -> read(buf)
    );

    public ClientModListC2SPayload
    {
        mods = List.copyOf(mods);
        // The size check runs after the copy, so it applies to the list that is actually stored.
        if (mods.size() > MAX_MODS) throw new IllegalArgumentException("Too many client mods: " + mods.size());
    }

    private static void write(RegistryFriendlyByteBuf buf, ClientModListC2SPayload payload)
    {
        buf.writeVarInt(payload.mods().size());
        for (ModEntry mod : payload.mods())
        {
            // The caps of 128, 128 and 64 must match the readUtf calls in read, or every later
            // entry would be misparsed.
            buf.writeUtf(mod.id(), 128);
            buf.writeUtf(mod.name(), 128);
            buf.writeUtf(mod.version(), 64);
        }
    }

    private static ClientModListC2SPayload read(RegistryFriendlyByteBuf buf)
    {
        int count = buf.readVarInt();
        // Rejecting the count up front keeps a negative or oversized value from driving the
        // allocation and the read loop.
        if (count < 0 || count > MAX_MODS) throw new IllegalArgumentException("Invalid client mod count: " + count);
        List<ModEntry> mods = new ArrayList<>(count);
        for (int index = 0; index < count; index++)
        {
            mods.add(new ModEntry(buf.readUtf(128), buf.readUtf(128), buf.readUtf(64)));
        }
        return new ClientModListC2SPayload(mods);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public record ModEntry(String id, String name, String version)
    {
    }
}

/*
 * Carries a list of feature on/off flags from server to client, with at most 64 entries. The
 * compact constructor copies the list and checks its size. write and read encode a count, then an
 * id and a flag for each entry, in the same order. A change to one side must be matched on the
 * other.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FeatureControlS2CPayload(List<FeatureState> features) implements CustomPacketPayload {
    private static final int MAX_FEATURES = 64;

    public static final Type<FeatureControlS2CPayload> TYPE = new Type<>(ThoriumSMP.id("feature_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FeatureControlS2CPayload> CODEC = StreamCodec.of(
            FeatureControlS2CPayload::write,
            FeatureControlS2CPayload::read
    );

    /**
     * This constructor also runs at the end of read, so the receiver holds decoded lists to the
     * same 64-entry limit. List.copyOf makes the list unmodifiable and rejects null entries.
     */
    public FeatureControlS2CPayload {
        features = List.copyOf(features);
        if (features.size() > MAX_FEATURES) {
            throw new IllegalArgumentException("Too many server features: " + features.size());
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer, FeatureControlS2CPayload payload) {
        buffer.writeVarInt(payload.features.size());
        for (FeatureState feature : payload.features) {
            // Each id is capped at 64 characters here and by the matching readUtf(64) below.
            buffer.writeUtf(feature.id, 64);
            buffer.writeBoolean(feature.enabled);
        }
    }

    private static FeatureControlS2CPayload read(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();
        // A VarInt can decode to a negative number, so the count is checked before the ArrayList
        // is sized. A count of 65 fails here before any entry is read.
        if (size < 0 || size > MAX_FEATURES) {
            throw new IllegalArgumentException("Invalid server feature count: " + size);
        }
        List<FeatureState> features = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            features.add(new FeatureState(buffer.readUtf(64), buffer.readBoolean()));
        }
        return new FeatureControlS2CPayload(features);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record FeatureState(String id, boolean enabled) {
    }
}

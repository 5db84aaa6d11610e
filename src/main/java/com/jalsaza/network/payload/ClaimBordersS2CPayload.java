/*
 * Sends a list of claim rectangles, each holding a team name, a colour string, an active flag, min
 * and max X/Z bounds and a dimension. The compact constructor copies the list so the payload
 * cannot change afterwards. write emits a count followed by each entry, and read rebuilds the list
 * only when that count lies between 0 and MAX_CLAIMS. A ClaimBorderView can be built from explicit
 * bounds or from a centre and a radius.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClaimBordersS2CPayload(List<ClaimBorderView> claims) implements CustomPacketPayload
{
    /**
     * This is the limit on the decoded count; read throws IllegalArgumentException above it before
     * allocating the list.
     */
    public static final int MAX_CLAIMS = 128;
    public static final CustomPacketPayload.Type<ClaimBordersS2CPayload> TYPE = new CustomPacketPayload.Type<>(ThoriumSMP.id("claim_borders"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimBordersS2CPayload> CODEC = StreamCodec.of(
        (buf, payload) -> write(buf, payload),
        buf -> read(buf)
    );

    public ClaimBordersS2CPayload
    {
        // List.copyOf produces an unmodifiable copy and throws on a null list or null elements, so
        // later changes to the caller's list never reach the payload.
        claims = List.copyOf(claims);
    }

    private static void write(RegistryFriendlyByteBuf buf, ClaimBordersS2CPayload payload)
    {
        buf.writeVarInt(payload.claims().size());
        for (ClaimBorderView claim : payload.claims())
        {
            buf.writeUtf(claim.teamName(), 32);
            buf.writeUtf(claim.color(), 32);
            buf.writeBoolean(claim.active());
            buf.writeVarInt(claim.minX());
            buf.writeVarInt(claim.minZ());
            buf.writeVarInt(claim.maxX());
            buf.writeVarInt(claim.maxZ());
            // The dimension is written last, after the bounds, and read must consume it in that
            // same final position.
            buf.writeUtf(claim.dimension(), 64);
        }
    }

    private static ClaimBordersS2CPayload read(RegistryFriendlyByteBuf buf)
    {
        int count = buf.readVarInt();
        // Checking the count before new ArrayList(count) keeps a negative or huge value from
        // sizing the allocation or driving the loop.
        if (count < 0 || count > MAX_CLAIMS)
        {
            throw new IllegalArgumentException("Invalid claim border count: " + count);
        }
        List<ClaimBorderView> claims = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
        {
            claims.add(new ClaimBorderView(
                buf.readUtf(32),
                buf.readUtf(32),
                buf.readBoolean(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readUtf(64)));
        }
        return new ClaimBordersS2CPayload(claims);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }

    public record ClaimBorderView(String teamName, String color, boolean active, int minX, int minZ, int maxX, int maxZ, String dimension)
    {
        /**
         * Builds the same value as the canonical constructor, but under a name that keeps the
         * bounds form distinct from the radius overload.
         */
        public static ClaimBorderView bounds(String teamName, String color, boolean active, int minX, int minZ, int maxX, int maxZ, String dimension)
        {
            return new ClaimBorderView(teamName, color, active, minX, minZ, maxX, maxZ, dimension);
        }

        /**
         * This is the centre-and-radius form. For example, x=10, z=-4, radius=3 gives minX=7,
         * minZ=-7, maxX=13 and maxZ=-1, spanning 2*radius along each axis.
         */
        public ClaimBorderView(String teamName, String color, boolean active, int x, int z, int radius, String dimension)
        {
            this(teamName, color, active, x - radius, z - radius, x + radius, z + radius, dimension);
        }
    }
}

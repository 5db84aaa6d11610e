/*
 * Stores one 24-bit colour for a voxel block. setColor packs three clamped channels, and when the
 * value really changes it marks the chunk for saving and asks the level to resend the block to
 * clients, who read the colour from getUpdateTag. Saving and loading use the same "color" key,
 * with white when the key is absent.
 */
package com.jalsaza.block;

import com.jalsaza.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds one 0xRRGGBB colour, white until set. It is saved with the chunk and sent to clients in the
 * block's update tag; a change re-sends the block so the tint is redrawn.
 */
public final class ColoredVoxelBlockEntity extends BlockEntity {
    private static final int WHITE = 0xFFFFFF;

    private int color = WHITE;

    public ColoredVoxelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COLORED_VOXEL, pos, state);
    }

    /** Channels are clamped to 0..255. */
    public void setColor(int red, int green, int blue) {
        // Each channel is clamped before packing, so red 300, green -5 and blue 128 become
        // 0xFF0080.
        int packed = (channel(red) << 16) | (channel(green) << 8) | channel(blue);
        // An unchanged colour skips both the chunk save mark and the update packet.
        if (packed == color) {
            return;
        }
        color = packed;
        setChanged();
        if (level != null) {
            // UPDATE_CLIENTS only resends the block to players; nothing in the world reacts to the
            // change.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public int getPackedColor() {
        return color;
    }

    private static int channel(int value) {
        return Math.clamp(value, 0, 255);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("color", color);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // The mask keeps the low 24 bits, so a stored 0xFF123456 loads as 0x123456 and the colour
        // always stays a plain RGB value.
        color = input.getIntOr("color", WHITE) & WHITE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The tag carries only the colour, since that is all the client needs to tint the block.
        CompoundTag tag = new CompoundTag();
        tag.putInt("color", color);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

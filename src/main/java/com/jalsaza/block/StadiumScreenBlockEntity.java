/*
 * Holds what a stadium screen block shows: its width, height, a power flag and a StadiumScore. It
 * keeps itself registered with the per-level StadiumScreens tracker through setLevel, clearRemoved
 * and tick, and unregisters in setRemoved. display stores new content and triggers a client sync
 * only when something changed. The fields travel to the client through getUpdateTag and are read
 * back in loadAdditional, which clamps sizes and always builds four names per team.
 */
package com.jalsaza.block;

import com.jalsaza.registry.ModBlockEntities;
import com.jalsaza.stadium.StadiumScore;
import com.jalsaza.stadium.StadiumScreens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public final class StadiumScreenBlockEntity extends BlockEntity {
    private int width;
    private int height;
    private boolean powered;
    private StadiumScore score = StadiumScore.IDLE;

    public StadiumScreenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STADIUM_SCREEN, pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, StadiumScreenBlockEntity screen) {
        // Re-registers with the tracker every 20 game ticks, about once a second at the normal
        // tick rate, on the server only.
        if (level instanceof ServerLevel serverLevel && level.getGameTime() % 20L == 0L) {
            StadiumScreens.get(serverLevel).track(screen);
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (level instanceof ServerLevel serverLevel) {
            StadiumScreens.get(serverLevel).track(this);
        }
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (level instanceof ServerLevel serverLevel) {
            StadiumScreens.get(serverLevel).track(this);
        }
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel serverLevel) {
            // Untracking runs before super.setRemoved, while the level reference is still
            // available.
            StadiumScreens.get(serverLevel).untrack(this);
        }
        super.setRemoved();
    }

    public void display(int width, int height, boolean powered, StadiumScore score) {
        // Identical content returns here, so repeated calls with the same values send no packet.
        if (this.width == width && this.height == height && this.powered == powered && this.score.equals(score)) {
            return;
        }
        this.width = width;
        this.height = height;
        this.powered = powered;
        this.score = score;
        if (level != null) {
            // Old and new block state are the same; the call only asks the level to resend this
            // block's data to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public int width() { return width; }
    public int height() { return height; }
    public boolean powered() { return powered; }
    public StadiumScore score() { return score; }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("width", width);
        tag.putInt("height", height);
        tag.putBoolean("powered", powered);
        tag.putInt("red", score.red());
        tag.putInt("blue", score.blue());
        tag.putString("status", score.status());
        // Names are written only for existing entries, so two red names produce redName0 and
        // redName1 and nothing more.
        for (int i = 0; i < score.redNames().size(); i++) {
            tag.putString("redName" + i, score.redNames().get(i));
        }
        for (int i = 0; i < score.blueNames().size(); i++) {
            tag.putString("blueName" + i, score.blueNames().get(i));
        }
        return tag;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Incoming sizes are clamped to 0 through the StadiumScreens maximums, and missing keys
        // read as 0.
        width = Math.clamp(input.getIntOr("width", 0), 0, StadiumScreens.MAX_WIDTH);
        height = Math.clamp(input.getIntOr("height", 0), 0, StadiumScreens.MAX_HEIGHT);
        powered = input.getBooleanOr("powered", false);
        List<String> red = new ArrayList<>();
        List<String> blue = new ArrayList<>();
        // Exactly four names per team are read, so names past index 3 are dropped, and missing
        // slots become empty strings, which keeps each list at length 4.
        for (int i = 0; i < 4; i++) {
            red.add(input.getStringOr("redName" + i, ""));
            blue.add(input.getStringOr("blueName" + i, ""));
        }
        // Missing scores read as 0, and a missing status becomes READY.
        score = new StadiumScore(
                input.getIntOr("red", 0),
                input.getIntOr("blue", 0),
                red,
                blue,
                input.getStringOr("status", "READY")
        );
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so clients receive the same fields that
        // loadAdditional reads.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

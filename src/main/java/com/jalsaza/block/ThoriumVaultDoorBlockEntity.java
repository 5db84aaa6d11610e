/*
 * Block entity for each vault door controller that drives a GeckoLib animation from the controller
 * block's OPEN property. Its one animation controller rereads that property on every evaluation
 * and compares it with the last seen value. When the value changes, it switches from a looping
 * idle clip to a one-shot open or close clip, which then settles into the matching idle loop.
 */
package com.jalsaza.block;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.jalsaza.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class ThoriumVaultDoorBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final RawAnimation IDLE_CLOSED = RawAnimation.begin().thenLoop("animation.thorium_vault_door.idle_closed");
    private static final RawAnimation IDLE_OPEN = RawAnimation.begin().thenLoop("animation.thorium_vault_door.idle_open");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlay("animation.thorium_vault_door.open")
            .thenLoop("animation.thorium_vault_door.idle_open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlay("animation.thorium_vault_door.close")
            .thenLoop("animation.thorium_vault_door.idle_closed");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set on the first evaluation so that a door loaded while already open shows the open idle
     * loop instead of replaying the opening.
     */
    private boolean animationInitialized;
    private boolean lastOpen;
    /**
     * Kept between evaluations so an open or close clip keeps playing until OPEN changes again.
     */
    private RawAnimation currentAnimation;

    public ThoriumVaultDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static ThoriumVaultDoorBlockEntity standard(BlockPos pos, BlockState state) {
        return new ThoriumVaultDoorBlockEntity(ModBlockEntities.THORIUM_VAULT_DOOR, pos, state);
    }

    public static ThoriumVaultDoorBlockEntity wide(BlockPos pos, BlockState state) {
        return new ThoriumVaultDoorBlockEntity(ModBlockEntities.THORIUM_VAULT_DOOR_9X5, pos, state);
    }

    public static ThoriumVaultDoorBlockEntity compact(BlockPos pos, BlockState state) {
        return new ThoriumVaultDoorBlockEntity(ModBlockEntities.THORIUM_VAULT_DOOR_4X4, pos, state);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named door and uses a 2-tick transition between clips.
        controllers.add(new AnimationController<>("door", 2, state -> {
            boolean open = this.getBlockState().getValue(ThoriumVaultDoorBlock.OPEN);
            if (!this.animationInitialized) {
                this.animationInitialized = true;
                this.lastOpen = open;
                this.currentAnimation = open ? IDLE_OPEN : IDLE_CLOSED;
            }
            if (open != this.lastOpen) {
                this.lastOpen = open;
                // Resetting restarts the controller so the new one-shot clip plays from its start,
                // even if the same clip ran before.
                state.controller().reset();
                this.currentAnimation = open ? OPEN : CLOSE;
            }
            return state.setAndContinue(this.currentAnimation);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}

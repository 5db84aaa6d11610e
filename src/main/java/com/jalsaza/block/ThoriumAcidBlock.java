/*
 * Two separate paths act on the acid: entityInside hurts entities, and useItemOn handles buckets.
 * The block stores no state of its own. Damage timing comes from the world's game time, so every
 * entity in the acid is hit on the same ticks. The damage checks run in order: server side, living
 * target, tick number, player mode, then the admin switch. Slowness and particles follow only when
 * the hit actually lands.
 */
package com.jalsaza.block;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Thorium Acid: a glowing pool block of the craters that entities wade through. While Thorium
 * Acid Damage is on, a living entity inside takes 3 damage every half second and is slowed;
 * creative and spectator players are spared. An empty bucket scoops it up into a Thorium Acid
 * Bucket.
 */
public final class ThoriumAcidBlock extends Block {
    /**
     * At 20 ticks per second, 10 ticks is half a second, so an entity that stays in the acid takes
     * up to 6 damage per second.
     */
    private static final int DAMAGE_INTERVAL_TICKS = 10;
    private static final float DAMAGE = 3.0F;

    public ThoriumAcidBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // The modulo uses world time rather than time spent in the acid, so an entity entering on
        // game tick 1003 is first hit on tick 1010.
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof LivingEntity living) || !living.isAlive()
                || level.getGameTime() % DAMAGE_INTERVAL_TICKS != 0L) {
            return;
        }
        // Creative and spectator players leave before the admin state is looked up.
        if (living instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }
        // The switch is read on every hit, so turning the feature off stops damage from the next
        // half second on.
        if (!AdminState.get(serverLevel.getServer()).isEnabled(ServerFeature.THORIUM_ACID_DAMAGE)) {
            return;
        }
        // hurtServer returns false when no damage was applied, and then neither slowness nor
        // particles are added; on a hit, Slowness II lasts 40 ticks, longer than the 10-tick
        // interval, so it stays on while the entity remains.
        if (living.hurtServer(serverLevel, serverLevel.damageSources().magic(), DAMAGE)) {
            living.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1));
            serverLevel.sendParticles(ParticleTypes.WITCH, living.getX(), living.getY() + 0.3D, living.getZ(), 6, 0.3D, 0.2D, 0.3D, 0.01D);
        }
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item passes, so its normal use can still happen on the acid.
        if (!stack.is(Items.BUCKET)) {
            return InteractionResult.PASS;
        }
        // The client only reports success; the server removes the block and hands out the bucket.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The block is removed before any bucket handling, so the acid is gone even for creative
        // players.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.playSound(null, pos, SoundEvents.PORTAL_AMBIENT, SoundSource.BLOCKS, 0.6F, 2.0F);
        // In creative the empty bucket stays as it is and no filled bucket is given.
        if (!player.isCreative()) {
            ItemStack filled = new ItemStack(ModItems.THORIUM_ACID_BUCKET);
            // A lone bucket is swapped for the filled one in the same hand; from a larger stack
            // one bucket is taken away and the filled bucket goes to the inventory, which drops it
            // at the player when there is no room.
            if (stack.getCount() == 1) {
                player.setItemInHand(hand, filled);
            } else {
                stack.shrink(1);
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.getInventory().placeItemBackInInventory(filled);
                }
            }
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}

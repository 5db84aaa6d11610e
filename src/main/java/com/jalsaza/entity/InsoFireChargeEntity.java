/*
 * A thrown item projectile that, on hitting anything server-side, opens an InsoPortalBlock portal
 * at or just above the impact point, perpendicular to the thrower's facing, then plays a sound and
 * particles and removes itself. If the admin feature INSO_FIRE_CHARGE is disabled, the projectile
 * vanishes without making a portal.
 */
package com.jalsaza.entity;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.block.InsoPortalBlock;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class InsoFireChargeEntity extends ThrowableItemProjectile {
    public InsoFireChargeEntity(EntityType<? extends InsoFireChargeEntity> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Used when a living owner throws the charge, keeping the thrown stack as the projectile's
     * item.
     */
    public InsoFireChargeEntity(Level level, LivingEntity owner, ItemStack stack) {
        super(ModEntities.INSO_FIRE_CHARGE, owner, level, stack);
    }

    @Override
    protected Item getDefaultItem() {
        return ModItems.INSO_FIRE_CHARGE;
    }

    @Override
    protected void onHit(HitResult hitResult) {
        super.onHit(hitResult);
        // Portal creation happens on the server only.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!AdminState.get(serverLevel.getServer()).isEnabled(ServerFeature.INSO_FIRE_CHARGE)) {
            discard();
            return;
        }
        BlockPos basePos = getPortalBasePosition(hitResult);
        Direction.Axis axis = getPortalAxis();
        InsoPortalBlock.createPortal(serverLevel, basePos, axis);
        serverLevel.playSound(null, basePos, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 1.0F, 1.15F);
        serverLevel.sendParticles(ParticleTypes.REVERSE_PORTAL,
                basePos.getX() + 0.5,
                basePos.getY() + 2.0,
                basePos.getZ() + 0.5,
                60,
                1.0,
                1.0,
                1.0,
                0.12);
        // Discarding right after the hit means each charge makes at most one portal.
        discard();
    }

    private BlockPos getPortalBasePosition(HitResult hitResult) {
        if (hitResult instanceof BlockHitResult blockHitResult) {
            // The base is the block next to the struck face. A floor or ceiling hit uses it
            // directly; a wall hit uses the block above it. For example, hitting the east face of
            // (10,64,5) gives (11,64,5), so the base is (11,65,5).
            BlockPos surfacePos = blockHitResult.getBlockPos().relative(blockHitResult.getDirection());
            return blockHitResult.getDirection().getAxis() == Direction.Axis.Y ? surfacePos : surfacePos.above();
        }
        // Entity hits and other results use the block containing the hit point, raised by one.
        return BlockPos.containing(hitResult.getLocation()).above();
    }

    private Direction.Axis getPortalAxis() {
        Entity owner = getOwner();
        if (owner == null) {
            // Without an owner the portal defaults to the X axis.
            return Direction.Axis.X;
        }
        Direction.Axis ownerAxis = owner.getDirection().getAxis();
        // A thrower facing north or south gets an X-axis portal and one facing east or west a
        // Z-axis portal, so the portal always spans across the thrower's line of sight.
        return ownerAxis == Direction.Axis.Z ? Direction.Axis.X : Direction.Axis.Z;
    }
}

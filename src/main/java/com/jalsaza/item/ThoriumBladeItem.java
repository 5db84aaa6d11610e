/*
 * A sword with two abilities, both gated by the THORIUM_BLADE_ABILITIES server feature and both
 * sharing one cooldown on the stack. Right-click launches the player along their look direction. A
 * hit that is not on cooldown withers and marks the target and heals the attacker. Because the
 * cooldown is shared, either ability blocks the other until it expires. Inventory ticks and combat
 * hits report the player to BladeCraftLimitManager as holding the blade.
 */
package com.jalsaza.item;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ThoriumBladeItem extends Item {
    /**
     * Cooldown set by an on-hit ability; 160 ticks is 8 seconds at the standard 20 ticks per
     * second.
     */
    private static final int KINGS_CLAIM_COOLDOWN_TICKS = 160;

    /**
     * Cooldown set by the lunge: 100 ticks, or 5 seconds.
     */
    private static final int NEXUS_LUNGE_COOLDOWN_TICKS = 100;

    /**
     * Wither lasts 80 ticks (4 seconds); the glowing mark below lasts 100 ticks (5 seconds).
     */
    private static final int WITHER_DURATION_TICKS = 80;

    private static final int MARK_DURATION_TICKS = 100;

    /**
     * Health points restored per hit; 2.0 is one heart.
     */
    private static final float LIFE_STEAL_HEALTH = 2.0F;

    /**
     * Horizontal scale applied to the unit look vector, so looking level pushes 1.35 blocks per
     * tick sideways.
     */
    private static final double LUNGE_STRENGTH = 1.35D;

    public ThoriumBladeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        if (entity instanceof ServerPlayer player) {
            BladeCraftLimitManager.markThoriumBladeSeen(player, "inventory");
        }
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // When the feature is off the server refuses; clients skip this check because they have no
        // ServerLevel.
        if (level instanceof ServerLevel serverLevel
                && !AdminState.get(serverLevel.getServer()).isEnabled(ServerFeature.THORIUM_BLADE_ABILITIES)) {
            return InteractionResult.FAIL;
        }
        // PASS on cooldown lets the use fall through without acting.
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.PASS;
        }

        if (level instanceof ServerLevel serverLevel) {
            Vec3 direction = player.getLookAngle().normalize();
            // The lift never drops below 0.2: looking level gives 0.2, straight up gives 0.7, and
            // straight down gives -0.3, which is raised to 0.2.
            double verticalBoost = Math.max(0.2D, direction.y * 0.5D + 0.2D);
            player.push(
                    direction.x * LUNGE_STRENGTH,
                    verticalBoost,
                    direction.z * LUNGE_STRENGTH
            );
            // Flags the changed velocity so that it is sent to the client.
            player.hurtMarked = true;
            // Clearing fall distance stops a lunge from adding to fall damage already built up.
            player.resetFallDistance();

            serverLevel.sendParticles(
                    ParticleTypes.REVERSE_PORTAL,
                    player.getX(),
                    player.getY() + 0.7D,
                    player.getZ(),
                    24,
                    0.35D,
                    0.45D,
                    0.35D,
                    0.12D
            );
            serverLevel.sendParticles(
                    ParticleTypes.ELECTRIC_SPARK,
                    player.getX(),
                    player.getY() + 0.7D,
                    player.getZ(),
                    10,
                    0.25D,
                    0.35D,
                    0.25D,
                    0.08D
            );
            // The cooldown is only applied on the server; the client still reports SUCCESS for the
            // swing animation.
            player.getCooldowns().addCooldown(stack, NEXUS_LUNGE_COOLDOWN_TICKS);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.postHurtEnemy(stack, target, attacker);
        // Effects apply only when a player attacks on the server.
        if (!(attacker instanceof Player player) || !(attacker.level() instanceof ServerLevel level)) {
            return;
        }
        // Reporting happens before the cooldown and feature checks, so every hit counts as seeing
        // the blade.
        if (player instanceof ServerPlayer serverPlayer) {
            BladeCraftLimitManager.markThoriumBladeSeen(serverPlayer, "combat hit");
        }
        // A cooldown from either the lunge or an earlier hit suppresses all hit effects.
        if (player.getCooldowns().isOnCooldown(stack)) {
            return;
        }
        if (!AdminState.get(level.getServer()).isEnabled(ServerFeature.THORIUM_BLADE_ABILITIES)) {
            return;
        }

        // Amplifier 1 is Wither II.
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, WITHER_DURATION_TICKS, 1), attacker);
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, MARK_DURATION_TICKS, 0), attacker);
        player.heal(LIFE_STEAL_HEALTH);

        // Particles centre on the target's mid-body height.
        double particleY = target.getY() + target.getBbHeight() * 0.5D;
        level.sendParticles(
                ParticleTypes.REVERSE_PORTAL,
                target.getX(),
                particleY,
                target.getZ(),
                22,
                0.4D,
                0.5D,
                0.4D,
                0.08D
        );
        level.sendParticles(
                ParticleTypes.SOUL_FIRE_FLAME,
                target.getX(),
                particleY,
                target.getZ(),
                8,
                0.3D,
                0.4D,
                0.3D,
                0.03D
        );

        // This longer cooldown also blocks the lunge for 8 seconds.
        player.getCooldowns().addCooldown(stack, KINGS_CLAIM_COOLDOWN_TICKS);
    }

    /**
     * Both ability lines are always shown, even when the feature is disabled.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.thoriumsmp.thorium_blade.ability_hit")
                .withStyle(ChatFormatting.DARK_GREEN));
        tooltip.accept(Component.translatable("item.thoriumsmp.thorium_blade.ability_use")
                .withStyle(ChatFormatting.GRAY));
    }
}

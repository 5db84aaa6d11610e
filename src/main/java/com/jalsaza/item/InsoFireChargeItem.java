/*
 * Defines the throwable charge item. Use first checks the cooldown, then, on the server only, the
 * admin feature switch. It then spawns and launches an InsoFireChargeEntity from the player's view
 * direction, plays a sound, starts the configured cooldown and removes one charge.
 */
package com.jalsaza.item;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.config.ThoriumConfig;
import com.jalsaza.entity.InsoFireChargeEntity;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Thrown like a snowball; where the charge lands it opens a temporary portal to the Nether (see
 * InsoFireChargeEntity and InsoPortalBlock). One charge is used per throw, then the item cools down
 * for inso_fire_charge_cooldown_ticks. Nothing is thrown while the feature is switched off.
 */
public final class InsoFireChargeItem extends Item {
    /**
     * Launch speed and random spread handed to shootFromRotation.
     */
    private static final float VELOCITY = 1.5F;
    private static final float INACCURACY = 1.0F;

    public InsoFireChargeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // While cooling down, the use does nothing at all: no message and no consumption.
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.PASS;
        }
        // On the client nothing is spawned. The method still falls through to SUCCESS so both
        // sides agree on the use.
        if (level instanceof ServerLevel serverLevel) {
            if (!AdminState.get(serverLevel.getServer()).isEnabled(ServerFeature.INSO_FIRE_CHARGE)) {
                if (player instanceof ServerPlayer serverPlayer) {
                    serverPlayer.sendSystemMessage(Component.literal(ServerFeature.INSO_FIRE_CHARGE.displayName() + " is disabled on this server.")
                            .withStyle(ChatFormatting.RED), true);
                }
                // FAIL ends the use; the player keeps the charge and gets no cooldown.
                return InteractionResult.FAIL;
            }
            InsoFireChargeEntity charge = new InsoFireChargeEntity(serverLevel, player, stack);
            // The zero roll offset means the charge flies straight along the player's pitch and
            // yaw.
            charge.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, VELOCITY, INACCURACY);
            // The entity is created and aimed before it is added, so it enters the world already
            // moving.
            serverLevel.addFreshEntity(charge);
            serverLevel.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.PORTAL_TRIGGER,
                    SoundSource.PLAYERS, 0.5F, 1.6F);
            // The cooldown is added while the stack still holds the charge; consuming the last
            // charge leaves the stack empty.
            player.getCooldowns().addCooldown(stack, ThoriumConfig.insoFireChargeCooldownTicks());
            stack.consume(1, player);
        }
        // Reached on both sides after a throw, and on the client whenever the cooldown check
        // passed.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.thoriumsmp.inso_fire_charge.tooltip").withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}

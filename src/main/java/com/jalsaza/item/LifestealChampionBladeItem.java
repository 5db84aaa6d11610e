package com.jalsaza.item;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The Warden (lifesteal champion) blade. Each hit on a living target heals the wielding player by
 * one heart while Warden Blade abilities are on. Its armour-piercing bonus and the void
 * recovery live in CustomWeaponDamage and ChampionBladeManager.
 */
public final class LifestealChampionBladeItem extends Item {
    /** Health given back to the wielder per landed hit (one heart). */
    private static final float LIFESTEAL_HEALTH = 2.0F;

    public LifestealChampionBladeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        super.postHurtEnemy(stack, target, attacker);
        if (!(attacker instanceof Player player) || !(attacker.level() instanceof ServerLevel level)
                || !AdminState.get(level.getServer()).isEnabled(ServerFeature.CHAMPION_BLADE_ABILITIES)) {
            return;
        }
        player.heal(LIFESTEAL_HEALTH);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.5D,
                target.getZ(), 6, 0.3D, 0.4D, 0.3D, 0.02D);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.thoriumsmp.lifesteal_champion_blade.tooltip").withStyle(ChatFormatting.DARK_AQUA));
    }
}

// Stand-in for the host (Minecraft 26.2): helpers reading and changing item enchantments.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
	private EnchantmentHelper() {}

	public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
		ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getEnchantments());
		updater.accept(mutable);
		ItemEnchantments result = mutable.toImmutable();
		if (result.isEmpty()) stack.remove(DataComponents.ENCHANTMENTS);
		else stack.set(DataComponents.ENCHANTMENTS, result);
		return result;
	}

	/**
	 * Always 0 in this stub, unlike the game, which adds up protection from enchantments.
	 */
	public static float getDamageProtection(ServerLevel level, LivingEntity entity, DamageSource source) { return 0.0F; }
}

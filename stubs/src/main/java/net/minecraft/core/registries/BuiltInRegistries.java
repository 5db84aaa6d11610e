// Stand-in for the host (Minecraft 26.2): the built-in (code-registered) registries, map-backed.
package net.minecraft.core.registries;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class BuiltInRegistries {
	private static final List<Registry<?>> ALL = new ArrayList<>();
	public static final Registry<Item> ITEM = make(Registries.ITEM, "air");
	public static final Registry<Block> BLOCK = make(Registries.BLOCK, "air");
	public static final Registry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
	public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
	public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
	public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);
	public static final Registry<MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
	public static final Registry<Potion> POTION = make(Registries.POTION, "water");
	public static final Registry<Feature<?>> FEATURE = make(Registries.FEATURE, null);
	public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = make(Registries.RECIPE_SERIALIZER, null);
	public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
	public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null);
	public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
	public static final Registry<Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);

	private BuiltInRegistries() {}

	private static <T> Registry<T> make(ResourceKey<Registry<T>> key, String defaultPath) {
		Registry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath), false);
		synchronized (ALL) { ALL.add(registry); }
		return registry;
	}

	private static final String[] BOOTSTRAP_CLASSES = {"net.minecraft.core.component.DataComponents", "net.minecraft.sounds.SoundEvents",
		"net.minecraft.core.particles.ParticleTypes", "net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
		"net.minecraft.world.item.alchemy.Potions", "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.EntityType",
		"net.minecraft.world.level.block.entity.BlockEntityType", "net.minecraft.world.inventory.MenuType"};
	private static volatile boolean bootstrapped;

	/**
	 * Unlike Minecraft's bootstrap, this only loads the listed holder classes so their static
	 * fields register entries, skips any class that is absent, and never freezes the registries.
	 */
	public static void bootStrap() {
		if (bootstrapped) return;
		bootstrapped = true;
		for (String name : BOOTSTRAP_CLASSES) {
			try {
				Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
			} catch (ClassNotFoundException ignored) {
			}
		}
	}

	public static List<Registry<?>> all() { synchronized (ALL) { return new ArrayList<>(ALL); } }

	public static Registry<?> byKey(Identifier registryName) {
		for (Registry<?> r : all()) if (r.key().identifier().equals(registryName)) return r;
		return null;
	}
}

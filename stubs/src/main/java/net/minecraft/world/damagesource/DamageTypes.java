// Stand-in for the host (Minecraft 26.2): DamageTypes, keys of the vanilla damage types.
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

public final class DamageTypes {
	private static final List<ResourceKey<DamageType>> ALL = new ArrayList<>();
	public static final ResourceKey<DamageType> IN_FIRE = register("in_fire");
	public static final ResourceKey<DamageType> ON_FIRE = register("on_fire");
	public static final ResourceKey<DamageType> LAVA = register("lava");
	public static final ResourceKey<DamageType> IN_WALL = register("in_wall");
	public static final ResourceKey<DamageType> DROWN = register("drown");
	public static final ResourceKey<DamageType> STARVE = register("starve");
	public static final ResourceKey<DamageType> FALL = register("fall");
	public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world");
	public static final ResourceKey<DamageType> GENERIC = register("generic");
	public static final ResourceKey<DamageType> MAGIC = register("magic");
	public static final ResourceKey<DamageType> WITHER = register("wither");
	public static final ResourceKey<DamageType> FREEZE = register("freeze");
	public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
	public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack");
	public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack");
	public static final ResourceKey<DamageType> ARROW = register("arrow");
	public static final ResourceKey<DamageType> TRIDENT = register("trident");
	public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile");
	public static final ResourceKey<DamageType> FIREWORKS = register("fireworks");
	public static final ResourceKey<DamageType> EXPLOSION = register("explosion");
	public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion");
	public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic");
	public static final ResourceKey<DamageType> THORNS = register("thorns");
	public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom");
	public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt");
	public static final ResourceKey<DamageType> THROWN = register("thrown");

	private DamageTypes() {}
	private static ResourceKey<DamageType> register(String path) {
		ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
		ALL.add(key);
		return key;
	}
	public static List<ResourceKey<DamageType>> all() { return Collections.unmodifiableList(ALL); }
	/**
	 * Covers five tags only; Minecraft's tag data puts these types in more, such as armour bypass
	 * for magic and starve.
	 */
	public static List<TagKey<DamageType>> defaultTags(ResourceKey<DamageType> key) {
		List<TagKey<DamageType>> tags = new ArrayList<>();
		String path = key.identifier().getPath();
		if (path.equals("fall")) tags.add(DamageTypeTags.IS_FALL);
		if (path.equals("in_fire") || path.equals("on_fire") || path.equals("lava")) tags.add(DamageTypeTags.IS_FIRE);
		if (path.equals("explosion") || path.equals("player_explosion") || path.equals("fireworks")) tags.add(DamageTypeTags.IS_EXPLOSION);
		if (path.equals("arrow") || path.equals("trident") || path.equals("mob_projectile") || path.equals("thrown")) tags.add(DamageTypeTags.IS_PROJECTILE);
		if (path.equals("out_of_world") || path.equals("generic_kill")) tags.add(DamageTypeTags.BYPASSES_INVULNERABILITY);
		return tags;
	}
	public static DamageType defaultType(ResourceKey<DamageType> key) {
		String path = key.identifier().getPath();
		String msgId = switch (path) {
			case "in_fire" -> "inFire"; case "on_fire" -> "onFire"; case "in_wall" -> "inWall"; case "out_of_world" -> "outOfWorld";
			case "generic_kill" -> "genericKill"; case "mob_attack" -> "mob"; case "player_attack" -> "player"; case "mob_projectile" -> "mob";
			case "player_explosion" -> "explosion.player"; case "indirect_magic" -> "indirectMagic"; case "sonic_boom" -> "sonic_boom";
			case "lightning_bolt" -> "lightningBolt"; default -> path;
		};
		// Only generic_kill, out_of_world and starve get zero exhaustion here, though Minecraft's
		// own data gives it to generic and magic as well.
		return new DamageType(msgId, path.equals("generic_kill") || path.equals("out_of_world") || path.equals("starve") ? 0.0F : 0.1F);
	}
}

/*
 * Drives the finale's server-side spectacle. Static helpers send titles, sounds and a hurt tilt
 * straight to one player's connection, while the instance owns the effect entities it spawns so
 * they can be removed later. Elimination text goes into a temporary list, and placed roses go into
 * the persisted FinaleData. The crown is rebuilt and repositioned on every tickCrown call, and
 * kingDeath is meant to be called repeatedly with a growing age. cleanup undoes all of it,
 * including the portal drawn by the owned FinalePortal and any client shake.
 */
package com.jalsaza.finale;

import com.mojang.math.Transformation;
import com.jalsaza.finale.boss.KingAbilities;
import com.jalsaza.finale.boss.KingGeometry;
import com.jalsaza.finale.boss.ThoriumKingEntity;
import com.jalsaza.network.payload.KingShakeS2CPayload;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Visual and audio effects for the finale, plus their cleanup. */
public final class FinaleEffects {
	private final MinecraftServer server;
	/**
	 * Text displays spawned by elimination; they exist only until cleanup discards them.
	 */
	private final List<Entity> temporary = new ArrayList<>();
	/**
	 * The twelve crown displays in spawn order: indices 0 to 7 form the ring and 8 to 11 the
	 * raised points, and tickCrown places each one by its index.
	 */
	private final List<Display.BlockDisplay> crown = new ArrayList<>();
	private final FinalePortal portal;

	public FinaleEffects(MinecraftServer server) {
		this.server = server;
		this.portal = new FinalePortal(server);
	}

	public static void title(ServerPlayer player, String text) {
		// Fade in, stay and fade out times in ticks, sent before the text so the title uses them.
		player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
		player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(text)));
	}

	public static void sound(ServerPlayer player, SoundEvent event, float volume, float pitch) {
		// Volume is scaled by the configured finale sound intensity.
		player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(event), SoundSource.MASTER, player.getX(), player.getY(), player.getZ(), (float) (volume * FinaleConfig.value("sound_intensity", 1.0)), pitch, player.getRandom().nextLong()));
	}

	public static void shake(ServerPlayer player) {
		// Uses the player's own entity id with yaw 0, so only their view tilts as if hit.
		player.connection.send(new ClientboundHurtAnimationPacket(player.getId(), 0.0F));
	}

	public void portal(FinaleLocations.Point origin, double progress, long age) {
		portal.render(origin, progress, age);
	}

	public void clearPortal() {
		portal.clear();
	}

	public void elimination(ServerPlayer player, FinaleData data) {
		ServerLevel world = player.level();
		LightningBolt lightning = new LightningBolt(EntityTypes.LIGHTNING_BOLT, world);
		lightning.setVisualOnly(true);
		lightning.setPos(player.position());
		world.addFreshEntity(lightning);
		// Overriding shouldBeSaved keeps the display out of chunk saves, so it cannot outlive a
		// restart.
		Display.TextDisplay text = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, world) {
			public boolean shouldBeSaved() {
				return false;
			}
		};
		text.setText(Component.literal(player.getName().getString() + " has fallen"));
		text.setBillboardConstraints(Display.BillboardConstraints.CENTER);
		text.setBrightnessOverride(new Brightness(15, 15));
		text.setPos(player.getX(), player.getY() + 2.0, player.getZ());
		world.addFreshEntity(text);
		temporary.add(text);
		/* Place a wither rose in the first air block, up to four blocks down
		 * from the player, where a rose can survive; it is recorded for cleanup. */
		BlockPos deathSpot = player.blockPosition();
		for (int height = 0; height < 4; height++) {
			BlockPos rosePos = deathSpot.below(height);
			// Skips any spot that is not air or where a rose could not survive, so a rose never
			// replaces an existing block.
			if (!world.getBlockState(rosePos).isAir() || !Blocks.WITHER_ROSE.defaultBlockState().canSurvive(world, rosePos)) {
				continue;
			}
			// The record is added and saved before the block is set, and it notes air as the block
			// to restore.
			data.roses.add(new FinaleData.RoseRecord(world.dimension().identifier().toString(), rosePos.asLong(), "minecraft:air"));
			data.save(server);
			world.setBlock(rosePos, Blocks.WITHER_ROSE.defaultBlockState(), Block.UPDATE_CLIENTS);
			break;
		}
	}

	public void tickCrown(ServerPlayer champion, long age) {
		ServerLevel world = champion.level();
		// Rebuilds when there is no crown, when the champion is in another level, or when the
		// first part was removed; only the first part is checked.
		if (crown.isEmpty() || crown.getFirst().level() != world || crown.getFirst().isRemoved()) {
			clearCrown();
			// Shifting the floored block coordinate by 4 gives the chunk coordinate, e.g. x = -1.5
			// floors to -2 and gives chunk -1. The 3x3 chunks around it are loaded before
			// spawning.
			int chunkX = (int) Math.floor(champion.getX()) >> 4;
			int chunkZ = (int) Math.floor(champion.getZ()) >> 4;
			for (int offsetX = -1; offsetX <= 1; offsetX++)
				for (int offsetZ = -1; offsetZ <= 1; offsetZ++)
					world.getChunk(chunkX + offsetX, chunkZ + offsetZ);
			for (int part = 0; part < 12; part++) {
				Display.BlockDisplay display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, world) {
					public boolean shouldBeSaved() {
						return false;
					}
				};
				// Parts 0 to 7 are gold blocks scaled 0.18 by 0.16 by 0.18. Parts 8 to 11 are raw
				// gold, taller at 0.3.
				display.setBlockState(part < 8 ? Blocks.GOLD_BLOCK.defaultBlockState() : Blocks.RAW_GOLD_BLOCK.defaultBlockState());
				display.setBrightnessOverride(new Brightness(15, 15));
				display.setShadowRadius(0.0F);
				display.setTransformation(new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(0.18F, part < 8 ? 0.16F : 0.3F, 0.18F), new Quaternionf()));
				display.setPos(champion.getX(), champion.getY() + champion.getBbHeight() + 0.5, champion.getZ());
				display.addTag("thorium_finale_crown");
				world.addFreshEntity(display);
				crown.add(display);
			}
		}
		for (int part = 0; part < crown.size(); part++) {
			// Ring parts are 45 degrees apart and points 90 degrees apart, all turning by 0.015
			// radians per unit of age; at age 100 every part is rotated by 1.5 radians.
			double angle = Math.PI * 2.0 * (part < 8 ? part / 8.0 : (part - 8) / 4.0) + age * 0.015;
			// Radius 0.48 around the champion. Subtracting 0.09, half the 0.18 scale, centres each
			// block, since a block display is drawn from its corner. Points sit 0.12 higher.
			crown.get(part).setPos(champion.getX() + Math.cos(angle) * 0.48 - 0.09, champion.getY() + champion.getBbHeight() + 0.5 + (part < 8 ? 0.0 : 0.12), champion.getZ() + Math.sin(angle) * 0.48 - 0.09);
		}
	}

	public void fireworks(FinaleLocations.Point where) {
		// Returns without effect when the point's dimension is not loaded.
		ServerLevel world = server.getLevel(where.key());
		if (world == null) {
			return;
		}
		for (int burst = 0; burst < 4; burst++) {
			ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
			rocket.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(new FireworkExplosion(FireworkExplosion.Shape.STAR, IntList.of(0xFFD34D, 0x9933FF), IntList.of(0xFFFFFF), true, true))));
			// Angles of 0, 90, 180 and 270 degrees place the four rockets on a 12-block circle, 2
			// blocks above the point.
			double angle = Math.PI * burst / 2.0;
			FireworkRocketEntity firework = new FireworkRocketEntity(world, where.x() + Math.cos(angle) * 12.0, where.y() + 2.0, where.z() + Math.sin(angle) * 12.0, rocket);
			world.addFreshEntity(firework);
		}
	}

	/** Plays the King's death impact and its aftershocks once the death has run long enough. */
	public void kingDeath(ThoriumKingEntity king, long age, FinaleData data) {
		if (!(king.level() instanceof ServerLevel world) || age < 5500L) {
			return;
		}
		// The impact point is recomputed on every call from the King's current geometry.
		Vec3 impact = KingGeometry.groundPoint(world, KingGeometry.local(king, 0, king.getBbHeight() * 0.5));
		// The flag is saved at once, so the one-time impact does not replay on later calls.
		if (!data.kingDeathImpactDone) {
			data.kingDeathImpactDone = true;
			data.save(server);
			// One-time impact: debris, dust and shake, booms for players in range,
			// and knockback for grounded players close to the impact.
			KingAbilities.debris(world, impact, 280);
			world.sendParticles(ParticleTypes.POOF, impact.x, impact.y + 1.0, impact.z, KingGeometry.particles(150), 7.0, 1.5, 7.0, 0.2);
			KingGeometry.shake(world, impact, 4.8F, data.planetRadius + 65, 50);
			for (ServerPlayer viewer : world.players()) {
				double distance = KingGeometry.horizontal(viewer.position(), impact);
				if (distance > data.planetRadius + 65) {
					continue;
				}
				// Volumes fall with distance down to a floor, e.g. at 100 blocks the explosion
				// plays at 1.0 and the warden sound at about 0.57.
				sound(viewer, SoundEvents.GENERIC_EXPLODE.value(), (float) Math.max(0.4, 3.0 - distance / 50.0), 0.35F);
				sound(viewer, SoundEvents.WARDEN_DEATH, (float) Math.max(0.3, 2.0 - distance / 70.0), 0.5F);
				if (distance < 30 && !viewer.isSpectator() && !viewer.getAbilities().flying) {
					// Strength grows toward the centre: at distance 0 the arguments are 3.4 and
					// 0.85, and at 15 they are 2.0 and 0.525. Spectators and flying players are
					// not launched.
					KingGeometry.launch(viewer, impact, 0.6 + 2.8 * (1 - distance / 30), 0.2 + 0.65 * (1 - distance / 30));
					FinaleManager.get(server).skyfallProtected(viewer, 100);
				}
			}
		}
		/* After the impact, an expanding shockwave ring is drawn at a fixed
		 * interval and thunder plays twice for players in range. */
		long impactAge = age - 5500L;
		// Fires only when impactAge is an exact multiple of 150. The radius grows by 5 per ring,
		// e.g. 150 gives 5, and it stays at 80 from impactAge 2400 on.
		if (impactAge % 150L == 0L) {
			double radius = Math.min(80.0, impactAge / 30.0);
			KingAbilities.dustRing(world, impact, radius, 40);
			KingAbilities.ring(world, impact.add(0.0, 0.3, 0.0), radius, 64);
			world.sendParticles(ParticleTypes.POOF, impact.x, impact.y + 1.5, impact.z, KingGeometry.particles(14), 8.0, 1.5, 8.0, 0.02);
		}
		// Each thunder plays only on a call made with exactly that age. The range test here is
		// strict, unlike the impact's.
		if (impactAge == 500L || impactAge == 1250L) {
			for (ServerPlayer viewer : world.players()) {
				if (KingGeometry.horizontal(viewer.position(), impact) < data.planetRadius + 65) {
					sound(viewer, SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6F, 0.5F);
				}
			}
		}
	}

	public void clearKingShake() {
		for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
			// Players whose client cannot receive the shake payload are skipped; zero strength
			// stops any running shake.
			if (ServerPlayNetworking.canSend(viewer, KingShakeS2CPayload.TYPE)) {
				ServerPlayNetworking.send(viewer, new KingShakeS2CPayload(0.0F, 0, 0L));
			}
		}
	}

	public void clearCrown() {
		// Discarding and then emptying the list lets the next tickCrown spawn a fresh crown.
		crown.forEach(Entity::discard);
		crown.clear();
	}

	public void cleanup(FinaleData data) {
		clearKingShake();
		clearPortal();
		clearCrown();
		temporary.forEach(Entity::discard);
		temporary.clear();
		// Only blocks that are still wither roses are set to air, so anything placed there since
		// is kept. Records for unloaded dimensions are dropped along with the rest.
		for (FinaleData.RoseRecord rose : data.roses) {
			ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(rose.dimension()));
			ServerLevel world = server.getLevel(key);
			BlockPos position = BlockPos.of(rose.position());
			if (world != null && world.getBlockState(position).is(Blocks.WITHER_ROSE)) {
				world.setBlock(position, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
			}
		}
		data.roses.clear();
	}
}

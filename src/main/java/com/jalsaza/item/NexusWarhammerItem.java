/*
 * Implements a charge-and-release warhammer whose energy and pending charge live in the stack's
 * custom data tag rather than in fields. With a Nexus Battery in the other hand, use refuels it;
 * otherwise holding use charges it, and release stores a timed charge. The next entity hit spends
 * that charge as bonus damage and visual lightning, and a left-click on a block spends it as an
 * area slam. Holding long enough instead launches the player, who is tracked in a static
 * server-side map and ticked each server tick until landing triggers the slam. initialize must run
 * once at startup to register the block-attack, tick and shutdown hooks.
 */
package com.jalsaza.item;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.claim.AdminClaimManager;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.registry.ModItems;
import com.jalsaza.team.TeamManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Nexus Warhammer stores capped energy and releases it through a charged
 * hit or a hammer slam. Higher charge adds range and knock; a fully
 * overcharged release is far stronger but drains more energy.
 */
public final class NexusWarhammerItem extends Item {
	/** Maximum energy stored in one Nexus Warhammer. */
	public static final int MAX_ENERGY = 100;
	/** Energy recharged by one Nexus Battery. */
	public static final int BATTERY_ENERGY = 50;
	/**
	 * Keys inside the stack's custom data; the getters read missing keys as zero or false, so a
	 * fresh hammer has no energy and no charge.
	 */
	private static final String ENERGY_TAG = "NexusEnergy";
	private static final String CHARGE_TAG = "StoredCharge";
	private static final String OVERCHARGED_TAG = "Overcharged";
	private static final String CHARGE_EXPIRY_TAG = "ChargeExpiresAt";
	/**
	 * A hold length no player reaches, so usedTicks is always this value minus the remaining
	 * duration the game reports.
	 */
	private static final int USE_DURATION = 72_000;
	/** Minimum charge needed before a released hammer does anything. */
	private static final int MINIMUM_CHARGE_TICKS = 12;
	/** Holding this long releases an overcharge instead of a standard charge. */
	private static final int OVERCHARGE_TICKS = 30;
	/** Total hold time that launches the player into the air. */
	private static final int AERIAL_SLAM_CHARGE_TICKS = 60;
	/**
	 * Cost paid on a standard release; use also refuses to start charging below it.
	 */
	private static final int STANDARD_ENERGY_COST = 20;
	private static final int OVERCHARGE_ENERGY_COST = 50;
	/**
	 * Flat damage added on top of the charge-scaled damage in chargedDamage when the stored charge
	 * is overcharged.
	 */
	private static final float OVERCHARGE_BONUS_DAMAGE = 25.0F;
	/**
	 * Cooldowns in ticks after spending a charge, on a hit (THUNDER) or a slam (SLAM).
	 */
	private static final int THUNDER_COOLDOWN = 100;
	private static final int THUNDER_OVERCHARGE_COOLDOWN = 240;
	private static final int SLAM_COOLDOWN = 160;
	private static final int SLAM_OVERCHARGE_COOLDOWN = 300;
	/**
	 * A stored charge expires this many ticks after it is set, which is 20 seconds at the normal
	 * 20 ticks per second.
	 */
	private static final int STORED_CHARGE_LIFETIME_TICKS = 400;
	/**
	 * Upward velocity of the aerial launch; the horizontal push comes from the look direction in
	 * beginAerialSlam.
	 */
	private static final double AERIAL_LAUNCH_VELOCITY = 1.35D;
	private static final DustParticleOptions BLUE_NEXUS_DUST =
		new DustParticleOptions(0x35_A9_FF, 1.25F);
	/**
	 * Checked in order by hasDiamondLevelCustomArmor; its size is the number of qualifying pieces
	 * required.
	 */
	private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(
		EquipmentSlot.HEAD,
		EquipmentSlot.CHEST,
		EquipmentSlot.LEGS,
		EquipmentSlot.FEET
	);
	/** Server-only aerial state; it is never persisted or synchronized. */
	private static final Map<UUID, AerialSlam> AERIAL_SLAMS = new HashMap<>();

	/**
	 * One in-flight aerial slam, keyed by player UUID in AERIAL_SLAMS.
	 */
	private static final class AerialSlam {
		/**
		 * The same ItemStack object that was charged, so clearing or spending the charge here
		 * changes the player's actual hammer.
		 */
		private final ItemStack stack;
		/**
		 * Server tick count at launch, used for the 200-tick timeout and the 5-tick grace period
		 * before landing counts.
		 */
		private final int launchedTick;
		/**
		 * Set once the player has been seen airborne, so standing on the ground at launch does not
		 * fire the slam at once.
		 */
		private boolean leftGround;

		private AerialSlam(ItemStack stack, int launchedTick) {
			this.stack = stack;
			this.launchedTick = launchedTick;
		}
	}

	public NexusWarhammerItem(Item.Properties properties) {
		super(properties);
	}

	/**
	 * Registers the hooks the rest of the class depends on; without it block slams and aerial
	 * landings never happen.
	 */
	public static void initialize() {
		AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
			// Only the server-side main-hand attack can slam; client and off-hand attacks pass
			// through untouched.
			if (level.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

			ItemStack stack = player.getMainHandItem();
			if (!(stack.getItem() instanceof NexusWarhammerItem) || getStoredCharge(stack) <= 0)
				return InteractionResult.PASS;

			// While airborne the stored overcharge is reserved for the landing slam, so block
			// attacks are cancelled outright.
			if (AERIAL_SLAMS.containsKey(player.getUUID()))
				return InteractionResult.FAIL;

			// A stored charge turns hitting a block into a ground slam.
			return slam((ServerPlayer) player, stack, Vec3.atCenterOf(pos).add(0.0D, 0.55D, 0.0D));
		});
		ServerTickEvents.END_SERVER_TICK.register(NexusWarhammerItem::tickAerialSlams);
		// Clears the static map on shutdown so entries, which hold ItemStacks, do not carry over
		// into the next server started in the same process.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> AERIAL_SLAMS.clear());
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		ItemStack hammer = player.getItemInHand(hand);
		// Expiry is checked first so a stale charge cannot block a new one with the
		// already_charged message below.
		if (chargeExpired(hammer, level.getGameTime())) {
			clearStoredCharge(hammer);
		}
		// The feature toggle is checked only on the server; the client goes on and the server's
		// FAIL is what counts.
		if (level instanceof ServerLevel serverLevel) {
			if (!AdminState.get(serverLevel.getServer()).isEnabled(ServerFeature.NEXUS_WARHAMMER_ABILITIES)) {
				player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.disabled"));
				return InteractionResult.FAIL;
			}
		}
		if (player.getCooldowns().isOnCooldown(hammer)) return InteractionResult.FAIL;

		InteractionHand otherHand = hand == InteractionHand.MAIN_HAND
			? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack battery = player.getItemInHand(otherHand);
		// A battery in the other hand takes priority: use refuels instead of charging.
		if (battery.is(ModItems.NEXUS_BATTERY)) return refuel(level, player, hammer, battery);

		if (getStoredCharge(hammer) > 0) {
			player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.already_charged"));
			return InteractionResult.FAIL;
		}
		if (getEnergy(hammer) < STANDARD_ENERGY_COST) {
			player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.no_energy"));
			return InteractionResult.FAIL;
		}
		// Starting use hands control to onUseTick each tick and to releaseUsing when the button is
		// let go.
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	/**
	 * Adds BATTERY_ENERGY capped at MAX_ENERGY, so 80 energy becomes 100 and the extra 30 is lost.
	 * Energy and battery change only on the server; creative players keep the battery.
	 */
	private static InteractionResult refuel(
		Level level,
		Player player,
		ItemStack hammer,
		ItemStack battery
	) {
		int energy = getEnergy(hammer);
		if (energy >= MAX_ENERGY) {
			player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.energy_full"));
			return InteractionResult.FAIL;
		}

		if (!level.isClientSide()) {
			setEnergy(hammer, Math.min(MAX_ENERGY, energy + BATTERY_ENERGY));
			if (!player.getAbilities().instabuild) battery.shrink(1);
			level.playSound(
				null,
				player.blockPosition(),
				SoundEvents.BEACON_POWER_SELECT,
				SoundSource.PLAYERS,
				0.7F,
				1.45F
			);
			player.sendOverlayMessage(Component.translatable(
				"message.thoriumsmp.nexus_warhammer.refuelled",
				getEnergy(hammer),
				MAX_ENERGY
			));
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public void onUseTick(
		Level level,
		LivingEntity entity,
		ItemStack stack,
		int remainingUseDuration
	) {
		// Charging visuals and the aerial launch are server-only; the particles are broadcast to
		// nearby clients.
		if (!(level instanceof ServerLevel serverLevel)) return;
		int usedTicks = getUseDuration(stack, entity) - remainingUseDuration;
		// Effects run every second tick; from OVERCHARGE_TICKS on they spread wider and use 8
		// sparks instead of 3.
		if (usedTicks % 2 == 0) {
			double spread = usedTicks >= OVERCHARGE_TICKS ? 0.65D : 0.35D;
			serverLevel.sendParticles(
				ParticleTypes.ELECTRIC_SPARK,
				entity.getX(),
				entity.getY() + 1.0D,
				entity.getZ(),
				usedTicks >= OVERCHARGE_TICKS ? 8 : 3,
				spread,
				0.55D,
				spread,
				0.035D
			);
			serverLevel.sendParticles(
				BLUE_NEXUS_DUST,
				entity.getX(),
				entity.getY() + 0.9D,
				entity.getZ(),
				2,
				spread,
				0.45D,
				spread,
				0.0D
			);
			drawChargingArcs(serverLevel, entity, usedTicks);
		}
		// One cue when the minimum charge is reached (tick 12) and a louder one when overcharge is
		// reached (tick 30).
		if (usedTicks == MINIMUM_CHARGE_TICKS || usedTicks == OVERCHARGE_TICKS) {
			serverLevel.playSound(
				null,
				entity.blockPosition(),
				usedTicks == OVERCHARGE_TICKS
					? SoundEvents.LIGHTNING_BOLT_IMPACT : SoundEvents.BEACON_POWER_SELECT,
				SoundSource.PLAYERS,
				usedTicks == OVERCHARGE_TICKS ? 0.65F : 0.45F,
				usedTicks == OVERCHARGE_TICKS ? 1.65F : 1.35F
			);
		}

		if (usedTicks == AERIAL_SLAM_CHARGE_TICKS && entity instanceof ServerPlayer player) {
			// Energy has not been spent yet during the hold, so this checks the full stack energy
			// against the 50-point aerial cost.
			if (getEnergy(stack) < OVERCHARGE_ENERGY_COST) {
				player.sendOverlayMessage(Component.translatable(
					"message.thoriumsmp.nexus_warhammer.aerial_no_energy"
				));
				return;
			}
			beginAerialSlam(serverLevel, player, stack);
		}
	}

	@Override
	public boolean releaseUsing(
		ItemStack stack,
		Level level,
		LivingEntity entity,
		int remainingUseDuration
	) {
		if (!(entity instanceof Player player)) return false;
		// Releases under 12 ticks spend nothing and store nothing.
		int usedTicks = getUseDuration(stack, entity) - remainingUseDuration;
		if (usedTicks < MINIMUM_CHARGE_TICKS) {
			if (!level.isClientSide()) {
				player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.charge_cancelled"));
			}
			return false;
		}

		// Reaching 30 ticks without 50 energy falls back to a standard charge.
		boolean overcharged = usedTicks >= OVERCHARGE_TICKS
			&& getEnergy(stack) >= OVERCHARGE_ENERGY_COST;
		int energyCost = overcharged ? OVERCHARGE_ENERGY_COST : STANDARD_ENERGY_COST;
		// Strength scales with hold time and is capped at 90 unless overcharged: 12 ticks gives
		// round(40.0) = 40, 24 gives 80, 27 or more gives 90, and an overcharge is always 100.
		int strength = overcharged
			? MAX_ENERGY
			: Math.min(90, Math.round(usedTicks * 100.0F / OVERCHARGE_TICKS));
		if (!level.isClientSide()) {
			// setEnergy clamps at zero, so the subtraction cannot leave negative energy.
			setEnergy(stack, getEnergy(stack) - energyCost);
			setStoredCharge(stack, strength, overcharged, level.getGameTime());
			player.sendOverlayMessage(Component.translatable(
				overcharged
					? "message.thoriumsmp.nexus_warhammer.overcharged"
					: "message.thoriumsmp.nexus_warhammer.charged",
				strength
			));
		}
		return true;
	}

	@Override
	public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
		super.postHurtEnemy(stack, target, attacker);
		// Runs after the normal hit has already landed; only server players with a server level go
		// further.
		if (!(attacker instanceof ServerPlayer player) || !(attacker.level() instanceof ServerLevel level))
			return;
		if (!canAffect(player, target)) return;

		// Every hit on an affectable target knocks it back slightly, even
		// without a stored charge.
		pushAway(target, player.position(), 0.75D, 0.16D);
		// During an aerial slam the charge is kept for the landing, so only the light knockback
		// above applies.
		if (AERIAL_SLAMS.containsKey(player.getUUID())) return;

		if (chargeExpired(stack, level.getGameTime())) {
			clearStoredCharge(stack);
			player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.charge_expired"));
			return;
		}
		int charge = getStoredCharge(stack);
		// Checked after the knockback, so the light push still happens when abilities are disabled
		// or no charge is stored.
		if (charge <= 0 || !abilitiesEnabled(level)) return;

		boolean overcharged = isOvercharged(stack);
		// The charge is cleared before damage is dealt, so it is spent exactly once even if the
		// damage call fails.
		clearStoredCharge(stack);
		Vec3 impact = target.position().add(0.0D, target.getBbHeight() * 0.5D, 0.0D);
		spawnBlueLightning(level, player, impact);
		float bonusDamage = chargedDamage(target, charge, overcharged, false);
		// Resets the hurt cooldown the regular hit just started; without it the bonus damage in
		// the same tick would be ignored.
		target.invulnerableTime = 0;
		target.hurtServer(level, level.damageSources().playerAttack(player), bonusDamage);
		pushAway(
			target,
			player.position(),
			overcharged ? 1.7D : 1.15D,
			overcharged ? 0.55D : 0.34D
		);
		player.getCooldowns().addCooldown(stack, overcharged ? THUNDER_OVERCHARGE_COOLDOWN : THUNDER_COOLDOWN);
		playImpact(level, impact, overcharged);
	}

	@Override
	public void inventoryTick(
		ItemStack stack,
		ServerLevel level,
		Entity entity,
		EquipmentSlot slot
	) {
		// Expired charges are cleared in any slot, but only the main-hand holder is told about it.
		if (chargeExpired(stack, level.getGameTime())) {
			clearStoredCharge(stack);
			if (slot == EquipmentSlot.MAINHAND && entity instanceof ServerPlayer player) {
				player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.charge_expired"));
			}
			return;
		}
		// While a charge is held in the main hand, sparks appear every 5 game ticks.
		if (slot == EquipmentSlot.MAINHAND && getStoredCharge(stack) > 0 && level.getGameTime() % 5L == 0L) {
			level.sendParticles(
				ParticleTypes.ELECTRIC_SPARK,
				entity.getX(),
				entity.getY() + 0.9D,
				entity.getZ(),
				2,
				0.25D,
				0.35D,
				0.25D,
				0.025D
			);
		}
	}

	@Override
	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.SPEAR;
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		return USE_DURATION;
	}

	@Override
	public boolean useOnRelease(ItemStack stack) {
		return true;
	}

	@Override
	public boolean isBarVisible(ItemStack stack) {
		return true;
	}

	@Override
	public int getBarWidth(ItemStack stack) {
		// Maps energy onto the 13-pixel durability bar: 50 energy gives round(6.5) = 7 pixels.
		return Math.round(13.0F * getEnergy(stack) / MAX_ENERGY);
	}

	@Override
	public int getBarColor(ItemStack stack) {
		return 0x35_A9_FF;
	}

	@Override
	public void appendHoverText(
		ItemStack stack,
		Item.TooltipContext context,
		TooltipDisplay display,
		Consumer<Component> tooltip,
		TooltipFlag flag
	) {
		tooltip.accept(Component.translatable(
			"item.thoriumsmp.nexus_warhammer.energy",
			getEnergy(stack),
			MAX_ENERGY
		).withStyle(ChatFormatting.BLUE));
		if (getStoredCharge(stack) > 0) tooltip.accept(Component.translatable(
			"item.thoriumsmp.nexus_warhammer.stored",
			getStoredCharge(stack)
		).withStyle(ChatFormatting.YELLOW));
		tooltip.accept(Component.translatable("item.thoriumsmp.nexus_warhammer.controls")
			.withStyle(ChatFormatting.GRAY));
		tooltip.accept(Component.translatable("item.thoriumsmp.nexus_warhammer.slam_controls")
			.withStyle(ChatFormatting.DARK_GRAY));
		tooltip.accept(Component.translatable("item.thoriumsmp.nexus_warhammer.aerial_controls")
			.withStyle(ChatFormatting.BLUE));
	}

	/**
	 * Spends the 50 energy right away and stores a full overcharge for the landing slam, then ends
	 * the hold so no separate release happens.
	 */
	private static void beginAerialSlam(
		ServerLevel level,
		ServerPlayer player,
		ItemStack stack
	) {
		setEnergy(stack, getEnergy(stack) - OVERCHARGE_ENERGY_COST);
		setStoredCharge(stack, MAX_ENERGY, true, level.getGameTime());
		player.stopUsingItem();

		Vec3 look = player.getLookAngle().horizontal();
		// Looking straight up or down leaves almost no horizontal part, so it stays near zero
		// instead of being normalized; otherwise the drift is 0.22 blocks per tick.
		if (look.lengthSqr() > 0.001D) look = look.normalize().scale(0.22D);
		player.setDeltaMovement(look.x, AERIAL_LAUNCH_VELOCITY, look.z);
		// Flags the new velocity to be sent to the client; without it the launch would not show on
		// the player's side.
		player.hurtMarked = true;
		player.resetFallDistance();
		AERIAL_SLAMS.put(
			player.getUUID(),
			new AerialSlam(stack, level.getServer().getTickCount())
		);
		level.sendParticles(
			ParticleTypes.ELECTRIC_SPARK,
			player.getX(),
			player.getY() + 0.8D,
			player.getZ(),
			48,
			0.75D,
			0.75D,
			0.75D,
			0.18D
		);
		level.sendParticles(
			BLUE_NEXUS_DUST,
			player.getX(),
			player.getY() + 0.8D,
			player.getZ(),
			34,
			0.65D,
			0.65D,
			0.65D,
			0.0D
		);
		level.playSound(
			null,
			player.getX(),
			player.getY(),
			player.getZ(),
			SoundEvents.TRIDENT_RIPTIDE_3,
			SoundSource.PLAYERS,
			1.0F,
			1.35F
		);
		player.sendOverlayMessage(Component.translatable(
			"message.thoriumsmp.nexus_warhammer.aerial_launched"
		));
	}

	/**
	 * Runs every server tick and walks the map with an explicit iterator so entries can be removed
	 * mid-loop.
	 */
	private static void tickAerialSlams(MinecraftServer server) {
		Iterator<Map.Entry<UUID, AerialSlam>> iterator = AERIAL_SLAMS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, AerialSlam> entry = iterator.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			AerialSlam aerial = entry.getValue();
			// Logged-out, dead or removed players, a disabled feature, or over 200 ticks in flight
			// cancel the slam and drop the stored charge.
			if (player == null
				|| !player.isAlive()
				|| player.isRemoved()
				|| !abilitiesEnabled(player.level())
				|| server.getTickCount() - aerial.launchedTick > 200) {
				clearStoredCharge(aerial.stack);
				iterator.remove();
				continue;
			}

			// Fall distance is reset every tick in flight, so the landing deals no fall damage.
			player.resetFallDistance();
			if (!player.onGround()) aerial.leftGround = true;
			if (server.getTickCount() % 2 == 0) {
				Vec3 hammer = hammerParticleOrigin(player);
				player.level().sendParticles(
					ParticleTypes.ELECTRIC_SPARK,
					hammer.x,
					hammer.y,
					hammer.z,
					5,
					0.22D,
					0.30D,
					0.22D,
					0.08D
				);
				player.level().sendParticles(
					BLUE_NEXUS_DUST,
					hammer.x,
					hammer.y,
					hammer.z,
					3,
					0.18D,
					0.24D,
					0.18D,
					0.0D
				);
			}
			// Landing counts only after the player has been airborne and at least 6 ticks have
			// passed since launch.
			if (aerial.leftGround
				&& player.onGround()
				&& server.getTickCount() - aerial.launchedTick > 5) {
				// The entry is removed before slam runs, so a slam that fails, for example on
				// cooldown, is not retried next tick.
				iterator.remove();
				slam(player, aerial.stack, player.position().add(0.0D, 0.1D, 0.0D));
				player.resetFallDistance();
			}
		}
	}

	private static void drawChargingArcs(
		ServerLevel level,
		LivingEntity entity,
		int usedTicks
	) {
		Vec3 origin = hammerParticleOrigin(entity);
		// Arc count grows with hold time: 2 arcs below 30 ticks, 3 from 30, 4 from 48, spaced
		// evenly around the hammer.
		int arcs = usedTicks >= 48 ? 4 : usedTicks >= OVERCHARGE_TICKS ? 3 : 2;
		double reach = usedTicks >= OVERCHARGE_TICKS ? 0.95D : 0.55D;
		long phase = level.getGameTime();

		for (int arc = 0; arc < arcs; arc++) {
			// Game time rotates the arcs, about 0.42 radians per tick, so they visibly spin while
			// charging.
			double angle = (phase * 0.42D) + (Math.PI * 2.0D * arc / arcs);
			Vec3 end = origin.add(
				Math.cos(angle) * reach,
				0.28D + Math.sin(angle * 1.7D) * 0.32D,
				Math.sin(angle) * reach
			);
			drawArc(level, origin, end, arc + (phase * 0.17D));
		}
	}

	private static Vec3 hammerParticleOrigin(LivingEntity entity) {
		// Approximates the held hammer: ahead of the eyes, to the entity's
		// right and slightly below eye height.
		Vec3 look = entity.getLookAngle().normalize();
		Vec3 horizontal = look.horizontal();
		// When looking straight up or down the horizontal look is near zero, so a fixed +X right
		// vector avoids normalizing a zero vector.
		Vec3 right = horizontal.lengthSqr() < 0.001D
			? new Vec3(1.0D, 0.0D, 0.0D)
			: new Vec3(-horizontal.z, 0.0D, horizontal.x).normalize();
		return entity.getEyePosition()
			.add(look.scale(0.72D))
			.add(right.scale(0.38D))
			.add(0.0D, -0.38D, 0.0D);
	}

	private static void drawArc(
		ServerLevel level,
		Vec3 start,
		Vec3 end,
		double phase
	) {
		// Seven segments give eight points from start to end, each nudged by sine and cosine
		// offsets for a jagged line.
		int segments = 7;
		for (int segment = 0; segment <= segments; segment++) {
			double progress = segment / (double) segments;
			Vec3 point = start.add(end.subtract(start).scale(progress));
			double jagged = Math.sin(phase + (segment * 2.35D)) * 0.075D;
			point = point.add(
				jagged,
				Math.cos(phase + (segment * 1.8D)) * 0.055D,
				-jagged
			);
			level.sendParticles(
				BLUE_NEXUS_DUST,
				point.x,
				point.y,
				point.z,
				1,
				0.0D,
				0.0D,
				0.0D,
				0.0D
			);
			// Sparks mark points 0, 3, 6 and the end point 7.
			if (segment == segments || segment % 3 == 0) {
				level.sendParticles(
					ParticleTypes.ELECTRIC_SPARK,
					point.x,
					point.y,
					point.z,
					1,
					0.025D,
					0.025D,
					0.025D,
					0.01D
				);
			}
		}
	}

	/**
	 * Shared by block attacks and aerial landings; it reads and clears the stored charge itself,
	 * so callers only need to supply the impact point.
	 */
	private static InteractionResult slam(
		ServerPlayer player,
		ItemStack stack,
		Vec3 impact
	) {
		ServerLevel level = player.level();
		// Failing here leaves the stored charge in place, so it can still be used once the
		// cooldown ends.
		if (!abilitiesEnabled(level) || player.getCooldowns().isOnCooldown(stack))
			return InteractionResult.FAIL;
		if (chargeExpired(stack, level.getGameTime())) {
			clearStoredCharge(stack);
			player.sendOverlayMessage(Component.translatable("message.thoriumsmp.nexus_warhammer.charge_expired"));
			return InteractionResult.FAIL;
		}

		int charge = getStoredCharge(stack);
		boolean overcharged = isOvercharged(stack);
		clearStoredCharge(stack);
		double strength = charge / (double) MAX_ENERGY;
		// Radius grows from 3.0 blocks with no charge to 5.5 at full charge; a 40-charge slam
		// reaches 3.0 + 0.4 * 2.5 = 4.0.
		double radius = 3.0D + (strength * 2.5D);
		// The box is a coarse fixed-height prefilter; the squared-distance check below trims it to
		// a sphere.
		AABB area = AABB.ofSize(impact, radius * 2.0D, 4.5D, radius * 2.0D);
		for (LivingEntity target : level.getEntities(
			EntityTypeTest.forClass(LivingEntity.class),
			area,
			living -> living != player && living.isAlive()
		)) {
			if (!canAffect(player, target)) continue;
			if (target.distanceToSqr(impact) > radius * radius) continue;

			target.invulnerableTime = 0;
			float damage = chargedDamage(target, charge, overcharged, true);
			// Knockback is applied only when the damage actually lands.
			if (target.hurtServer(
				level,
				level.damageSources().playerAttack(player),
				damage
			)) {
				pushAway(
					target,
					impact,
					1.0D + (strength * 1.3D),
					0.45D + (strength * 0.55D)
				);
			}
		}

		spawnBlueLightning(level, player, impact);
		drawShockwave(level, impact, radius);
		playImpact(level, impact, overcharged);
		player.getCooldowns().addCooldown(stack, overcharged ? SLAM_OVERCHARGE_COOLDOWN : SLAM_COOLDOWN);
		return InteractionResult.SUCCESS;
	}

	/** Applies PvP, claim, team and ordinary mob-allegiance rules per target. */
	private static boolean canAffect(ServerPlayer attacker, LivingEntity target) {
		if (target instanceof ServerPlayer victim) {
			if (!attacker.canHarmPlayer(victim)) return false;
			if (TeamManager.get(attacker.level().getServer()).blocksFriendlyFire(attacker, victim))
				return false;
			return !TeamClaimManager.get(attacker.level().getServer()).blocksPvP(attacker, victim)
				&& !AdminClaimManager.get(attacker.level().getServer()).blocksPvP(attacker, victim);
		}
		return !attacker.isAlliedTo(target);
	}

	private static float chargedDamage(
		LivingEntity target,
		int charge,
		boolean overcharged,
		boolean slam
	) {
		// Damage rises linearly with charge: a hit at 40 charge deals 14 + 0.4 * 46 = 32.4, a full
		// overcharged hit or slam deals 85, and a full armored player takes 51 of that.
		double strength = Math.clamp(charge / (double) MAX_ENERGY, 0.0D, 1.0D);
		float damage = (float) ((slam ? 16.0D : 14.0D) + (strength * (slam ? 44.0D : 46.0D)));
		if (overcharged) damage += OVERCHARGE_BONUS_DAMAGE;
		// Players in a full set of fuelled diamond-tier or better powered
		// armor take sixty percent of the damage.
		if (target instanceof ServerPlayer player && hasDiamondLevelCustomArmor(player))
			damage *= 0.60F;
		return damage;
	}

	/**
	 * Returns false as soon as any slot lacks powered armor or has run out of fuel; all four must
	 * also be one of the listed tiers.
	 */
	private static boolean hasDiamondLevelCustomArmor(ServerPlayer player) {
		int diamondOrBetterPieces = 0;
		for (EquipmentSlot slot : ARMOR_SLOTS) {
			ItemStack stack = player.getItemBySlot(slot);
			if (!(stack.getItem() instanceof PoweredArmorItem)
				|| PoweredArmorItem.remainingSeconds(stack) <= 0L) {
				return false;
			}
			ThoriumFuelTier tier = PoweredArmorItem.fuelTier(stack);
			if (tier == ThoriumFuelTier.DIAMOND
				|| tier == ThoriumFuelTier.FROST_CRYSTAL
				|| tier == ThoriumFuelTier.LAPIS_NEXUS
				|| tier == ThoriumFuelTier.NETHERITE) {
				diamondOrBetterPieces++;
			}
		}
		return diamondOrBetterPieces == ARMOR_SLOTS.size();
	}

	private static void pushAway(
		LivingEntity target,
		Vec3 origin,
		double horizontalStrength,
		double verticalStrength
	) {
		// Only horizontal direction is used; the vertical push is the fixed verticalStrength.
		Vec3 direction = target.position().subtract(origin).horizontal();
		// A target standing exactly at the origin is pushed toward +Z instead of normalizing a
		// zero vector.
		if (direction.lengthSqr() < 0.001D) direction = new Vec3(0.0D, 0.0D, 1.0D);
		direction = direction.normalize();
		target.push(
			direction.x * horizontalStrength,
			verticalStrength,
			direction.z * horizontalStrength
		);
		// Makes the server send the changed velocity to the client so the knockback is visible.
		target.hurtMarked = true;
	}

	private static void spawnBlueLightning(
		ServerLevel level,
		ServerPlayer player,
		Vec3 impact
	) {
		// create may return null, in which case only the particles are shown; setVisualOnly makes
		// the bolt deal no damage or fire.
		LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
		if (bolt != null) {
			bolt.setVisualOnly(true);
			bolt.setCause(player);
			bolt.setPos(impact);
			level.addFreshEntity(bolt);
		}

		// Burst at the impact point, then a vertical particle ribbon rising
		// from it.
		level.sendParticles(
			ParticleTypes.ELECTRIC_SPARK,
			impact.x,
			impact.y,
			impact.z,
			38,
			0.70D,
			0.80D,
			0.70D,
			0.14D
		);
		level.sendParticles(
			BLUE_NEXUS_DUST,
			impact.x,
			impact.y,
			impact.z,
			22,
			0.55D,
			0.40D,
			0.55D,
			0.0D
		);
		// 18 steps 0.70 apart make a column about 11.9 blocks tall, with sparks on every third
		// step.
		for (int step = 0; step < 18; step++) {
			double height = step * 0.70D;
			double bendX = Math.sin(step * 1.90D) * 0.13D;
			double bendZ = Math.cos(step * 1.55D) * 0.13D;
			level.sendParticles(
				BLUE_NEXUS_DUST,
				impact.x + bendX,
				impact.y + height,
				impact.z + bendZ,
				2,
				0.04D,
				0.08D,
				0.04D,
				0.0D
			);
			if (step % 3 == 0) {
				level.sendParticles(
					ParticleTypes.ELECTRIC_SPARK,
					impact.x + bendX,
					impact.y + height,
					impact.z + bendZ,
					2,
					0.08D,
					0.12D,
					0.08D,
					0.025D
				);
			}
		}
	}

	private static void drawShockwave(ServerLevel level, Vec3 impact, double radius) {
		// 48 points around the circle at the slam radius, with sparks on every second point, 24 in
		// all.
		int points = 48;
		for (int i = 0; i < points; i++) {
			double angle = Math.PI * 2.0D * i / points;
			double x = impact.x + Math.cos(angle) * radius;
			double z = impact.z + Math.sin(angle) * radius;
			level.sendParticles(
				BLUE_NEXUS_DUST,
				x,
				impact.y + 0.08D,
				z,
				1,
				0.0D,
				0.03D,
				0.0D,
				0.0D
			);
			if (i % 2 == 0) {
				level.sendParticles(
					ParticleTypes.ELECTRIC_SPARK,
					x,
					impact.y + 0.12D,
					z,
					1,
					0.04D,
					0.04D,
					0.04D,
					0.02D
				);
			}
		}
	}

	/**
	 * Volume and pitch depend on overcharge: louder and deeper when overcharged.
	 */
	private static void playImpact(ServerLevel level, Vec3 impact, boolean overcharged) {
		BlockPos pos = BlockPos.containing(impact);
		level.playSound(
			null,
			pos,
			SoundEvents.MACE_SMASH_GROUND_HEAVY,
			SoundSource.PLAYERS,
			overcharged ? 1.6F : 1.15F,
			overcharged ? 0.65F : 0.8F
		);
		level.playSound(
			null,
			pos,
			SoundEvents.LIGHTNING_BOLT_THUNDER,
			SoundSource.PLAYERS,
			overcharged ? 1.2F : 0.75F,
			1.35F
		);
	}

	private static boolean abilitiesEnabled(ServerLevel level) {
		return AdminState.get(level.getServer()).isEnabled(ServerFeature.NEXUS_WARHAMMER_ABILITIES);
	}

	/**
	 * Clamped to 0 to 100, so a tag edited outside this class cannot report out-of-range energy.
	 */
	public static int getEnergy(ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		return Math.clamp(data.copyTag().getIntOr(ENERGY_TAG, 0), 0, MAX_ENERGY);
	}

	private static int getStoredCharge(ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		return Math.clamp(data.copyTag().getIntOr(CHARGE_TAG, 0), 0, MAX_ENERGY);
	}

	private static boolean isOvercharged(ItemStack stack) {
		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		return data.copyTag().getBooleanOr(OVERCHARGED_TAG, false);
	}

	/**
	 * Returns false whenever no charge is stored. A charge with no expiry key reads as 0 and so
	 * counts as already expired.
	 */
	private static boolean chargeExpired(ItemStack stack, long gameTime) {
		if (getStoredCharge(stack) <= 0) return false;
		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		long expiresAt = data.copyTag().getLongOr(CHARGE_EXPIRY_TAG, 0L);
		return expiresAt <= gameTime;
	}

	private static void setEnergy(ItemStack stack, int energy) {
		CustomData.update(
			DataComponents.CUSTOM_DATA,
			stack,
			tag -> tag.putInt(ENERGY_TAG, Math.clamp(energy, 0, MAX_ENERGY))
		);
	}

	/**
	 * Saves strength, overcharge flag and the expiry tick together, and sets a single true flag in
	 * custom model data; clearStoredCharge removes all four.
	 */
	private static void setStoredCharge(
		ItemStack stack,
		int strength,
		boolean overcharged,
		long gameTime
	) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.putInt(CHARGE_TAG, Math.clamp(strength, 0, MAX_ENERGY));
			tag.putBoolean(OVERCHARGED_TAG, overcharged);
			tag.putLong(CHARGE_EXPIRY_TAG, gameTime + STORED_CHARGE_LIFETIME_TICKS);
		});
		stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
			List.of(),
			List.of(Boolean.TRUE),
			List.of(),
			List.of()
		));
	}

	/**
	 * Removes the charge keys but keeps the energy key, so a spent or expired charge costs no
	 * extra energy.
	 */
	private static void clearStoredCharge(ItemStack stack) {
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			tag.remove(CHARGE_TAG);
			tag.remove(OVERCHARGED_TAG);
			tag.remove(CHARGE_EXPIRY_TAG);
		});
		stack.remove(DataComponents.CUSTOM_MODEL_DATA);
	}
}

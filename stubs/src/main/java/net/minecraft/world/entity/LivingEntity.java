// Stand-in for the host (Minecraft 26.2): an entity with health, attributes, effects and equipment (no AI or physics).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
	private final AttributeMap attributes;
	private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
	private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private float health, absorption, lastHurt;
	protected boolean dead;
	public int deathTime, hurtTime;
	public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
	private DamageSource lastDamageSource;
	private long lastDamageStamp;
	private LivingEntity lastHurtByMob;
	protected Player lastHurtByPlayer;
	private ItemStack useItem = ItemStack.EMPTY;
	private InteractionHand usedHand = InteractionHand.MAIN_HAND;
	private int useItemRemaining;
	protected boolean fallFlying;
	private CombatTracker combatTracker;

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier((EntityType) type);
		this.attributes = new AttributeMap(supplier != null ? supplier : defaultAttributeSupplier());
		for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.EMPTY);
		this.health = getMaxHealth();
	}

	/** Used when the entity type has no registered default attributes. */
	protected AttributeSupplier defaultAttributeSupplier() { return createLivingAttributes().build(); }

	public static AttributeSupplier.Builder createLivingAttributes() {
		return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR)
			.add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY)
			.add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
	}

	// attributes
	public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
	public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
	public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

	// health
	public float getHealth() { return health; }
	public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
	public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
	public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
	public float getAbsorptionAmount() { return absorption; }
	public void setAbsorptionAmount(float amount) { absorption = Math.max(0.0F, amount); }
	public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
	@Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
	@Override public boolean isPickable() { return !isRemoved(); }
	@Override public boolean isPushable() { return isAlive() && !isSpectator(); }

	// damage
	public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return isInvulnerableToBase(source); }
	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
		amount = Math.max(0.0F, amount);
		if (invulnerableTime > 10) {
			if (amount <= lastHurt) return false;
			actuallyHurt(level, source, amount - lastHurt);
			lastHurt = amount;
		} else {
			lastHurt = amount;
			invulnerableTime = 20;
			actuallyHurt(level, source, amount);
			hurtTime = 10;
		}
		Entity attacker = source.getEntity();
		if (attacker instanceof LivingEntity living) lastHurtByMob = living;
		if (attacker instanceof Player player) lastHurtByPlayer = player;
		getCombatTracker().recordDamage(source, amount);
		lastDamageSource = source;
		lastDamageStamp = level.getGameTime();
		if (isDeadOrDying() && net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)
				&& !checkTotemDeathProtection(source)) die(source);
		return true;
	}
	protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
		if (isInvulnerableTo(level, source)) return;
		amount = getDamageAfterArmorAbsorb(source, amount);
		amount = getDamageAfterMagicAbsorb(source, amount);
		float absorbed = Math.min(amount, getAbsorptionAmount());
		setAbsorptionAmount(getAbsorptionAmount() - absorbed);
		float rest = amount - absorbed;
		if (rest != 0.0F) setHealth(getHealth() - rest);
	}
	protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
		return CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
	}
	/**
	 * The game skips Resistance for sources tagged to bypass it and then applies protection
	 * enchantments. Here Resistance cuts 20% per level for any source, with no enchantment step
	 * after it: amplifier 1 gives 1 - 2 * 0.2 = 0.6, so 10 damage becomes 6.
	 */
	protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
		MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
		if (resistance != null) amount = amount * Math.max(0.0F, 1.0F - (resistance.getAmplifier() + 1) * 0.2F);
		return Math.max(0.0F, amount);
	}
	/** The stand-in has no totem handling. */
	protected boolean checkTotemDeathProtection(DamageSource source) { return false; }
	/**
	 * The game's death also drops the loot table and experience and broadcasts the death. Here
	 * only dropCustomDeathLoot runs, then Fabric's AFTER_DEATH event, and only on a server level.
	 */
	public void die(DamageSource source) {
		if (isRemoved() || dead) return;
		dead = true;
		if (level() instanceof ServerLevel serverLevel) {
			dropCustomDeathLoot(serverLevel, source, lastHurtByPlayer != null);
			net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
		}
	}
	protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
	@Override public void kill(ServerLevel level) { hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE); }
	public DamageSource getLastDamageSource() { return lastDamageSource != null && level() != null && level().getGameTime() - lastDamageStamp > 40 ? null : lastDamageSource; }
	public CombatTracker getCombatTracker() { if (combatTracker == null) combatTracker = new CombatTracker(this); return combatTracker; }
	public LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
	protected int getBaseExperienceReward(ServerLevel level) { return 0; }
	/**
	 * The game falls back to the generic hurt sound here and to the generic death sound in
	 * getDeathSound; this stub gives null for both.
	 */
	protected SoundEvent getHurtSound(DamageSource source) { return null; }
	/**
	 * The game turns the fall distance beyond the safe fall distance into damage; this stub
	 * ignores every argument, deals none and returns false.
	 */
	public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }
	protected boolean shouldTakeDrowningDamage() { return true; }
	protected SoundEvent getDeathSound() { return null; }
	/**
	 * The game casts a ray from eye to eye and fails when blocks lie between; here any entity in
	 * the same level counts as seen, even through walls.
	 */
	public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

	// effects
	public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
	public boolean hasEffect(Holder<MobEffect> effect) { return getEffect(effect) != null; }
	public MobEffectInstance getEffect(Holder<MobEffect> effect) {
		MobEffectInstance found = activeEffects.get(effect);
		if (found != null) return found;
		for (MobEffectInstance i : activeEffects.values()) if (i.is(effect)) return i;
		return null;
	}
	public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
	public boolean addEffect(MobEffectInstance effect, Entity source) {
		if (!canBeAffected(effect)) return false;
		MobEffectInstance old = getEffect(effect.getEffect());
		if (old == null) { activeEffects.put(effect.getEffect(), effect); onEffectsChanged(); return true; }
		boolean changed = old.update(effect);
		if (changed) onEffectsChanged();
		return changed;
	}
	public boolean canBeAffected(MobEffectInstance effect) { return true; }
	public boolean removeEffect(Holder<MobEffect> effect) {
		MobEffectInstance found = getEffect(effect);
		if (found == null) return false;
		activeEffects.values().remove(found);
		onEffectsChanged();
		return true;
	}
	public boolean removeAllEffects() { if (activeEffects.isEmpty()) return false; activeEffects.clear(); onEffectsChanged(); return true; }
	protected void onEffectsChanged() { setInvisible(hasEffect(MobEffects.INVISIBILITY)); setGlowingTag(hasEffect(MobEffects.GLOWING)); }
	protected void tickEffects() {
		boolean changed = activeEffects.values().removeIf(i -> !i.tick());
		if (changed) onEffectsChanged();
	}

	// equipment
	public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
	public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
	public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
	public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
	public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

	// item use
	public void startUsingItem(InteractionHand hand) { ItemStack stack = getItemInHand(hand); if (!stack.isEmpty() && !isUsingItem()) { useItem = stack; usedHand = hand; useItemRemaining = stack.getItem().getUseDuration(stack, this); } }
	public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
	/** As the game does when the use key is let go: the item's releaseUsing with the ticks left. */
	public void releaseUsingItem() { if (!useItem.isEmpty() && level() != null) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining); stopUsingItem(); }
	/** Each tick while an item is in use: its onUseTick, then finishUsingItem once its use duration has run out. */
	protected void updateUsingItem() {
		if (useItem.isEmpty() || level() == null || level().isClientSide()) return;
		if (getItemInHand(usedHand) != useItem) { stopUsingItem(); return; }
		ItemStack stack = useItem;
		stack.getItem().onUseTick(level(), this, stack, useItemRemaining);
		if (--useItemRemaining == 0 && !stack.getItem().useOnRelease(stack)) { setItemInHand(usedHand, stack.getItem().finishUsingItem(stack, level(), this)); stopUsingItem(); }
	}
	public ItemStack getUseItem() { return useItem; }
	public boolean isUsingItem() { return !useItem.isEmpty(); }
	public boolean isFallFlying() { return fallFlying; }
	/**
	 * Always false in this stub, where the game reports whether a sleeping position is set.
	 */
	public boolean isSleeping() { return false; }

	// movement hooks (no physics)
	public void travel(Vec3 input) {}
	protected void jumpFromGround() {}
	protected boolean isImmobile() { return isDeadOrDying(); }
	public void knockback(double strength, double x, double z) {
		strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
		if (strength <= 0.0) return;
		Vec3 d = new Vec3(x, 0.0, z).normalize().scale(strength);
		setDeltaMovement(getDeltaMovement().x / 2.0 - d.x, onGround() ? Math.min(0.4, getDeltaMovement().y / 2.0 + strength) : getDeltaMovement().y, getDeltaMovement().z / 2.0 - d.z);
		hurtMarked = true;
	}

	// ticking
	@Override
	public void tick() {
		super.tick();
		if (invulnerableTime > 0) invulnerableTime--;
		if (hurtTime > 0) hurtTime--;
		yBodyRotO = yBodyRot; yHeadRotO = yHeadRot;
		if (level() != null && !level().isClientSide()) tickEffects();
		if (!isDeadOrDying()) updateUsingItem();
		if (isDeadOrDying()) tickDeath(); else aiStep();
	}
	protected void tickDeath() { if (++deathTime >= 20 && !isRemoved() && !(this instanceof Player)) remove(RemovalReason.KILLED); }
	public void aiStep() {}
	@Override public void setYHeadRot(float rot) { yHeadRot = rot; }
	@Override public void setYBodyRot(float rot) { yBodyRot = rot; }
}

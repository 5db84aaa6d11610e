// Stand-in for the host (Minecraft 26.2): an entity with goals, a target, navigation and persistence flags (AI not driven).
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
	protected final GoalSelector goalSelector = new GoalSelector();
	protected final GoalSelector targetSelector = new GoalSelector();
	protected PathNavigation navigation;
	protected LookControl lookControl;
	protected int xpReward;
	private LivingEntity target;
	private boolean persistenceRequired, noAi, leashed;

	protected Mob(EntityType<? extends Mob> type, Level level) {
		super(type, level);
		this.navigation = new PathNavigation(this);
		this.lookControl = new LookControl(this);
		if (level != null && !level.isClientSide()) registerGoals();
	}

	public static AttributeSupplier.Builder createMobAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK); }
	@Override protected AttributeSupplier defaultAttributeSupplier() { return createMobAttributes().build(); }

	protected void registerGoals() {}
	protected void customServerAiStep(ServerLevel level) {}
	/**
	 * Skips the game's movement, item pickup and navigation and look ticks; only the empty
	 * selector ticks and the hook run.
	 */
	@Override public void aiStep() { if (!noAi && level() instanceof ServerLevel serverLevel) { goalSelector.tick(); targetSelector.tick(); customServerAiStep(serverLevel); } }

	@Override public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 location) { return mobInteract(player, hand); }
	protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
	public PathNavigation getNavigation() { return navigation; }
	public LookControl getLookControl() { return lookControl; }
	public LivingEntity getTarget() { return target; }
	public void setTarget(LivingEntity target) { this.target = target; }
	/**
	 * Ignores yMax and xMax and faces the eyes at once; the game turns at most that many degrees
	 * per call.
	 */
	public void lookAt(Entity entity, float yMax, float xMax) { lookAt(entity.getEyePosition()); }
	public boolean isPersistenceRequired() { return persistenceRequired; }
	public void setPersistenceRequired() { persistenceRequired = true; }
	public boolean removeWhenFarAway(double distance) { return true; }
	public boolean isNoAi() { return noAi; }
	public void setNoAi(boolean noAi) { this.noAi = noAi; }
	public boolean isLeashed() { return leashed; }
	public boolean canBeLeashed() { return !leashed; }
	protected SoundEvent getAmbientSound() { return null; }
	/**
	 * The game adds experience for carried equipment when xpReward is above zero; here xpReward
	 * alone is returned.
	 */
	@Override protected int getBaseExperienceReward(ServerLevel level) { return xpReward; }
	public boolean doHurtTarget(ServerLevel level, Entity target) {
		float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
		boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
		if (hurt && target instanceof LivingEntity living) {
			double knock = getAttributeValue(Attributes.ATTACK_KNOCKBACK);
			if (knock > 0.0) living.knockback(knock * 0.5, Math.sin(getYRot() * (Math.PI / 180.0)), -Math.cos(getYRot() * (Math.PI / 180.0)));
			setLastHurtMob(target);
		}
		return hurt;
	}
	private Entity lastHurtMob;
	public void setLastHurtMob(Entity entity) { lastHurtMob = entity; }
}

// Stand-in for the host (Minecraft 26.2): a player: profile, inventory, ender chest, abilities, food, experience, menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a player's profile, inventory, ender chest, abilities, food and cooldowns, plus the
 * inventory menu that containerMenu falls back to when a container closes.
 */
public abstract class Player extends LivingEntity {
	private final GameProfile gameProfile;
	private final Inventory inventory = new Inventory(this);
	protected PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
	private final Abilities abilities = new Abilities();
	protected FoodData foodData = new FoodData();
	private final ItemCooldowns cooldowns = new ItemCooldowns();
	public final InventoryMenu inventoryMenu;
	public AbstractContainerMenu containerMenu;
	public int experienceLevel, totalExperience;
	public float experienceProgress;

	public Player(Level level, GameProfile gameProfile) {
		super(EntityTypes.PLAYER, level);
		this.gameProfile = gameProfile;
		this.uuid = gameProfile.id();
		this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide(), this);
		this.containerMenu = inventoryMenu;
	}

	public static AttributeSupplier.Builder createAttributes() {
		return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED).add(Attributes.LUCK)
			.add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.ATTACK_KNOCKBACK);
	}
	@Override protected AttributeSupplier defaultAttributeSupplier() { return createAttributes().build(); }
	@Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); }

	// identity
	public GameProfile getGameProfile() { return gameProfile; }
	@Override public Component getName() { return Component.literal(gameProfile.name()); }
	@Override public String getScoreboardName() { return gameProfile.name(); }
	@Override public Component getDisplayName() { return getName(); }

	// inventory and the rest
	public Inventory getInventory() { return inventory; }
	public PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }
	public Abilities getAbilities() { return abilities; }
	public FoodData getFoodData() { return foodData; }
	public ItemCooldowns getCooldowns() { return cooldowns; }
	public void onUpdateAbilities() {}
	@Override public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getEquipment(slot); }
	@Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setEquipment(slot, stack); }

	// game mode (ServerPlayer keeps the real one)
	public boolean isCreative() { return false; }
	@Override public boolean isSpectator() { return false; }
	public boolean hasInfiniteMaterials() { return isCreative(); }
	public boolean isSecondaryUseActive() { return isShiftKeyDown(); }
	/**
	 * Returns mayBuild alone and ignores its arguments, unlike Minecraft, where an item's
	 * adventure-mode placement rules can also allow the use.
	 */
	public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction, ItemStack stack) { return abilities.mayBuild; }

	// messages (ServerPlayer records them)
	public void displayClientMessage(Component message, boolean overlay) {}
	public void sendOverlayMessage(Component message) { displayClientMessage(message, true); }

	// menus
	public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
	public void closeContainer() { containerMenu = inventoryMenu; }
	protected void doCloseContainer() { containerMenu.removed(this); containerMenu = inventoryMenu; }

	// combat
	public boolean canHarmPlayer(Player other) { return true; }
	/**
	 * Damage is the attack-damage attribute plus the weapon's add-value modifiers only, with no
	 * critical hits, sweeping, enchantment bonus or attack-strength scaling as in Minecraft.
	 */
	public void attack(Entity target) {
		if (!target.isAttackable() || target.skipAttackInteraction(this) || !(level() instanceof ServerLevel level)) return;
		ItemStack weapon = getMainHandItem();
		float[] bonus = { 0.0F };
		net.minecraft.world.item.component.ItemAttributeModifiers modifiers = weapon.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
		if (modifiers != null) modifiers.forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
			if (attribute.equals(Attributes.ATTACK_DAMAGE) && modifier.operation() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE) bonus[0] += (float) modifier.amount();
		});
		float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) + bonus[0];
		boolean hurt = target.hurtServer(level, damageSources().playerAttack(this), damage);
		if (hurt && target instanceof LivingEntity living) {
			double knock = getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() ? 1.0 : 0.0);
			if (knock > 0.0) living.knockback(knock * 0.5, Math.sin(getYRot() * (Math.PI / 180.0)), -Math.cos(getYRot() * (Math.PI / 180.0)));
			if (!weapon.isEmpty()) weapon.getItem().postHurtEnemy(weapon, living, this);
		}
	}
	@Override protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) { super.actuallyHurt(level, source, amount); }
	@Override public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return super.isInvulnerableTo(level, source) || abilities.invulnerable; }
	public void stopFallFlying() { fallFlying = false; }
	@Override public boolean isPushable() { return !isSpectator() && super.isPushable(); }
	@Override public boolean isAlliedTo(Entity other) { return false; }

	// dropping
	public ItemEntity drop(ItemStack stack, boolean includeThrowerName) { return drop(stack, false, includeThrowerName); }
	public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
		if (stack.isEmpty() || level() == null) return null;
		ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
		item.setDefaultPickUpDelay();
		Vec3 look = getLookAngle().scale(0.3);
		item.setDeltaMovement(throwRandomly ? new Vec3((random.nextFloat() - 0.5) * 0.5, 0.2, (random.nextFloat() - 0.5) * 0.5) : look);
		level().addFreshEntity(item);
		return item;
	}

	@Override
	public void tick() {
		super.tick();
		inventory.tick();
		cooldowns.tick();
	}
}

/*
 * Runs a per-server coin economy: balances, a client-drawn store, item selling, PvP, playtime and
 * admin rewards, one-time ominous vault payouts and a kill-streak strength amplifier. All of it is
 * saved to one JSON file in the world folder. One instance per running server sits in a static
 * field: lifecycle hooks load it on start and save and drop it on stop, and get() loads a fresh
 * one whenever the held instance belongs to another server. Client actions arrive as payloads, are
 * moved onto the server thread and routed through handleEconomyAction to the purchase and sell
 * paths, which change PlayerData and set the dirty flag. A once-per-second tick pays playtime,
 * expires amplifier tiers, prunes PvP locks and saves while dirty on a fixed interval; a few paths
 * save at once.
 */
package com.jalsaza.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.config.ThoriumConfig;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.network.ModNetworking;
import com.jalsaza.network.payload.EconomyActionC2SPayload;
import com.jalsaza.network.payload.EconomyScreenS2CPayload;
import com.jalsaza.network.payload.PlayerRewardsS2CPayload;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.stats.StatsManager;
import com.jalsaza.team.TeamManager;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class ThoriumEconomyManager {
	/**
	 * Writes indented JSON, so the saved economy file can be read and edited by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "thoriumsmp_economy.json";
	/**
	 * The save check inside tick() is only reached on ticks divisible by 20, and 1200 is a
	 * multiple of 20, so a dirty manager is saved once every 1200 server ticks.
	 */
	private static final int SAVE_INTERVAL_TICKS = 1200;
	/**
	 * A fixed modifier id lets addOrUpdateTransientModifier replace the previous amplifier bonus
	 * instead of stacking a new one, and lets removeModifier find it again.
	 */
	private static final Identifier AMPLIFIER_DAMAGE_ID = ThoriumSMP.id("nexus_strength_amplifier");
	/**
	 * Each point of amplifier strength becomes 3.0 extra attack damage, the same amount the
	 * vanilla Strength effect adds per level.
	 */
	private static final double VANILLA_STRENGTH_DAMAGE_PER_LEVEL = 3.0D;
	/**
	 * The three defaults apply only to items absent from SELL_OFFERS; in fallbackSellPrice the
	 * unstackable price overrides the block or item price.
	 */
	private static final double DEFAULT_BLOCK_SELL_PRICE = 0.05D;
	private static final double DEFAULT_ITEM_SELL_PRICE = 0.08D;
	private static final double DEFAULT_UNSTACKABLE_SELL_PRICE = 1.5D;
	/**
	 * Combat store catalogue. Ids are what clients send back in "buy" actions and what
	 * findStoreOffer matches. The listed price is only a default passed to
	 * ThoriumConfig.storePrice together with the id.
	 */
	private static final List<StoreOffer> STORE_OFFERS = List.of(
			new StoreOffer("experience_bottle_16", Items.EXPERIENCE_BOTTLE, 16, 32.0D),
			new StoreOffer("cobweb_8", Items.COBWEB, 8, 45.0D),
			new StoreOffer("golden_apple_1", Items.GOLDEN_APPLE, 1, 28.0D),
			new StoreOffer("golden_carrot_16", Items.GOLDEN_CARROT, 16, 16.0D),
			new StoreOffer("cooked_beef_32", Items.COOKED_BEEF, 32, 10.0D),
			new StoreOffer("diamond_sword_1", Items.DIAMOND_SWORD, 1, 80.0D),
			new StoreOffer("diamond_axe_1", Items.DIAMOND_AXE, 1, 75.0D),
			new StoreOffer("diamond_pickaxe_1", Items.DIAMOND_PICKAXE, 1, 70.0D),
			new StoreOffer("diamond_shovel_1", Items.DIAMOND_SHOVEL, 1, 45.0D),
			new StoreOffer("diamond_hoe_1", Items.DIAMOND_HOE, 1, 45.0D),
			new StoreOffer("diamond_helmet_1", Items.DIAMOND_HELMET, 1, 90.0D),
			new StoreOffer("diamond_chestplate_1", Items.DIAMOND_CHESTPLATE, 1, 130.0D),
			new StoreOffer("diamond_leggings_1", Items.DIAMOND_LEGGINGS, 1, 110.0D),
			new StoreOffer("diamond_boots_1", Items.DIAMOND_BOOTS, 1, 80.0D)
	);
	/**
	 * Sell list with explicit unit prices. These beat the fallback prices, are the only items the
	 * sell_stack and sell_all actions accept, and appear on the sell screen only when the player
	 * owns some. Lookups use findFirst, so if an item were listed twice only its first entry would
	 * count.
	 */
	private static final List<SellOffer> SELL_OFFERS = List.of(
			new SellOffer("diamond", Items.DIAMOND, 12.0D),
			new SellOffer("diamond_block", Items.DIAMOND_BLOCK, 108.0D),
			new SellOffer("emerald", Items.EMERALD, 0.50D),
			new SellOffer("emerald_block", Items.EMERALD_BLOCK, 4.50D),
			new SellOffer("ancient_debris", Items.ANCIENT_DEBRIS, 42.0D),
			new SellOffer("netherite_scrap", Items.NETHERITE_SCRAP, 38.0D),
			new SellOffer("netherite_ingot", Items.NETHERITE_INGOT, 155.0D),
			new SellOffer("gold_ingot", Items.GOLD_INGOT, 0.55D),
			new SellOffer("gold_block", Items.GOLD_BLOCK, 4.95D),
			new SellOffer("raw_gold", Items.RAW_GOLD, 0.40D),
			new SellOffer("iron_ingot", Items.IRON_INGOT, 0.45D),
			new SellOffer("iron_block", Items.IRON_BLOCK, 4.05D),
			new SellOffer("raw_iron", Items.RAW_IRON, 0.35D),
			new SellOffer("copper_ingot", Items.COPPER_INGOT, 0.25D),
			new SellOffer("raw_copper", Items.RAW_COPPER, 0.20D),
			new SellOffer("raw_copper_block", Items.RAW_COPPER_BLOCK, 1.80D),
			new SellOffer("lapis_lazuli", Items.LAPIS_LAZULI, 0.20D),
			new SellOffer("lapis_block", Items.LAPIS_BLOCK, 1.80D),
			new SellOffer("redstone", Items.REDSTONE, 0.15D),
			new SellOffer("redstone_block", Items.REDSTONE_BLOCK, 1.35D),
			new SellOffer("quartz", Items.QUARTZ, 0.45D),
			new SellOffer("amethyst_shard", Items.AMETHYST_SHARD, 0.35D),
			new SellOffer("coal", Items.COAL, 0.25D),
			new SellOffer("coal_block", Items.COAL_BLOCK, 2.25D),
			new SellOffer("blaze_rod", Items.BLAZE_ROD, 2.50D),
			new SellOffer("ender_pearl", Items.ENDER_PEARL, 2.00D),
			new SellOffer("ghast_tear", Items.GHAST_TEAR, 8.00D),
			new SellOffer("gunpowder", Items.GUNPOWDER, 0.80D),
			new SellOffer("slime_ball", Items.SLIME_BALL, 0.70D)
	);

	/**
	 * Volatile so a read from another thread sees the latest instance; every mutation of the maps
	 * below runs on the server thread.
	 */
	private static volatile ThoriumEconomyManager current;

	private final MinecraftServer server;
	private final Path path;
	/**
	 * Insertion-ordered, so the saved file lists players in the order they were first seen.
	 * Entries are created lazily by data().
	 */
	private final Map<UUID, PlayerData> players = new LinkedHashMap<>();
	/**
	 * Maps an ordered killer/victim pair to the epoch millisecond until which repeat kills pay no
	 * coins. Expired entries are pruned once per second in tick().
	 */
	private final Map<KillPair, Long> pvpRewardLocks = new LinkedHashMap<>();
	/**
	 * Keys have the form "dimension|x,y,z|playerUuid". A failed add means the reward was already
	 * paid, and resetPlayerData relies on the "|uuid" suffix.
	 */
	private final Set<String> rewardedVaults = new LinkedHashSet<>();
	/**
	 * Set by every state change. Cleared only after a successful save, so a failed write is
	 * retried at the next save interval.
	 */
	private boolean dirty;

	private ThoriumEconomyManager(MinecraftServer server) {
		this.server = server;
		// The file lives in the world's root folder, so each world keeps its own economy.
		this.path = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve(FILE_NAME);
	}

	/**
	 * One-time mod setup: payload types, lifecycle hooks, the per-tick hook, the commands and the
	 * action receiver are all registered here.
	 */
	public static void initialize() {
		PayloadTypeRegistry.clientboundPlay().register(EconomyScreenS2CPayload.TYPE, EconomyScreenS2CPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(EconomyActionC2SPayload.TYPE, EconomyActionC2SPayload.CODEC);
		ServerLifecycleEvents.SERVER_STARTED.register(ThoriumEconomyManager::load);
		ServerLifecycleEvents.SERVER_STOPPED.register(ThoriumEconomyManager::clear);
		// Goes through get(), so a tick that arrives before SERVER_STARTED has run still finds a
		// loaded manager.
		ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			dispatcher.register(Commands.literal("store").executes(context -> openStoreCommand(context.getSource().getPlayerOrException())));
			dispatcher.register(Commands.literal("sell").executes(context -> openSellCommand(context.getSource().getPlayerOrException())));
			// /coins and /coins balance show the caller's own balance. /coins set <amount> needs
			// admin permission, rejects amounts below 0 and always changes the executing player's
			// own balance.
			dispatcher.register(Commands.literal("coins")
					.executes(context -> showCoins(context.getSource().getPlayerOrException()))
					.then(Commands.literal("balance")
							.executes(context -> showCoins(context.getSource().getPlayerOrException())))
					.then(Commands.literal("set")
							.requires(source -> PermissionChecks.canUseAdminCommands(source))
							.then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D))
									.executes(context -> setCoinsCommand(context.getSource().getPlayerOrException(), DoubleArgumentType.getDouble(context, "amount"))))));
		});
		// Payload handlers do not run on the server thread; execute() hands the work to it, where
		// every other economy state change happens, so the unsynchronized maps are never touched
		// concurrently.
		ServerPlayNetworking.registerGlobalReceiver(EconomyActionC2SPayload.TYPE, (payload, context) -> context.server().execute(() -> get(context.server()).handleEconomyAction(context.player(), payload.action(), payload.target())));
	}

	/**
	 * Reuses the cached instance only if it belongs to this server object; otherwise load() builds
	 * a new one from disk and replaces the cached one.
	 */
	public static ThoriumEconomyManager get(MinecraftServer server) {
		ThoriumEconomyManager manager = current;
		if (manager == null || manager.server != server) {
			manager = load(server);
		}
		return manager;
	}

	/**
	 * Always builds a new manager and reads the file, even if one is already cached, then
	 * publishes it as the current instance.
	 */
	public static ThoriumEconomyManager load(MinecraftServer server) {
		ThoriumEconomyManager manager = new ThoriumEconomyManager(server);
		manager.read();
		current = manager;
		return manager;
	}

	/**
	 * Saves and drops the instance only when it belongs to the stopping server; a call for any
	 * other server does nothing.
	 */
	public static void clear(MinecraftServer server) {
		if (current != null && current.server == server) {
			current.save();
			current = null;
		}
	}

	public static List<StoreOffer> storeOffers() {
		return STORE_OFFERS;
	}

	public boolean blocksUnlocked(ServerPlayer player) {
		return data(player).blocksUnlocked;
	}

	/**
	 * Only crafting a Builder's Guide counts, and only the first time. The unlock is saved to disk
	 * at once instead of waiting for the tick interval.
	 */
	public void recordCraft(ServerPlayer player, ItemStack stack) {
		if (!stack.is(com.jalsaza.registry.ModItems.BUILDERS_GUIDE) || blocksUnlocked(player)) {
			return;
		}
		data(player).blocksUnlocked = true;
		dirty = true;
		save();
		player.sendSystemMessage(Component.literal("Blocks unlocked.").withStyle(ChatFormatting.GREEN), true);
	}

	public void openBlocks(ServerPlayer player) {
		openStore(player, "", "blocks");
	}

	public static List<SellOffer> sellOffers() {
		return SELL_OFFERS;
	}

	/**
	 * A stack is sellable only if it is non-empty, not one of the protected blades or the
	 * warhammer, holds no stored contents and has a positive price.
	 */
	public static boolean canSellStack(ItemStack stack) {
		return !stack.isEmpty()
				&& !isProtectedSellItem(stack.getItem())
				&& !hasStoredContents(stack)
				&& sellPrice(stack) > 0.0D;
	}

	/**
	 * Takes the explicit list price when one exists, otherwise the fallback price, then scales
	 * damageable items by their remaining durability, never below 5%. Example: an unlisted
	 * unstackable item priced 1.5 with 1561 max damage and 780 damage keeps 781/1561 of its
	 * durability, about 0.5, so it sells for about 0.75.
	 */
	public static double sellPrice(ItemStack stack) {
		if (stack.isEmpty()) {
			return 0.0D;
		}
		double overridePrice = explicitSellPrice(stack.getItem());
		double price = overridePrice > 0.0D ? overridePrice : fallbackSellPrice(stack);
		if (stack.isDamageableItem()) {
			// Clamping to 1 guards the division against a zero max damage.
			int maxDamage = Math.max(1, stack.getMaxDamage());
			double remaining = Math.max(0.05D, (double) (maxDamage - stack.getDamageValue()) / maxDamage);
			price *= remaining;
		}
		return price;
	}

	/**
	 * Item-level price for a fresh, undamaged item. No durability scaling applies here.
	 */
	public static double sellPrice(Item item) {
		double overridePrice = explicitSellPrice(item);
		if (overridePrice > 0.0D) {
			return overridePrice;
		}
		return fallbackSellPrice(new ItemStack(item));
	}

	/**
	 * A return of 0.0 means the item is not on the sell list, and callers then use the fallback
	 * price.
	 */
	private static double explicitSellPrice(Item item) {
		return SELL_OFFERS.stream()
				.filter(offer -> offer.item() == item)
				.mapToDouble(SellOffer::unitPrice)
				.findFirst()
				.orElse(0.0D);
	}

	/**
	 * Only items in the minecraft or thoriumsmp namespaces get a fallback price; every other item,
	 * and every protected item, is worth 0 and so cannot be sold. Example: a stackable thoriumsmp
	 * block item starts at 0.05 and is raised to the 2.0 floor; a stackable vanilla block stays at
	 * 0.05.
	 */
	private static double fallbackSellPrice(ItemStack stack) {
		Item item = stack.getItem();
		if (isProtectedSellItem(item)) {
			return 0.0D;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(item);
		if (id == null || (!"minecraft".equals(id.getNamespace()) && !"thoriumsmp".equals(id.getNamespace()))) {
			return 0.0D;
		}
		double price = item instanceof net.minecraft.world.item.BlockItem ? DEFAULT_BLOCK_SELL_PRICE : DEFAULT_ITEM_SELL_PRICE;
		if (stack.getMaxStackSize() == 1) {
			price = DEFAULT_UNSTACKABLE_SELL_PRICE;
		}
		if ("thoriumsmp".equals(id.getNamespace())) {
			price = Math.max(price, 2.0D);
		}
		return price;
	}

	private static boolean isProtectedSellItem(Item item) {
		return item == com.jalsaza.registry.ModItems.THORIUM_BLADE
				|| item == com.jalsaza.registry.ModItems.LIFESTEAL_CHAMPION_BLADE
				|| item == com.jalsaza.registry.ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED
				|| item == com.jalsaza.registry.ModItems.NEXUS_WARHAMMER;
	}

	/**
	 * Sold stacks are cleared outright, so shulker-like containers, loot containers and bundles
	 * are refused rather than destroyed along with their contents.
	 */
	private static boolean hasStoredContents(ItemStack stack) {
		return stack.has(DataComponents.CONTAINER)
				|| stack.has(DataComponents.CONTAINER_LOOT)
				|| stack.has(DataComponents.BUNDLE_CONTENTS);
	}

	/**
	 * Whole-stack value, count times the per-item price. Example: 10 diamonds give 10 × 12.0 =
	 * 120.
	 */
	public static double sellValue(ItemStack stack) {
		if (!canSellStack(stack)) {
			return 0.0D;
		}
		return stack.getCount() * sellPrice(stack);
	}

	/**
	 * The static helpers resolve the manager through the player's server, so callers need no
	 * instance.
	 */
	public static double getCoins(ServerPlayer player) {
		return get(player.level().getServer()).coins(player.getUUID());
	}

	public static void setCoins(ServerPlayer player, double amount) {
		get(player.level().getServer()).setCoins(player.getUUID(), player.getName().getString(), amount);
	}

	public static void addCoins(ServerPlayer player, double amount) {
		get(player.level().getServer()).addCoins(player, amount, null);
	}

	/**
	 * An offline player has no name here, so "" is passed; data() keeps any stored name because
	 * blank names never overwrite it.
	 */
	public static void addCoins(MinecraftServer server, UUID playerId, double amount) {
		ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(playerId);
		String playerName = onlinePlayer == null ? "" : onlinePlayer.getName().getString();
		get(server).addCoins(playerId, playerName, amount);
	}

	public void saveNow() {
		save();
	}

	/**
	 * Removes everything tied to the player: their entry, every PvP lock where they are the killer
	 * or the victim, and every vault key ending in "|uuid" as built by recordOminousVaultReward.
	 * The file is written only if something was removed.
	 */
	public void resetPlayerData(UUID playerId) {
		boolean changed = players.remove(playerId) != null;
		changed |= pvpRewardLocks.keySet().removeIf(pair -> pair.killer().equals(playerId) || pair.victim().equals(playerId));
		String vaultSuffix = "|" + playerId;
		changed |= rewardedVaults.removeIf(key -> key.endsWith(vaultSuffix));
		if (changed) {
			dirty = true;
			save();
		}
	}

	public static boolean removeCoins(ServerPlayer player, double amount) {
		return get(player.level().getServer()).tryRemoveCoins(player, amount);
	}

	/**
	 * The 0.000001 tolerance absorbs floating-point drift, so a balance of 9.9999999 still counts
	 * as having 10 coins.
	 */
	public static boolean hasCoins(ServerPlayer player, double amount) {
		return get(player.level().getServer()).coins(player.getUUID()) + 0.000001D >= amount;
	}

	/**
	 * Returns false when the amplifier was already unlocked. The flag is only marked dirty, not
	 * saved at once.
	 */
	public boolean unlockAmplifier(ServerPlayer player) {
		PlayerData data = data(player);
		if (data.amplifierUnlocked) {
			player.sendSystemMessage(Component.literal("Strength Amplifier is already unlocked.").withStyle(ChatFormatting.YELLOW), true);
			return false;
		}
		data.amplifierUnlocked = true;
		dirty = true;
		player.sendSystemMessage(Component.literal("Amplifier unlocked. PvP streaks give Strength.").withStyle(ChatFormatting.AQUA));
		return true;
	}

	/**
	 * Death clears the streak and any active strength, including untimed tiers, and removes the
	 * damage modifier at once. The unlock itself survives.
	 */
	public void onPlayerDeath(ServerPlayer victim) {
		PlayerData data = data(victim);
		data.killStreak = 0;
		data.activeStrength = 0.0D;
		data.activeTierThreshold = 0;
		data.amplifierExpiresAtMillis = 0L;
		removeAmplifierModifier(victim);
		dirty = true;
		if (data.amplifierUnlocked) {
			victim.sendSystemMessage(Component.literal("Amplifier reset. Streak and Strength lost.").withStyle(ChatFormatting.RED));
		}
	}

	/**
	 * The streak is incremented first, so both the amplifier check and the coin reward see the
	 * count that includes this kill.
	 */
	public void onLegitimatePvpKill(ServerPlayer killer, ServerPlayer victim) {
		PlayerData killerData = data(killer);
		killerData.killStreak++;
		handleAmplifierKill(killer, victim, killerData);
		handlePvpCoinReward(killer, victim, killerData.killStreak);
		dirty = true;
	}

	/**
	 * The lock deadline only ever moves later. Example: with 15 seconds already left, a 10-second
	 * mark changes nothing. Negative lock lengths count as 0. An open store or sell menu is closed
	 * at once so trading cannot continue in combat.
	 */
	public void markStoreCombat(ServerPlayer player, int lockSeconds) {
		PlayerData data = data(player);
		long deadline = System.currentTimeMillis() + Math.max(0L, lockSeconds) * 1000L;
		if (deadline > data.storeLockedUntilMillis) {
			data.storeLockedUntilMillis = deadline;
			dirty = true;
		}
		if (player.containerMenu instanceof ThoriumStoreMenu) {
			player.closeContainer();
			player.sendSystemMessage(storeLockedMessage(player), true);
		}
		if (player.containerMenu instanceof ThoriumSellMenu) {
			player.closeContainer();
			player.sendSystemMessage(storeLockedMessage(player), true);
		}
	}

	/**
	 * Rounds up to whole seconds, so 1 ms left shows as 1 and 1001 ms shows as 2. Any expired or
	 * unset lock gives 0.
	 */
	public int storeLockSeconds(ServerPlayer player) {
		PlayerData data = data(player);
		long remaining = data.storeLockedUntilMillis - System.currentTimeMillis();
		if (remaining <= 0L) {
			return 0;
		}
		return Math.max(1, (int) ((remaining + 999L) / 1000L));
	}

	public boolean canUseStore(ServerPlayer player) {
		return storeLockSeconds(player) <= 0;
	}

	public void openStore(ServerPlayer player) {
		openStore(player, "");
	}

	public void openSell(ServerPlayer player) {
		openSell(player, "");
	}

	private void openStore(ServerPlayer player, String feedback) {
		openStore(player, feedback, "combat");
	}

	/**
	 * The store is drawn by the client from a payload, so players without the mod only get a text
	 * notice. The combat lock is not checked here: the payload carries the remaining seconds and
	 * purchaseOffer enforces the lock.
	 */
	private void openStore(ServerPlayer player, String feedback, String category) {
		if (StadiumManager.blocksEconomy(player)) {
			player.sendSystemMessage(Component.literal("Store locked during your match.").withStyle(ChatFormatting.RED), true);
			return;
		}
		if (category.equals("blocks") && !blocksUnlocked(player)) {
			player.sendSystemMessage(Component.literal("Craft a Builder's Guide first."), true);
			return;
		}
		if (ServerPlayNetworking.canSend(player, EconomyScreenS2CPayload.TYPE)) {
			ServerPlayNetworking.send(player, createEconomyPayload(player, "store", feedback, category));
		} else {
			player.sendSystemMessage(Component.literal("Thorium client required."), true);
		}
	}

	/**
	 * Unlike the store, the sell bin is a server-side menu, and it is refused during a match or
	 * while the combat lock runs. A non-blank feedback text is shown in the overlay before the
	 * menu opens.
	 */
	private void openSell(ServerPlayer player, String feedback) {
		if (StadiumManager.blocksEconomy(player)) {
			player.sendSystemMessage(Component.literal("Store locked during your match.").withStyle(ChatFormatting.RED), true);
			return;
		}
		int lockedSeconds = storeLockSeconds(player);
		if (lockedSeconds > 0) {
			player.sendSystemMessage(storeLockedMessage(lockedSeconds), true);
			return;
		}
		if (!feedback.isBlank()) {
			player.sendSystemMessage(Component.literal(feedback).withStyle(ChatFormatting.GREEN), true);
		}
		player.openMenu(new SimpleMenuProvider((syncId, inventory, menuPlayer) -> new ThoriumSellMenu(syncId, inventory), Component.translatable("screen.thoriumsmp.sell_bin.title")));
	}

	/**
	 * On failure the open container is closed as well; the result text goes to the overlay in
	 * green or red.
	 */
	public boolean purchase(ServerPlayer player, StoreOffer offer) {
		EconomyResult result = purchaseOffer(player, offer);
		if (!result.success()) {
			player.closeContainer();
		}
		player.sendSystemMessage(Component.literal(result.message()).withStyle(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED), true);
		return result.success();
	}

	public EconomyScreenS2CPayload createEconomyPayload(ServerPlayer player, String screen, String feedback) {
		return createEconomyPayload(player, screen, feedback, "combat");
	}

	/**
	 * The "blocks" category is granted only when the player has unlocked it and otherwise falls
	 * back to "combat". Store prices include the finale multiplier, matching what purchaseOffer
	 * charges. Sell rows are limited to listed items the player holds in sellable stacks, and a
	 * null feedback becomes "".
	 */
	public EconomyScreenS2CPayload createEconomyPayload(ServerPlayer player, String screen, String feedback, String category) {
		String selected = category.equals("blocks") && blocksUnlocked(player) ? "blocks" : "combat";
		double multiplier = FinaleManager.get(server).storeMultiplier(player);
		List<EconomyScreenS2CPayload.StoreEntry> storeEntries = (selected.equals("blocks") ? BuildingBlockCatalog.offers() : STORE_OFFERS).stream()
				.map(offer -> new EconomyScreenS2CPayload.StoreEntry(offer.id(), BuiltInRegistries.ITEM.getKey(offer.item()), offer.count(), offer.price() * multiplier))
				.toList();
		List<EconomyScreenS2CPayload.SellEntry> sellEntries = SELL_OFFERS.stream()
				.map(offer -> new EconomyScreenS2CPayload.SellEntry(offer.id(), BuiltInRegistries.ITEM.getKey(offer.item()), countSellableItems(player.getInventory(), offer.item()), offer.unitPrice()))
				.filter(entry -> entry.ownedCount() > 0)
				.toList();
		return new EconomyScreenS2CPayload(screen, selected, blocksUnlocked(player), coins(player.getUUID()), storeLockSeconds(player), feedback == null ? "" : feedback, storeEntries, sellEntries);
	}

	/**
	 * Feeds the admin rewards screen with every online player and the team targets that
	 * TeamManager reports.
	 */
	public PlayerRewardsS2CPayload createRewardsPayload(String feedback) {
		List<PlayerRewardsS2CPayload.PlayerTarget> onlinePlayers = server.getPlayerList().getPlayers().stream()
				.map(player -> new PlayerRewardsS2CPayload.PlayerTarget(player.getUUID(), player.getName().getString()))
				.toList();
		List<PlayerRewardsS2CPayload.TeamTarget> teams = TeamManager.get(server).rewardTargets().stream()
				.map(team -> new PlayerRewardsS2CPayload.TeamTarget(team.teamId(), team.teamName(), team.memberCount()))
				.toList();
		return new PlayerRewardsS2CPayload(feedback, onlinePlayers, teams);
	}

	/**
	 * Copies the player list before paying, so the loop and the logged count use one fixed set of
	 * targets.
	 */
	public void rewardEveryone(ServerPlayer admin, double amount) {
		if (amount <= 0.0D) {
			sendRewardsFeedback(admin, "Reward amount must be above 0.");
			return;
		}
		List<ServerPlayer> targets = List.copyOf(server.getPlayerList().getPlayers());
		for (ServerPlayer target : targets) {
			addCoins(target, amount, "The admin team sent you " + formatCoins(amount) + " Thorium Coins.");
		}
		logReward(admin, "Everyone", "online players", amount, targets.size(), "per online player");
		sendRewardsFeedback(admin, "Rewarded " + targets.size() + " online players.");
	}

	public void rewardPlayer(ServerPlayer admin, UUID targetId, double amount) {
		if (amount <= 0.0D) {
			sendRewardsFeedback(admin, "Reward amount must be above 0.");
			return;
		}
		ServerPlayer target = server.getPlayerList().getPlayer(targetId);
		if (target == null) {
			sendRewardsFeedback(admin, "That player is not online.");
			return;
		}
		addCoins(target, amount, "The admin team sent you " + formatCoins(amount) + " Thorium Coins.");
		logReward(admin, "Player", target.getName().getString(), amount, 1, "");
		sendRewardsFeedback(admin, "Rewarded " + target.getName().getString() + ".");
	}

	/**
	 * Online members get coins plus a chat notice. Offline members are credited by UUID with their
	 * stored name, so they are paid too and are counted in the logged total.
	 */
	public void rewardTeam(ServerPlayer admin, UUID teamId, double amount) {
		if (amount <= 0.0D) {
			sendRewardsFeedback(admin, "Reward amount must be above 0.");
			return;
		}
		Optional<TeamManager.TeamRewardTarget> team = TeamManager.get(server).rewardTarget(teamId);
		if (team.isEmpty()) {
			sendRewardsFeedback(admin, "That team no longer exists.");
			return;
		}
		List<TeamManager.TeamRewardMember> members = TeamManager.get(server).rewardMembers(teamId);
		for (TeamManager.TeamRewardMember member : members) {
			ServerPlayer online = server.getPlayerList().getPlayer(member.playerId());
			if (online != null) {
				addCoins(online, amount, "The admin team sent your team " + formatCoins(amount) + " Thorium Coins each.");
			} else {
				addCoins(member.playerId(), member.playerName(), amount);
			}
		}
		logReward(admin, "Team", team.get().teamName(), amount, members.size(), "per member");
		sendRewardsFeedback(admin, "Rewarded team " + team.get().teamName() + ".");
	}

	/**
	 * Each player is paid once per vault position and dimension. The base reward gets a random
	 * bonus in [min, max) when max > min, and a jackpot roll may add more. Example: base 10,
	 * random range 5 to 15, no jackpot gives 10 plus about 5 to 15.
	 */
	public void recordOminousVaultReward(ServerPlayer player, String dimension, BlockPos pos) {
		String key = dimension + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ() + "|" + player.getUUID();
		if (!rewardedVaults.add(key)) {
			return;
		}
		double reward = ThoriumConfig.ominousVaultBaseReward();
		double randomMin = ThoriumConfig.ominousVaultRandomMin();
		double randomMax = ThoriumConfig.ominousVaultRandomMax();
		if (randomMax > randomMin) {
			reward += ThreadLocalRandom.current().nextDouble(randomMin, randomMax);
		}
		boolean jackpot = ThreadLocalRandom.current().nextDouble() < ThoriumConfig.ominousVaultJackpotChance();
		if (jackpot) {
			double min = ThoriumConfig.ominousVaultJackpotMin();
			// The jackpot maximum is clamped to at least the minimum, so a misordered config still
			// yields a valid range.
			double max = Math.max(min, ThoriumConfig.ominousVaultJackpotMax());
			// nextDouble needs a non-empty range; a fixed jackpot pays its minimum
			reward += max > min ? ThreadLocalRandom.current().nextDouble(min, max) : min;
		}
		addCoins(player, reward, (jackpot ? "Ominous Vault jackpot. " : "Ominous Vault reward. ") + "You received " + formatCoins(reward) + " Thorium Coins.");
		// addCoins ignores rewards of 0 or less, so this line keeps the new vault key dirty even
		// when nothing was paid.
		dirty = true;
	}

	/**
	 * Builds a display-only emerald named with the current balance, for use as a balance icon in
	 * menus.
	 */
	public ItemStack balanceDisplay(ServerPlayer player) {
		ItemStack stack = new ItemStack(Items.EMERALD);
		stack.set(DataComponents.ITEM_NAME, Component.literal("Thorium Coins: " + formatCoins(coins(player.getUUID()))).withStyle(ChatFormatting.GOLD));
		stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Buy supplies with Coins.").withStyle(ChatFormatting.GRAY))));
		return stack;
	}

	/**
	 * Brigadier treats the returned 1 as one successful execution. These command handlers never
	 * fail once a player is found.
	 */
	private static int openStoreCommand(ServerPlayer player) {
		get(player.level().getServer()).openStore(player);
		return 1;
	}

	private static int openSellCommand(ServerPlayer player) {
		get(player.level().getServer()).openSell(player);
		return 1;
	}

	private static int showCoins(ServerPlayer player) {
		player.sendSystemMessage(Component.literal("Thorium Coins: " + formatCoins(getCoins(player))).withStyle(ChatFormatting.GOLD));
		return 1;
	}

	private static int setCoinsCommand(ServerPlayer player, double amount) {
		setCoins(player, amount);
		player.sendSystemMessage(Component.literal("Thorium Coins set to " + formatCoins(amount) + ".").withStyle(ChatFormatting.YELLOW));
		return 1;
	}

	/**
	 * Action strings come from the client, and every branch re-sends or reopens the screen with
	 * the result message so the client sees its new balance and stock. The match block runs first
	 * for every action; unknown actions are only logged.
	 */
	private void handleEconomyAction(ServerPlayer player, String action, String target) {
		if (StadiumManager.blocksEconomy(player)) {
			player.closeContainer();
			player.sendSystemMessage(Component.literal("Store locked during your match.").withStyle(ChatFormatting.RED), true);
			return;
		}
		switch (action) {
			case "open_store" -> openStore(player, "", target.equals("blocks") ? "blocks" : "combat");
			case "open_sell" -> openSell(player, "");
			case "buy" -> {
				EconomyResult result = findStoreOffer(target).map(offer -> purchaseOffer(player, offer)).orElseGet(() -> EconomyResult.fail("That store item is no longer available."));
				// After a buy the store reopens on the blocks tab only if the bought id carries
				// the "blocks_" prefix and blocks are unlocked; otherwise it shows combat.
				openStore(player, result.message(), target.startsWith("blocks_") && blocksUnlocked(player) ? "blocks" : "combat");
			}
			case "sell_stack" -> {
				EconomyResult result = sellOffer(player, target, false);
				openSell(player, result.message());
			}
			case "sell_all" -> {
				EconomyResult result = sellOffer(player, target, true);
				openSell(player, result.message());
			}
			case "sell_bin" -> {
				// Selling the bin only works when the player's open menu really is a sell menu;
				// otherwise nothing happens.
				if (player.containerMenu instanceof ThoriumSellMenu menu) {
					menu.sellNow(player);
				}
			}
			default -> ThoriumSMP.LOGGER.warn("Ignored unknown economy action '{}' from {}.", action, player.getName().getString());
		}
	}

	/**
	 * Sends the store payload to clients that can receive it, otherwise a chat notice that the
	 * client mod is needed.
	 */
	private void sendEconomyScreen(ServerPlayer player, String screen, String feedback) {
		if (ServerPlayNetworking.canSend(player, EconomyScreenS2CPayload.TYPE)) {
			ServerPlayNetworking.send(player, createEconomyPayload(player, screen, feedback));
		} else {
			player.sendSystemMessage(Component.literal("Install the Thorium Nexus client mod."));
		}
	}

	/**
	 * Checks run cheapest-refusal first: block unlock, match, combat lock, funds, inventory space.
	 * Only then are coins taken and the item given. Example: an offer priced 80 with a 1.5
	 * multiplier charges 120, and a balance of 100 gives "Need 20 Coins."
	 */
	private EconomyResult purchaseOffer(ServerPlayer player, StoreOffer offer) {
		if (BuildingBlockCatalog.isBlockOffer(offer) && !blocksUnlocked(player)) {
			return EconomyResult.fail("Craft a Builder's Guide first.");
		}
		if (StadiumManager.blocksEconomy(player)) {
			return EconomyResult.fail("Store locked during your match.");
		}
		if (!canUseStore(player)) {
			return EconomyResult.fail(storeLockedText(storeLockSeconds(player)));
		}
		double price = offer.price() * FinaleManager.get(server).storeMultiplier(player);
		ItemStack stack = offer.stack();
		if (!hasCoins(player, price)) {
			double missing = Math.max(0.0D, price - coins(player.getUUID()));
			return EconomyResult.fail("Need " + formatCoins(missing) + " Coins.");
		}
		// Checking space before taking coins avoids a charge-and-refund for the common
		// full-inventory case.
		if (!canReceive(player.getInventory(), stack)) {
			return EconomyResult.fail("Inventory full.");
		}
		// Failure here would mean the balance fell below the price after hasCoins passed.
		if (!tryRemoveCoins(player, price)) {
			return EconomyResult.fail("Balance changed. Try again.");
		}
		// The inventory may shrink the stack it is given, so a copy is delivered and the original
		// still holds the count for the success message.
		ItemStack delivery = stack.copy();
		// add() can still fail if canReceive's estimate was wrong, so the charged coins go back
		// and the player is told.
		if (!player.getInventory().add(delivery)) {
			addCoins(player, price);
			return EconomyResult.fail("Inventory full. Coins refunded.");
		}
		return EconomyResult.success("Bought " + stack.getCount() + "x " + stack.getHoverName().getString() + ".");
	}

	/**
	 * Sells either one max-size stack's worth or everything the player holds, always at the listed
	 * unit price with no durability scaling. Example: 100 diamonds with a stack size of 64 sell 64
	 * for 768 coins, or all 100 for 1200.
	 */
	private EconomyResult sellOffer(ServerPlayer player, String offerId, boolean all) {
		if (!canUseStore(player)) {
			return EconomyResult.fail(storeLockedText(storeLockSeconds(player)));
		}
		Optional<SellOffer> offer = findSellOffer(offerId);
		if (offer.isEmpty()) {
			return EconomyResult.fail("That item is not on today's sell list.");
		}
		Item item = offer.get().item();
		int available = countSellableItems(player.getInventory(), item);
		if (available <= 0) {
			return EconomyResult.fail("You do not have any of that item to sell.");
		}
		int stackSize = new ItemStack(item).getMaxStackSize();
		int requested = all ? available : Math.min(available, stackSize);
		int removed = removeSellableItems(player.getInventory(), item, requested);
		// A result of 0 means nothing matching was removed even though the earlier count was
		// positive.
		if (removed <= 0) {
			return EconomyResult.fail("Your inventory changed. Try selling again.");
		}
		double earned = removed * offer.get().unitPrice();
		addCoins(player.getUUID(), player.getName().getString(), earned);
		ItemStack display = new ItemStack(item);
		return EconomyResult.success("Sold " + removed + " " + display.getHoverName().getString() + " for " + formatCoins(earned) + " Coins.");
	}

	/**
	 * Empties the sell menu's container. While locked, every item goes back to the player.
	 * Otherwise unsellable stacks are returned, sellable ones are cleared and their values are
	 * summed into one payment and one message. notifyEmpty decides whether an empty sale is
	 * reported.
	 */
	public void sellInsertedItems(ServerPlayer player, Container container, boolean notifyEmpty) {
		if (!canUseStore(player)) {
			returnContainerItems(player, container);
			player.sendSystemMessage(storeLockedMessage(player), true);
			return;
		}
		double earned = 0.0D;
		int sold = 0;
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			ItemStack stack = container.getItem(slot);
			if (stack.isEmpty()) {
				continue;
			}
			if (!canSellStack(stack)) {
				// A copy is handed back before the slot is cleared, so the container and the
				// inventory never share one stack object.
				player.getInventory().placeItemBackInInventory(stack.copy());
				container.setItem(slot, ItemStack.EMPTY);
				continue;
			}
			earned += sellValue(stack);
			sold += stack.getCount();
			container.setItem(slot, ItemStack.EMPTY);
		}
		container.setChanged();
		if (earned > 0.0D) {
			addCoins(player.getUUID(), player.getName().getString(), earned);
			player.sendSystemMessage(Component.literal("Sold " + sold + " items for " + formatCoins(earned) + " Thorium Coins.").withStyle(ChatFormatting.GREEN), true);
		} else if (notifyEmpty) {
			player.sendSystemMessage(Component.literal("Place items into Sell first.").withStyle(ChatFormatting.YELLOW), true);
		}
	}

	/**
	 * Moves every non-empty slot back into the player's inventory and leaves the container empty.
	 */
	private void returnContainerItems(ServerPlayer player, Container container) {
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			ItemStack stack = container.getItem(slot);
			if (!stack.isEmpty()) {
				player.getInventory().placeItemBackInInventory(stack.copy());
				container.setItem(slot, ItemStack.EMPTY);
			}
		}
		container.setChanged();
	}

	/**
	 * Ids with the "blocks_" prefix are looked up in the building-block catalogue; all others in
	 * the combat store list.
	 */
	private Optional<StoreOffer> findStoreOffer(String id) {
		return (id.startsWith("blocks_") ? BuildingBlockCatalog.offers() : STORE_OFFERS).stream()
				.filter(offer -> offer.id().equals(id))
				.findFirst();
	}

	private Optional<SellOffer> findSellOffer(String id) {
		return SELL_OFFERS.stream().filter(offer -> offer.id().equals(id)).findFirst();
	}

	private void sendRewardsFeedback(ServerPlayer admin, String feedback) {
		ModNetworking.sendPlayerRewards(admin, feedback);
	}

	/**
	 * Writes one audit line per admin reward: admin name, target kind, target, amount per player
	 * and number of players paid.
	 */
	private void logReward(ServerPlayer admin, String targetType, String target, double amount, int affected, String suffix) {
		String suffixText = suffix.isBlank() ? "" : " " + suffix;
		ThoriumSMP.LOGGER.info("[Thorium Nexus Rewards] {} rewarded {} {} {} Thorium Coins{}. Players affected: {}.", admin.getName().getString(), targetType, target, formatCoins(amount), suffixText, affected);
	}

	/**
	 * Upgrades only: the best qualifying tier, timed tiers included, takes effect when it raises
	 * strength or reaches a higher streak threshold, so a weaker tier never replaces a stronger
	 * one. Strength is capped by the configured maximum. A tier with no duration stores expiry 0,
	 * which tickAmplifier treats as never expiring.
	 */
	private void handleAmplifierKill(ServerPlayer killer, ServerPlayer victim, PlayerData data) {
		if (!data.amplifierUnlocked) {
			return;
		}
		int effectiveStreak = effectiveAmplifierStreak(killer, victim, data.killStreak);
		ThoriumConfig.AmplifierTier tier = bestTier(effectiveStreak, true);
		if (tier == null) {
			return;
		}
		double strength = Math.min(tier.strength(), ThoriumConfig.amplifierMaxStrength());
		// The small tolerance keeps floating-point noise from counting as an increase.
		boolean increased = strength > data.activeStrength + 0.000001D || tier.killStreak() > data.activeTierThreshold;
		if (!increased) {
			return;
		}
		data.activeStrength = strength;
		data.activeTierThreshold = tier.killStreak();
		data.amplifierExpiresAtMillis = tier.durationSeconds() <= 0L ? 0L : System.currentTimeMillis() + tier.durationSeconds() * 1000L;
		applyAmplifierModifier(killer, strength);
		String duration = tier.durationSeconds() <= 0L ? "while you stay alive" : formatDuration(tier.durationSeconds());
		killer.sendSystemMessage(Component.literal("Amplifier milestone: " + data.killStreak + " PvP kill streak. Strength " + formatStrength(strength) + " active for " + duration + ".").withStyle(ChatFormatting.AQUA));
	}

	/**
	 * Rank 0 or less means unranked, and a smaller number is a better rank. Example with a
	 * higher-rank bonus of 1, an important-rank cutoff of 3 with bonus 2, and a penalty of 0.2 per
	 * death: raw streak 3, killer rank 5, victim rank 2 and 10 killer deaths give 3 + 1 + 2 − 2 =
	 * 4. The result is never below 0.
	 */
	private int effectiveAmplifierStreak(ServerPlayer killer, ServerPlayer victim, int rawStreak) {
		int effective = rawStreak;
		StatsManager stats = StatsManager.get(server);
		int killerRank = stats.ladderRank(killer.getUUID());
		int victimRank = stats.ladderRank(victim.getUUID());
		if (killerRank > 0 && victimRank > 0 && victimRank < killerRank) {
			effective += ThoriumConfig.amplifierHigherRankStreakBonus();
		}
		if (victimRank > 0 && victimRank <= ThoriumConfig.amplifierImportantRankCutoff()) {
			effective += ThoriumConfig.amplifierImportantRankStreakBonus();
		}
		int penalty = (int) Math.floor(stats.deathCount(killer.getUUID()) * ThoriumConfig.amplifierDeathStatStreakPenalty());
		return Math.max(0, effective - penalty);
	}

	/**
	 * Pays a base reward, plus a streak bonus once any tier qualifies and a bonus for high-ranked
	 * victims, then scales the total by the killer's ladder multiplier. A repeat kill inside the
	 * cooldown pays nothing and returns before the lock is refreshed; every other kill, even a
	 * zero-coin one, starts a new cooldown for this ordered pair.
	 */
	private void handlePvpCoinReward(ServerPlayer killer, ServerPlayer victim, int killStreak) {
		KillPair pair = new KillPair(killer.getUUID(), victim.getUUID());
		long now = System.currentTimeMillis();
		Long lockedUntil = pvpRewardLocks.get(pair);
		if (lockedUntil != null && lockedUntil > now) {
			killer.sendSystemMessage(Component.literal("Repeat kill. No Coins awarded.").withStyle(ChatFormatting.DARK_GRAY), true);
			return;
		}
		StatsManager stats = StatsManager.get(server);
		int killerRank = stats.ladderRank(killer.getUUID());
		int victimRank = stats.ladderRank(victim.getUUID());
		double reward = ThoriumConfig.pvpKillCoinReward();
		if (bestTier(killStreak, true) != null) {
			reward += ThoriumConfig.pvpStreakCoinReward();
		}
		if (victimRank > 0 && victimRank <= ThoriumConfig.pvpHighRankCutoff()) {
			reward += ThoriumConfig.pvpHighRankCoinReward();
		}
		reward *= ThoriumConfig.ladderCoinMultiplier(killerRank);
		if (reward > 0.0D) {
			addCoins(killer, reward, "PvP reward. You earned " + formatCoins(reward) + " Thorium Coins.");
		}
		pvpRewardLocks.put(pair, now + ThoriumConfig.sameVictimCoinCooldownSeconds() * 1000L);
	}

	/**
	 * The body runs once every 20 ticks, so the playtime and idle counters below count seconds.
	 */
	private void tick() {
		if (server.getTickCount() % 20 != 0) {
			return;
		}
		long now = System.currentTimeMillis();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			PlayerData data = data(player);
			tickPlaytime(player, data);
			tickAmplifier(player, data, now);
		}
		// Prunes locks whose end time has passed, so the map and the saved file hold only live
		// cooldowns.
		pvpRewardLocks.entrySet().removeIf(entry -> entry.getValue() <= now);
		if (dirty && server.getTickCount() % SAVE_INTERVAL_TICKS == 0) {
			save();
		}
	}

	/**
	 * Adds one second for each active, living player. Subtracting the interval instead of
	 * resetting keeps any overshoot for the next payout. Dirty is set every active second because
	 * the counter itself is saved.
	 */
	private void tickPlaytime(ServerPlayer player, PlayerData data) {
		if (!player.isAlive()) {
			return;
		}
		boolean active = updateActivity(player, data);
		if (!active) {
			return;
		}
		data.playtimeRewardRemainderSeconds++;
		if (data.playtimeRewardRemainderSeconds >= ThoriumConfig.playtimeRewardIntervalSeconds()) {
			data.playtimeRewardRemainderSeconds -= ThoriumConfig.playtimeRewardIntervalSeconds();
			addCoins(player, ThoriumConfig.playtimeCoinAmount(), "Thanks for playing. You received " + formatCoins(ThoriumConfig.playtimeCoinAmount()) + " Thorium Coins.");
		}
		dirty = true;
	}

	/**
	 * Any movement over 0.1 blocks (squared distance over 0.01) or a turn over 1 degree counts as
	 * activity, and so does the first sample after login. The player stays active while idle
	 * seconds do not exceed the AFK grace. Example: with a grace of 60, the 61st still second
	 * stops playtime counting.
	 */
	private boolean updateActivity(ServerPlayer player, PlayerData data) {
		double dx = player.getX() - data.lastX;
		double dy = player.getY() - data.lastY;
		double dz = player.getZ() - data.lastZ;
		float yawDelta = Math.abs(player.getYRot() - data.lastYRot);
		float pitchDelta = Math.abs(player.getXRot() - data.lastXRot);
		boolean moved = !data.hasLastActivitySample || dx * dx + dy * dy + dz * dz > 0.01D || yawDelta > 1.0F || pitchDelta > 1.0F;
		data.lastX = player.getX();
		data.lastY = player.getY();
		data.lastZ = player.getZ();
		data.lastYRot = player.getYRot();
		data.lastXRot = player.getXRot();
		data.hasLastActivitySample = true;
		// The sample fields are never saved, so idle tracking restarts after each server restart.
		data.inactiveSeconds = moved ? 0 : data.inactiveSeconds + 1;
		return data.inactiveSeconds <= ThoriumConfig.playtimeAfkGraceSeconds();
	}

	/**
	 * Runs every second because the damage bonus is a transient modifier; re-applying it restores
	 * the bonus after it has been cleared, and removing it on death or while locked keeps it from
	 * lingering.
	 */
	private void tickAmplifier(ServerPlayer player, PlayerData data, long now) {
		if (!data.amplifierUnlocked || !player.isAlive()) {
			removeAmplifierModifier(player);
			return;
		}
		if (data.amplifierExpiresAtMillis > 0L && data.amplifierExpiresAtMillis <= now) {
			downgradeAmplifier(player, data);
		}
		if (data.activeStrength > 0.0D) {
			applyAmplifierModifier(player, Math.min(data.activeStrength, ThoriumConfig.amplifierMaxStrength()));
		} else {
			removeAmplifierModifier(player);
		}
	}

	/**
	 * When a timed tier expires, the player falls back to the best untimed tier their raw streak
	 * still earns, with no expiry, or to nothing.
	 */
	private void downgradeAmplifier(ServerPlayer player, PlayerData data) {
		ThoriumConfig.AmplifierTier tier = bestTier(data.killStreak, false);
		double oldStrength = data.activeStrength;
		if (tier == null) {
			data.activeStrength = 0.0D;
			data.activeTierThreshold = 0;
			data.amplifierExpiresAtMillis = 0L;
		} else {
			data.activeStrength = Math.min(tier.strength(), ThoriumConfig.amplifierMaxStrength());
			data.activeTierThreshold = tier.killStreak();
			data.amplifierExpiresAtMillis = 0L;
		}
		dirty = true;
		player.sendSystemMessage(Component.literal("Amplifier expired. Strength changed from " + formatStrength(oldStrength) + " to " + formatStrength(data.activeStrength) + ".").withStyle(ChatFormatting.YELLOW));
	}

	/**
	 * Walks the configured tiers in order and returns the last one whose streak requirement is
	 * met, skipping timed tiers unless includeTimed is set. Returns null when none qualifies.
	 */
	private ThoriumConfig.AmplifierTier bestTier(int killStreak, boolean includeTimed) {
		ThoriumConfig.AmplifierTier best = null;
		for (ThoriumConfig.AmplifierTier tier : ThoriumConfig.amplifierTiers()) {
			if (tier.killStreak() > killStreak) {
				continue;
			}
			if (!includeTimed && tier.durationSeconds() > 0L) {
				continue;
			}
			best = tier;
		}
		return best;
	}

	/**
	 * The modifier is rewritten only when its amount differs, so the per-second tick leaves an
	 * unchanged bonus alone. Example: strength 2 gives +6.0 attack damage.
	 */
	private void applyAmplifierModifier(ServerPlayer player, double strength) {
		AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attackDamage == null) {
			return;
		}
		double amount = strength * VANILLA_STRENGTH_DAMAGE_PER_LEVEL;
		AttributeModifier currentModifier = attackDamage.getModifier(AMPLIFIER_DAMAGE_ID);
		if (currentModifier == null || Double.compare(currentModifier.amount(), amount) != 0) {
			attackDamage.addOrUpdateTransientModifier(new AttributeModifier(AMPLIFIER_DAMAGE_ID, amount, AttributeModifier.Operation.ADD_VALUE));
		}
	}

	private void removeAmplifierModifier(ServerPlayer player) {
		AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
		if (attackDamage != null) {
			attackDamage.removeModifier(AMPLIFIER_DAMAGE_ID);
		}
	}

	/**
	 * Simulates the insert: an empty slot takes a full stack up to the inventory's limit, and a
	 * matching slot takes its free space. Example: 16 bottles against a slot holding 60 of 64
	 * leave 12, and the next empty slot takes the rest, so the answer is true.
	 */
	private boolean canReceive(Inventory inventory, ItemStack stack) {
		int remaining = stack.getCount();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack existing = inventory.getItem(slot);
			if (existing.isEmpty()) {
				remaining -= Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize(stack));
			} else if (ItemStack.isSameItemSameComponents(existing, stack)) {
				remaining -= Math.max(0, Math.min(existing.getMaxStackSize(), inventory.getMaxStackSize(existing)) - existing.getCount());
			}
			if (remaining <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts only stacks that pass canSellStack, so the displayed count and sell_all never include
	 * protected items or items holding contents.
	 */
	private static int countSellableItems(Inventory inventory, Item item) {
		int count = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && stack.is(item) && ThoriumEconomyManager.canSellStack(stack)) {
				count += stack.getCount();
			}
		}
		return count;
	}

	/**
	 * Takes items from the first matching slots onward until the request is met, and returns the
	 * amount actually removed, which may be smaller than requested.
	 */
	private static int removeSellableItems(Inventory inventory, Item item, int requested) {
		int remaining = Math.max(0, requested);
		int removed = 0;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			if (remaining <= 0) {
				break;
			}
			ItemStack stack = inventory.getItem(slot);
			if (stack.isEmpty() || !stack.is(item) || !ThoriumEconomyManager.canSellStack(stack)) {
				continue;
			}
			int toRemove = Math.min(remaining, stack.getCount());
			stack.shrink(toRemove);
			remaining -= toRemove;
			removed += toRemove;
		}
		if (removed > 0) {
			inventory.setChanged();
		}
		return removed;
	}

	/**
	 * An unknown player reads as 0 coins without being added to the map.
	 */
	private double coins(UUID playerId) {
		return players.getOrDefault(playerId, new PlayerData(playerId, "")).coins;
	}

	/**
	 * Negative amounts are clamped to 0, so a balance never goes below zero.
	 */
	private void setCoins(UUID playerId, String name, double amount) {
		PlayerData data = data(playerId, name);
		data.coins = Math.max(0.0D, amount);
		dirty = true;
	}

	/**
	 * The notice is sent only when coins were actually added.
	 */
	private void addCoins(ServerPlayer player, double amount, String notification) {
		addCoins(player.getUUID(), player.getName().getString(), amount);
		if (notification != null && amount > 0.0D) {
			player.sendSystemMessage(Component.literal(notification).withStyle(ChatFormatting.GOLD));
		}
	}

	/**
	 * Amounts of 0 or less are ignored, so this path can only raise a balance.
	 */
	private void addCoins(UUID playerId, String name, double amount) {
		if (amount <= 0.0D) {
			return;
		}
		PlayerData data = data(playerId, name);
		data.coins = Math.max(0.0D, data.coins + amount);
		dirty = true;
	}

	/**
	 * Negative amounts are refused. The same tolerance as hasCoins applies, and the clamp to 0
	 * absorbs the drift, so 9.9999999 minus 10 leaves exactly 0.
	 */
	private boolean tryRemoveCoins(ServerPlayer player, double amount) {
		if (amount < 0.0D) {
			return false;
		}
		PlayerData data = data(player);
		if (data.coins + 0.000001D < amount) {
			return false;
		}
		data.coins = Math.max(0.0D, data.coins - amount);
		dirty = true;
		return true;
	}

	private PlayerData data(ServerPlayer player) {
		return data(player.getUUID(), player.getName().getString());
	}

	/**
	 * Creates the entry on first use. Only a non-blank, different name replaces the stored one, so
	 * offline calls that pass "" keep the last known name.
	 */
	private PlayerData data(UUID playerId, String name) {
		PlayerData data = players.computeIfAbsent(playerId, id -> new PlayerData(id, name));
		if (name != null && !name.isBlank() && !name.equals(data.name)) {
			data.name = name;
			dirty = true;
		}
		return data;
	}

	private Component storeLockedMessage(ServerPlayer player) {
		return storeLockedMessage(storeLockSeconds(player));
	}

	private Component storeLockedMessage(int seconds) {
		return Component.literal(storeLockedText(seconds)).withStyle(ChatFormatting.RED);
	}

	private static String storeLockedText(int seconds) {
		return "Store locked after PvP. Wait " + seconds + " seconds.";
	}

	/**
	 * A missing file leaves the economy empty. A bad entry in any array is skipped with a warning.
	 * A file that cannot be parsed at all is copied aside and every map is cleared, so nothing is
	 * loaded from a broken file.
	 */
	private void read() {
		if (!Files.exists(path)) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(path)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			JsonArray playerArray = root.has("players") ? root.getAsJsonArray("players") : new JsonArray();
			for (JsonElement element : playerArray) {
				try {
					PlayerData data = PlayerData.read(element.getAsJsonObject());
					players.put(data.id, data);
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.warn("Skipped invalid economy player entry in {}.", path, exception);
				}
			}
			JsonArray locks = root.has("pvpRewardLocks") ? root.getAsJsonArray("pvpRewardLocks") : new JsonArray();
			for (JsonElement element : locks) {
				try {
					JsonObject json = element.getAsJsonObject();
					pvpRewardLocks.put(new KillPair(UUID.fromString(json.get("killer").getAsString()), UUID.fromString(json.get("victim").getAsString())), json.get("until").getAsLong());
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.warn("Skipped invalid PvP reward lock in {}.", path, exception);
				}
			}
			JsonArray vaults = root.has("rewardedVaults") ? root.getAsJsonArray("rewardedVaults") : new JsonArray();
			for (JsonElement element : vaults) {
				try {
					rewardedVaults.add(element.getAsString());
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.warn("Skipped invalid rewarded vault entry in {}.", path, exception);
				}
			}
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error("Could not read Thorium economy data from {}.", path, exception);
			AtomicFiles.keepUnreadableCopy(path);
			players.clear();
			pvpRewardLocks.clear();
			rewardedVaults.clear();
		}
	}

	/**
	 * Rebuilds the whole document from memory on each call and writes it through AtomicFiles.
	 * dirty is cleared only after the write succeeds.
	 */
	private void save() {
		JsonObject root = new JsonObject();
		JsonArray playerArray = new JsonArray();
		for (PlayerData data : players.values()) {
			playerArray.add(data.write());
		}
		root.add("players", playerArray);
		JsonArray locks = new JsonArray();
		for (Map.Entry<KillPair, Long> entry : pvpRewardLocks.entrySet()) {
			JsonObject json = new JsonObject();
			json.addProperty("killer", entry.getKey().killer().toString());
			json.addProperty("victim", entry.getKey().victim().toString());
			json.addProperty("until", entry.getValue());
			locks.add(json);
		}
		root.add("pvpRewardLocks", locks);
		JsonArray vaults = new JsonArray();
		for (String vault : rewardedVaults) {
			vaults.add(vault);
		}
		root.add("rewardedVaults", vaults);
		try {
			AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
			dirty = false;
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not save Thorium economy data to {}.", path, exception);
		}
	}

	/**
	 * Values within 0.001 of a whole number print as integers; all others get one decimal in the
	 * root locale. Example: 12.0004 prints "12" and 7.46 prints "7.5".
	 */
	public static String formatCoins(double value) {
		double rounded = Math.rint(value);
		if (Math.abs(value - rounded) < 0.001D) {
			return Integer.toString((int) rounded);
		}
		return String.format(java.util.Locale.ROOT, "%.1f", value);
	}

	private static String formatStrength(double value) {
		return formatCoins(value);
	}

	/**
	 * Whole hours and minutes only; seconds are dropped and the result is at least "1m". Examples:
	 * 5400 gives "1h 30m", 3600 gives "1h", 30 gives "1m".
	 */
	private static String formatDuration(long seconds) {
		long hours = seconds / 3600L;
		long minutes = (seconds % 3600L) / 60L;
		if (hours > 0L && minutes > 0L) {
			return hours + "h " + minutes + "m";
		}
		if (hours > 0L) {
			return hours + "h";
		}
		return Math.max(1L, minutes) + "m";
	}

	/**
	 * Outcome of a store or sell action; message is always the text shown to the player.
	 */
	private record EconomyResult(boolean success, String message) {
		private static EconomyResult success(String message) {
			return new EconomyResult(true, message);
		}

		private static EconomyResult fail(String message) {
			return new EconomyResult(false, message);
		}
	}

	/**
	 * Ordered pair, so A killing B and B killing A have separate cooldowns. Record equality makes
	 * it usable as a map key.
	 */
	private record KillPair(UUID killer, UUID victim) {
	}

	/**
	 * Per-player state. Balance, unlocks, streak, amplifier, playtime remainder and store lock are
	 * saved; the last-position, rotation and idle fields exist only in memory.
	 */
	private static final class PlayerData {
		private final UUID id;
		private String name;
		private double coins;
		private boolean amplifierUnlocked;
		private boolean blocksUnlocked;
		private int killStreak;
		private double activeStrength;
		private int activeTierThreshold;
		private long amplifierExpiresAtMillis;
		private int playtimeRewardRemainderSeconds;
		private long storeLockedUntilMillis;
		private boolean hasLastActivitySample;
		private double lastX;
		private double lastY;
		private double lastZ;
		private float lastYRot;
		private float lastXRot;
		private int inactiveSeconds;

		private PlayerData(UUID id, String name) {
			this.id = id;
			this.name = name == null ? "" : name;
		}

		/**
		 * The activity-sample fields are left out, so idle tracking starts over after a reload.
		 */
		private JsonObject write() {
			JsonObject json = new JsonObject();
			json.addProperty("id", id.toString());
			json.addProperty("name", name);
			json.addProperty("coins", coins);
			json.addProperty("amplifierUnlocked", amplifierUnlocked);
			json.addProperty("blocksUnlocked", blocksUnlocked);
			json.addProperty("killStreak", killStreak);
			json.addProperty("activeStrength", activeStrength);
			json.addProperty("activeTierThreshold", activeTierThreshold);
			json.addProperty("amplifierExpiresAtMillis", amplifierExpiresAtMillis);
			json.addProperty("playtimeRewardRemainderSeconds", playtimeRewardRemainderSeconds);
			json.addProperty("storeLockedUntilMillis", storeLockedUntilMillis);
			return json;
		}

		/**
		 * The id is required; without it an exception is thrown and read() skips the entry. Every
		 * other field falls back to its default when absent, and negative numbers are clamped to
		 * 0.
		 */
		private static PlayerData read(JsonObject json) {
			PlayerData data = new PlayerData(UUID.fromString(json.get("id").getAsString()), json.has("name") ? json.get("name").getAsString() : "");
			data.coins = json.has("coins") ? Math.max(0.0D, json.get("coins").getAsDouble()) : 0.0D;
			data.amplifierUnlocked = json.has("amplifierUnlocked") && json.get("amplifierUnlocked").getAsBoolean();
			data.blocksUnlocked = json.has("blocksUnlocked") && json.get("blocksUnlocked").getAsBoolean();
			data.killStreak = json.has("killStreak") ? Math.max(0, json.get("killStreak").getAsInt()) : 0;
			data.activeStrength = json.has("activeStrength") ? Math.max(0.0D, json.get("activeStrength").getAsDouble()) : 0.0D;
			data.activeTierThreshold = json.has("activeTierThreshold") ? Math.max(0, json.get("activeTierThreshold").getAsInt()) : 0;
			data.amplifierExpiresAtMillis = json.has("amplifierExpiresAtMillis") ? Math.max(0L, json.get("amplifierExpiresAtMillis").getAsLong()) : 0L;
			data.playtimeRewardRemainderSeconds = json.has("playtimeRewardRemainderSeconds") ? Math.max(0, json.get("playtimeRewardRemainderSeconds").getAsInt()) : 0;
			data.storeLockedUntilMillis = json.has("storeLockedUntilMillis") ? Math.max(0L, json.get("storeLockedUntilMillis").getAsLong()) : 0L;
			return data;
		}
	}

	/**
	 * The price is resolved through the config on every call, so a changed config value affects
	 * the next display and purchase.
	 */
	public record StoreOffer(String id, Item item, int count, double defaultPrice) {
		public double price() {
			return ThoriumConfig.storePrice(id, defaultPrice);
		}

		public ItemStack stack() {
			return new ItemStack(item, count);
		}

		/**
		 * Shows the base config price in the lore, without the finale multiplier applied in
		 * createEconomyPayload and purchaseOffer.
		 */
		public ItemStack displayStack(ServerPlayer player) {
			ItemStack stack = stack();
			double price = price();
			stack.set(DataComponents.LORE, new ItemLore(List.of(
					Component.literal("Price: " + formatCoins(price) + " Thorium Coins").withStyle(ChatFormatting.GOLD),
					Component.literal("Balance: " + formatCoins(ThoriumEconomyManager.getCoins(player)) + " Thorium Coins").withStyle(ChatFormatting.GRAY),
					Component.literal("Click to purchase. No purchase limits.").withStyle(ChatFormatting.DARK_GRAY)
			)));
			return stack;
		}
	}

	/**
	 * A fixed per-item payout used for sell_stack and sell_all and as the override in sellPrice.
	 */
	public record SellOffer(String id, Item item, double unitPrice) {
	}
}

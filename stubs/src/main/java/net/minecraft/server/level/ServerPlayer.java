// Stand-in for the host (Minecraft 26.2): a player on the server: connection, game mode, permission level, and a log of all it is sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;

public class ServerPlayer extends Player implements CommandSource {
	/** One thing the player was sent, in order: kind is chat, actionbar, sound, menu, close_menu, kick, ... */
	public record Sent(String kind, Component text, Object detail) {}

	public final MinecraftServer server;
	public ServerGamePacketListenerImpl connection;
	public final ServerPlayerGameMode gameMode;
	private final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());
	private int permissionLevel;
	private int containerCounter;
	private Entity camera;
	private boolean disconnected;

	public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
		super(level, profile);
		this.server = server;
		this.gameMode = new ServerPlayerGameMode(this);
		this.camera = this;
	}

	@Override public ServerLevel level() { return (ServerLevel) super.level(); }
	@Override public MinecraftServer getServer() { return server; }
	public NameAndId nameAndId() { return new NameAndId(getGameProfile()); }

	// what the player was sent
	/** Returns and forgets everything recorded so far. */
	public List<Sent> drainSent() { synchronized (sent) { List<Sent> out = List.copyOf(sent); sent.clear(); return out; } }
	public void record(String kind, Component text, Object detail) { sent.add(new Sent(kind, text, detail)); }
	@Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
	public void sendSystemMessage(Component message, boolean overlay) { if (message != null) record(overlay ? "actionbar" : "chat", message, null); }
	@Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }

	// permissions and game mode
	public int getPermissionLevel() {
		int op = 0;
		if (server != null && server.getPlayerList() != null) op = server.getPlayerList().getOpLevel(nameAndId());
		return Math.max(op, permissionLevel);
	}
	public GameType gameMode() { return gameMode.getGameModeForPlayer(); }
	public boolean setGameMode(GameType type) { if (!gameMode.changeGameModeForPlayer(type)) return false; onUpdateAbilities(); if (type == GameType.SPECTATOR) { removeEntitiesOnShoulder(); stopRiding(); } return true; }
	/**
	 * Empty in this stub. Minecraft's version releases the parrots riding on the player's
	 * shoulders as entities in the world.
	 */
	private void removeEntitiesOnShoulder() {}
	@Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
	@Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

	// commands
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(this, position(), level(), getPermissionLevel(), getName().getString(), getDisplayName(), server, this);
	}
	/**
	 * Always true here. Minecraft's player accepts command feedback only while the
	 * sendCommandFeedback game rule is on.
	 */
	@Override public boolean acceptsSuccess() { return true; }
	@Override public boolean acceptsFailure() { return true; }

	public PlayerAdvancements getAdvancements() { return server.getPlayerList().getPlayerAdvancements(this); }

	// camera
	public void setCamera(Entity entity) { camera = entity == null ? this : entity; }

	// menus
	public int nextContainerCounter() { containerCounter = containerCounter % 100 + 1; return containerCounter; }
	@Override
	public OptionalInt openMenu(MenuProvider provider) {
		if (provider == null) return OptionalInt.empty();
		if (containerMenu != inventoryMenu) closeContainer();
		int id = nextContainerCounter();
		AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
		if (menu == null) { if (isSpectator()) sendSystemMessage(Component.translatable("container.spectatorCantOpen"), true); return OptionalInt.empty(); }
		containerMenu = menu;
		// The open menu is only written to the sent log. Minecraft sends an open-screen packet to
		// the client and sets up the menu's listeners.
		record("menu", provider.getDisplayName(), menu);
		return OptionalInt.of(id);
	}
	@Override
	public void closeContainer() {
		AbstractContainerMenu open = containerMenu;
		doCloseContainer();
		if (open != inventoryMenu) record("close_menu", null, open);
	}

	// teleporting
	@Override
	public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
		if (isSleeping()) return false;
		if (resetCamera) setCamera(this);
		ServerLevel from = level();
		if (level != from) {
			from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
			unsetRemoved();
			setLevel(level);
			super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
			level.addDuringTeleport(this);
		} else super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
		return true;
	}
	public ServerPlayer teleport(TeleportTransition transition) {
		if (transition.newLevel() == null) return null;
		teleportTo(transition.newLevel(), transition.position().x, transition.position().y, transition.position().z, Set.of(), transition.yRot(), transition.xRot(), true);
		setDeltaMovement(transition.deltaMovement());
		return this;
	}

	// combat and death
	@Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return super.hurtServer(level, source, amount); }
	@Override public boolean canHarmPlayer(Player other) { return super.canHarmPlayer(other); }
	@Override public void die(DamageSource source) { super.die(source); containerMenu = inventoryMenu; }
	@Override public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) { return super.drop(stack, throwRandomly, retainOwnership); }

	// connection
	public void markDisconnected() { disconnected = true; }
	public boolean hasDisconnected() { return disconnected; }

	@Override
	public void tick() {
		super.tick();
		if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
	}
}

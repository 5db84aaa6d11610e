// Stand-in for the host (Minecraft 26.2): who runs a command, where, and with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
	public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
	public static final SimpleCommandExceptionType ERROR_NOT_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));
	private final CommandSource source;
	private final Vec3 worldPosition;
	private final ServerLevel level;
	private final int permissionLevel;
	private final String textName;
	private final Component displayName;
	private final MinecraftServer server;
	private final Entity entity;
	private final boolean silent;
	public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
		this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false);
	}
	public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
		this.source = source; this.worldPosition = worldPosition; this.level = level; this.permissionLevel = permissionLevel; this.textName = textName;
		this.displayName = displayName; this.server = server; this.entity = entity; this.silent = silent;
	}
	public boolean hasPermission(int level) { return permissionLevel >= level; }
	public Vec3 getPosition() { return worldPosition; }
	public MinecraftServer getServer() { return server; }
	public String getTextName() { return textName; }
	public Entity getEntity() { return entity; }
	public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }
	public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
		if (entity instanceof ServerPlayer player) return player;
		throw ERROR_NOT_PLAYER.create();
	}
	/**
	 * The broadcastToAdmins flag is ignored here, so success is only sent to this source; in the
	 * game a true flag also relays the message to online operators.
	 */
	public void sendSuccess(Supplier<Component> messageSupplier, boolean broadcastToAdmins) {
		if (!silent && source.acceptsSuccess()) source.sendSystemMessage(messageSupplier.get());
	}
	public void sendFailure(Component message) {
		if (!silent && source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
	}
	public void sendSystemMessage(Component message) {
		if (!silent) source.sendSystemMessage(message);
	}
}

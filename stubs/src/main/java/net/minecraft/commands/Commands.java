// Stand-in for the host (Minecraft 26.2): the server's command dispatcher; fires Fabric's CommandRegistrationCallback when built.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
	private static final Logger LOGGER = LoggerFactory.getLogger("Commands");
	public static final int LEVEL_ALL = 0, LEVEL_MODERATORS = 1, LEVEL_GAMEMASTERS = 2, LEVEL_ADMINS = 3, LEVEL_OWNERS = 4;
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
	/**
	 * Only /worldborder is registered here before the Fabric callback runs, while the game's
	 * constructor registers its whole set of built-in commands.
	 */
	public Commands(CommandSelection selection, CommandBuildContext context) {
		// The game's /worldborder get|set <distance> (operators), on the overworld border the other levels follow.
		dispatcher.register(literal("worldborder").requires(source -> source.hasPermission(LEVEL_GAMEMASTERS))
				.then(literal("get").executes(c -> {
					int size = (int) Math.round(c.getSource().getServer().overworld().getWorldBorder().getSize());
					c.getSource().sendSuccess(() -> Component.literal("The world border is currently " + size + " block(s) wide"), false);
					return size;
				}))
				.then(literal("set").then(argument("distance", com.mojang.brigadier.arguments.DoubleArgumentType.doubleArg(1.0, 5.9999968E7)).executes(c -> {
					double size = com.mojang.brigadier.arguments.DoubleArgumentType.getDouble(c, "distance");
					c.getSource().getServer().overworld().getWorldBorder().setSize(size);
					c.getSource().sendSuccess(() -> Component.literal("Set the world border to " + String.format(java.util.Locale.ROOT, "%.1f", size) + " block(s) wide"), true);
					return (int) size;
				}))));
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
	}
	public Commands() { this(CommandSelection.DEDICATED, new CommandBuildContext(null)); }
	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
	public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
	public void performPrefixedCommand(CommandSourceStack source, String command) {
		command = command.startsWith("/") ? command.substring(1) : command;
		performCommand(dispatcher.parse(command, source), command);
	}
	public void performCommand(ParseResults<CommandSourceStack> parsed, String command) {
		CommandSourceStack source = parsed.getContext().getSource();
		try {
			dispatcher.execute(parsed);
		} catch (CommandSyntaxException e) {
			source.sendFailure(Component.literal(e.getRawMessage().getString()));
			if (e.getInput() != null && e.getCursor() >= 0) {
				int cursor = Math.min(e.getInput().length(), e.getCursor());
				String before = e.getInput().substring(Math.max(0, cursor - 10), cursor);
				source.sendFailure(Component.literal((cursor > 10 ? "..." : "") + before + e.getInput().substring(cursor) + "<--[HERE]"));
			}
		} catch (Exception e) {
			LOGGER.error("Command exception: /{}", command, e);
			source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e).withStyle(ChatFormatting.RED));
		}
	}
	public enum CommandSelection {
		ALL(true, true), DEDICATED(true, false), INTEGRATED(false, true);
		public final boolean includeIntegrated;
		public final boolean includeDedicated;
		CommandSelection(boolean includeDedicated, boolean includeIntegrated) { this.includeDedicated = includeDedicated; this.includeIntegrated = includeIntegrated; }
	}
}

// Stand-in for the host (Minecraft 26.2): entity/player argument: a player name (or @s/@p/@a/@r) resolved against the server's players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements com.mojang.brigadier.arguments.ArgumentType<EntityArgument.Selector> {
	public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
	public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
	public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));
	private final boolean single;
	private final boolean playersOnly;
	protected EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }
	public static EntityArgument player() { return new EntityArgument(true, true); }
	public static EntityArgument players() { return new EntityArgument(false, true); }
	public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
		return context.getArgument(name, Selector.class).findSinglePlayer(context.getSource());
	}
	@Override public Selector parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		String text;
		if (reader.canRead() && reader.peek() == '@') {
			reader.skip();
			char kind = reader.canRead() ? reader.read() : ' ';
			// Only @s, @p, @a and @r are accepted, with no bracketed options, and no permission
			// check is made before a selector is allowed; the game also accepts @e and @n, parses
			// filters in square brackets and can reject selectors with
			// ERROR_SELECTORS_NOT_ALLOWED.
			if ("spar".indexOf(kind) < 0) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Unknown selector type '@" + kind + "'"); }
			text = "@" + kind;
			if (single && kind == 'a') { reader.setCursor(start); throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader); }
		} else {
			text = reader.readUnquotedString();
			if (text.isEmpty() || text.length() > 36) { reader.setCursor(start); throw CommandSyntaxException.at(reader, "Invalid name or UUID"); }
		}
		return new Selector(text, single);
	}
	public record Selector(String text, boolean single) {
		public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
			List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
			List<ServerPlayer> result = new ArrayList<>();
			switch (text) {
				case "@s" -> { if (source.getPlayer() != null) result.add(source.getPlayer()); }
				case "@a" -> result.addAll(online);
				case "@r" -> { if (!online.isEmpty()) result.add(online.get(new java.util.Random().nextInt(online.size()))); }
				case "@p" -> {
					ServerPlayer nearest = null;
					double best = Double.MAX_VALUE;
					for (ServerPlayer player : online) {
						double distance = player.position().distanceToSqr(source.getPosition());
						if (distance < best) { best = distance; nearest = player; }
					}
					if (nearest != null) result.add(nearest);
				}
				default -> {
					for (ServerPlayer player : online) if (player.getGameProfile().name().equalsIgnoreCase(text) || player.getUUID().toString().equalsIgnoreCase(text)) { result.add(player); break; }
				}
			}
			return result;
		}
		public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
			List<ServerPlayer> players = findPlayers(source);
			if (players.size() != 1) throw NO_PLAYERS_FOUND.create();
			return players.get(0);
		}
	}
}

// Stand-in for the host (Minecraft 26.2): Fabric API block break events of a player.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
	private PlayerBlockBreakEvents() {}
	public static final Event<Before> BEFORE = EventFactory.createArrayBacked(Before.class, ls -> (level, player, pos, state, blockEntity) -> {
		for (Before l : ls) if (!l.beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
		return true;
	});
	public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class, ls -> (level, player, pos, state, blockEntity) -> { for (After l : ls) l.afterBlockBreak(level, player, pos, state, blockEntity); });
	public static final Event<Canceled> CANCELED = EventFactory.createArrayBacked(Canceled.class, ls -> (level, player, pos, state, blockEntity) -> { for (Canceled l : ls) l.onBlockBreakCanceled(level, player, pos, state, blockEntity); });
	@FunctionalInterface public interface Before { boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }
	@FunctionalInterface public interface After { void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }
	@FunctionalInterface public interface Canceled { void onBlockBreakCanceled(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }
}

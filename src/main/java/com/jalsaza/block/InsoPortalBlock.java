package com.jalsaza.block;

import com.jalsaza.admin.AdminState;
import com.jalsaza.registry.ModBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The short-lived portal an Inso Fire Charge opens: a frameless 2 x 3 sheet that closes by itself
 * after 30 seconds. A player stepping in goes to the Nether (coordinates divided by 8), or from the
 * Nether back to the Overworld (multiplied by 8), landing on the first safe floor found there; with
 * none, a small obsidian platform is made. Nether access switched off in the admin panel keeps
 * players out, as it does for vanilla portals.
 */
public final class InsoPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    public static final int WIDTH = 2;
    public static final int HEIGHT = 3;
    private static final int LIFETIME_TICKS = 30 * 20;
    private static final double NETHER_SCALE = 8.0D;

    public InsoPortalBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    /**
     * Fills the 2 x 3 sheet whose lower corner is base, along axis (X or Z), wherever the world has
     * room (air or replaceable blocks); solid blocks in the way are kept.
     */
    public static void createPortal(ServerLevel level, BlockPos base, Direction.Axis axis) {
        Direction.Axis sheetAxis = axis == Direction.Axis.Z ? Direction.Axis.Z : Direction.Axis.X;
        Direction along = sheetAxis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockState portal = ModBlocks.INSO_PORTAL.defaultBlockState().setValue(AXIS, sheetAxis);
        for (int width = 0; width < WIDTH; width++) {
            for (int height = 0; height < HEIGHT; height++) {
                BlockPos pos = base.relative(along, width).above(height);
                if (level.isOutsideBuildHeight(pos.getY()) || !level.getWorldBorder().isWithinBounds(pos)) {
                    continue;
                }
                BlockState current = level.getBlockState(pos);
                if (!current.isAir() && !current.canBeReplaced() && !current.is(ModBlocks.INSO_PORTAL)) {
                    continue;
                }
                level.setBlock(pos, portal, Block.UPDATE_ALL);
                level.scheduleTick(pos, ModBlocks.INSO_PORTAL, LIFETIME_TICKS);
            }
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel from) || player.isOnPortalCooldown()) {
            return;
        }
        boolean toNether = !from.dimension().equals(Level.NETHER);
        ServerLevel destination = toNether ? from.getServer().getLevel(Level.NETHER) : from.getServer().overworld();
        player.setPortalCooldown();
        if (destination == null) {
            return;
        }
        if (toNether && !AdminState.get(from.getServer()).isNetherAccessEnabled()) {
            player.sendSystemMessage(Component.translatable("message.thoriumsmp.admin.nether_disabled"));
            return;
        }
        double scale = toNether ? 1.0D / NETHER_SCALE : NETHER_SCALE;
        BlockPos target = BlockPos.containing(player.getX() * scale, player.getY(), player.getZ() * scale);
        BlockPos landing = toNether ? netherLanding(destination, target) : surfaceLanding(destination, target);
        player.teleportTo(destination, landing.getX() + 0.5D, landing.getY(), landing.getZ() + 0.5D, Set.of(),
                player.getYRot(), player.getXRot(), true);
    }

    /** Highest standable spot from y 120 down to 32, or a 3 x 3 obsidian floor at y 70. */
    private static BlockPos netherLanding(ServerLevel level, BlockPos target) {
        for (int y = 120; y >= 32; y--) {
            BlockPos feet = new BlockPos(target.getX(), y, target.getZ());
            if (standable(level, feet)) {
                return feet;
            }
        }
        BlockPos feet = new BlockPos(target.getX(), 70, target.getZ());
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlock(feet.offset(dx, -1, dz), Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(feet.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(feet.offset(dx, 1, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        return feet;
    }

    private static BlockPos surfaceLanding(ServerLevel level, BlockPos target) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getX(), target.getZ());
        return new BlockPos(target.getX(), Math.max(y, level.getMinY() + 1), target.getZ());
    }

    private static boolean standable(ServerLevel level, BlockPos feet) {
        return level.getBlockState(feet.below()).isSolid()
                && level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }
}

/*
 * Boots a StandInHost on a temporary world, ticks it, then checks the blocks placed in the
 * overworld and the End, the marker files under data/, and the chat lines a player receives. Each
 * test stops its host in a finally block, and the marker files are only read after that stop.
 * Feature switches change which placements happen: the lab island and the custom End island are
 * toggled through the /admin menu, and the Astral Manor through AdminState.toggle. A later start
 * on the same world directory shows that the saved marker is honoured.
 */
package com.jalsaza.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.block.ColoredVoxelBlockEntity;
import com.jalsaza.registry.ModBlocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import standin.StandInHost;

/** The lab island (.litematic), the custom End island (.schem) and the Astral Manor placement. */
class StructureTest {
    /**
     * After install this block must be polished blackstone bricks with grass directly below it;
     * the marker records the centre one block lower, at y 63.
     */
    private static final BlockPos LAB = new BlockPos(361, 64, -1498);
    /**
     * Checked in the End level: obsidian once the End island is placed, still air while that
     * feature is off.
     */
    private static final BlockPos END_CENTRE = new BlockPos(0, 64, 0);

    /**
     * Passes null to the constructor and starts on the given world directory; the caller owns the
     * host and must stop it.
     */
    private static StandInHost start(Path world) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(world);
        return host;
    }

    /**
     * Fails with IndexOutOfBoundsException when nothing has been sent to the player, because the
     * index becomes -1.
     */
    private static String last(StandInHost host, String player) {
        List<String> sent = host.sentTo(player);
        return sent.get(sent.size() - 1);
    }

    @Test
    void startPlacesTheLabIslandAndTheEndIslandWritesTheirMarkersAndSkipsThemOnTheNextStart(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        StandInHost host = start(world);
        try {
            MinecraftServer server = host.server();
            assertFalse(LabIslandInstaller.isStrongholdInstalled(server));
            // Nothing is installed before ticking, so the 600 ticks are what let the placement
            // run.
            host.tick(600);
            assertTrue(LabIslandInstaller.isStrongholdInstalled(server));
            assertTrue(server.overworld().getBlockState(LAB).is(Blocks.POLISHED_BLACKSTONE_BRICKS));
            assertTrue(server.overworld().getBlockState(LAB.below()).is(Blocks.GRASS_BLOCK));
            assertTrue(server.getLevel(Level.END).getBlockState(END_CENTRE).is(Blocks.OBSIDIAN));
        } finally {
            host.stop();
        }
        // The marker must start with "asset=" and carry the centre 361,63,-1498, one below LAB.
        String marker = Files.readString(world.resolve("data/thoriumsmp_stronghold_island.txt"));
        assertTrue(marker.startsWith("asset=") && marker.contains("centre=361,63,-1498"), marker);
        assertTrue(Files.exists(world.resolve("data/thoriumsmp_end_island.txt")));

        // The same world directory is reopened, and the installer reports the stronghold as
        // installed without a single tick.
        StandInHost again = start(world);
        try {
            assertTrue(LabIslandInstaller.isStrongholdInstalled(again.server()));
        } finally {
            again.stop();
        }
    }

    @Test
    void switchingTheIslandFeaturesOffStopsTheirPlacementAndOnStartsItAgain(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        StandInHost host = start(world);
        try {
            MinecraftServer server = host.server();
            // Each click names a menu button by its label; Disable is clicked once per feature
            // after that feature's entry is selected.
            host.join("Alice", true);
            host.act("Alice /admin");
            host.act("Alice click Features");
            host.act("Alice click World & Content");
            host.act("Alice click Thorium Lab Island");
            host.act("Alice click Disable");
            host.act("Alice click Custom End Island");
            host.act("Alice click Disable");
            assertFalse(AdminState.get(server).isEnabled(ServerFeature.LAB_ISLAND));
            assertFalse(AdminState.get(server).isEnabled(ServerFeature.CUSTOM_END_ISLAND));
            // With both features off, 600 ticks place nothing and write no stronghold marker.
            host.tick(600);
            assertFalse(LabIslandInstaller.isStrongholdInstalled(server));
            assertFalse(Files.exists(world.resolve("data/thoriumsmp_stronghold_island.txt")));
            assertTrue(server.getLevel(Level.END).getBlockState(END_CENTRE).isAir());

            // Clicking each feature entry again without Disable turns it back on; if the check
            // fails, the assertion message is everything sent to Alice.
            host.act("Alice click Thorium Lab Island");
            host.act("Alice click Custom End Island");
            assertTrue(AdminState.get(server).isEnabled(ServerFeature.LAB_ISLAND), host.sentTo("Alice")::toString);
            host.tick(600);
            assertTrue(LabIslandInstaller.isStrongholdInstalled(server));
            assertTrue(server.getLevel(Level.END).getBlockState(END_CENTRE).is(Blocks.OBSIDIAN));
        } finally {
            host.stop();
        }
    }

    @Test
    void manorPlacesColouredVoxelsAroundThePlayerAndCancelStopsIt(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            ServerLevel level = host.server().overworld();
            host.act("Alice tp 100 70 100");
            host.act("Alice /thorium manor place");
            // The reply echoes the player's block position and facing; the layout has 10 blocks.
            assertEquals("chat: Started placing Astral Manor at 100 70 100 facing south. Blocks: 10.", last(host, "Alice"));
            // A second place while the first is still pending is refused, and the first placement
            // is kept.
            host.act("Alice /thorium manor place");
            assertEquals("failure: Manor placing. Wait or use /thorium manor cancel.", last(host, "Alice"));
            // One tick finishes all 10 blocks.
            host.tick(1);
            assertTrue(host.sentTo("Alice").contains("chat: Astral Manor placement complete."));
            // Facing south the 3 x 3 layout is turned half round about the player's block.
            BlockPos corner = new BlockPos(101, 70, 101);
            assertTrue(level.getBlockState(corner).is(ModBlocks.COLORED_VOXEL));
            // The pattern binds the block entity so the check can require a non-zero packed
            // colour.
            assertTrue(level.getBlockEntity(corner) instanceof ColoredVoxelBlockEntity voxel && voxel.getPackedColor() != 0);

            host.act("Alice tp 200 70 200");
            host.act("Alice /thorium manor place");
            // The cancel comes before any tick, so the placement queued at 200 70 200 never writes
            // a block.
            host.act("Alice /thorium manor cancel");
            assertEquals("chat: Cancelled 1 manor placement(s).", last(host, "Alice"));
            host.tick(1);
            assertTrue(level.getBlockState(new BlockPos(200, 70, 200)).isAir());

            // ASTRAL_MANOR was on, so this toggle turns it off and the next place command is
            // refused.
            AdminState.get(host.server()).toggle(ServerFeature.ASTRAL_MANOR);
            host.act("Alice /thorium manor place");
            assertEquals("failure: Manor placement is disabled.", last(host, "Alice"));
        } finally {
            host.stop();
        }
    }
}

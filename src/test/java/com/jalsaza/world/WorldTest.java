/*
 * Checks world generation and mining rules on a StandInHost server. The tests cover the Thorium
 * crater feature placed directly on hand-built ground, the tick-driven crater preparation job run
 * through /thorium crater commands, and the guard that stops certain ores being broken with a
 * weaker pickaxe. Each test starts its own host on a temporary world and stops it in a finally
 * block. Features are switched through AdminState toggles, and results are read either from the
 * level's blocks or from the lines the host recorded as sent to the player.
 */
package com.jalsaza.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModFeatures;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import standin.StandInHost;

/** Thorium craters, crater preparation and the ore mining guard. */
class WorldTest {
    /**
     * Builds a host and starts it on the given folder; tests reach the server afterwards through
     * host.server().
     */
    private static StandInHost start(Path world) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(world);
        return host;
    }

    /**
     * Returns the newest line sent to the player; with nothing sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static String last(StandInHost host, String player) {
        List<String> sent = host.sentTo(player);
        return sent.get(sent.size() - 1);
    }

    @Test
    void craterFeatureCarvesABowlIntoFlatGroundOnlyWhileItIsOn(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerLevel level = host.server().overworld();
            // A flat 64 x 64 pad for x and z 8 to 71: stone from y 55 to 69 under a grass surface
            // at y 70.
            for (int x = 8; x < 72; x++) {
                for (int z = 8; z < 72; z++) {
                    for (int y = 55; y < 70; y++) level.setBlock(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                    level.setBlock(new BlockPos(x, 70, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
                }
            }
            // The fixed seed 42 gives the same crater on every run; this one context is placed
            // twice, first with the feature off and then on.
            FeaturePlaceContext<NoneFeatureConfiguration> context = new FeaturePlaceContext<>(level, RandomSource.create(42L),
                    new BlockPos(37, 0, 45), NoneFeatureConfiguration.INSTANCE);

            // One toggle makes place return false and a second makes it return true, so generation
            // starts on and this call switches it off; the grass must stay untouched.
            AdminState.get(host.server()).toggle(ServerFeature.THORIUM_CRATER_GENERATION);
            assertFalse(ModFeatures.THORIUM_CRATER.place(context));
            assertTrue(level.getBlockState(new BlockPos(40, 70, 40)).is(Blocks.GRASS_BLOCK));

            AdminState.get(host.server()).toggle(ServerFeature.THORIUM_CRATER_GENERATION);
            assertTrue(ModFeatures.THORIUM_CRATER.place(context));
            // The crater centres on the middle of the origin's chunk and sinks below the old surface there.
            assertTrue(level.getBlockState(new BlockPos(40, 70, 40)).isAir());
            int craterStone = 0;
            // The scan covers x and z 16 to 63, which is the 3 x 3 chunks around the origin's
            // chunk 2 (blocks 32 to 47); it counts every tuff, smooth basalt, thorium ore or
            // thorium acid block.
            for (int x = 16; x < 64; x++) {
                for (int z = 16; z < 64; z++) {
                    for (int y = 50; y < 72; y++) {
                        var state = level.getBlockState(new BlockPos(x, y, z));
                        if (state.is(Blocks.TUFF) || state.is(Blocks.SMOOTH_BASALT) || state.is(ModBlocks.THORIUM_ORE) || state.is(ModBlocks.THORIUM_ACID)) craterStone++;
                    }
                }
            }
            assertTrue(craterStone > 100, "crater stone: " + craterStone);
            // Writes stay inside the 3 x 3 chunks around the feature's chunk.
            assertTrue(level.getBlockState(new BlockPos(10, 70, 40)).is(Blocks.GRASS_BLOCK));

            // Below sea level + 2 there is no crater.
            FeaturePlaceContext<NoneFeatureConfiguration> low = new FeaturePlaceContext<>(level, RandomSource.create(42L),
                    new BlockPos(200, 0, 200), NoneFeatureConfiguration.INSTANCE);
            assertFalse(ModFeatures.THORIUM_CRATER.place(low));
        } finally {
            host.stop();
        }
    }

    @Test
    void craterPreparationStartsReportsAndCancelsOverTicks(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.act("Alice /thorium crater status");
            assertEquals("chat: No crater preparation running.", last(host, "Alice"));
            // Radius 512 spans 1024 blocks a side, which is 64 chunks; the message counts 65 a
            // side, giving 65 x 65 = 4225 chunks.
            host.act("Alice /thorium crater start 512");
            assertEquals("chat: Crater preparation started. Area: 1024x1024 block area. 4225 chunks will be checked, with about 10 crater attempts.",
                    last(host, "Alice"));
            host.act("Alice /thorium crater status");
            // No ticks have run yet, so no chunks are done and there is no ETA.
            assertEquals("chat: Crater preparation: 0% (0/4225 chunks, radius 512, ETA calculating).", last(host, "Alice"));
            host.act("Alice /thorium crater start 512");
            assertEquals("failure: Crater job already running or queued.", last(host, "Alice"));
            // After 40 ticks, 38 to 40 chunks are done, about one chunk per tick; 40 of 4225 is
            // under 1%, so the status still reads 0%.
            host.tick(40);
            CraterPreparationManager.Snapshot status = CraterPreparationManager.status();
            assertTrue(status.completedChunks() >= 38 && status.completedChunks() <= 40, status::toString);
            host.act("Alice /thorium crater status");
            assertTrue(last(host, "Alice").startsWith("chat: Crater preparation: 0% (" + status.completedChunks() + "/4225 chunks, radius 512"), last(host, "Alice"));
            host.act("Alice /thorium crater cancel");
            assertTrue(host.sentTo("Alice").contains("chat: Crater preparation cancelled."));
            host.act("Alice /thorium crater cancel");
            assertEquals("failure: No crater preparation running.", last(host, "Alice"));

            // Radius 10 covers 9 chunks, a 3 x 3 square, which finishes well inside 40 ticks at
            // about one chunk per tick.
            host.act("Alice /thorium crater start 10");
            host.tick(40);
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.startsWith("chat: Thorium crater preparation complete: 9 chunks prepared")),
                    host.sentTo("Alice")::toString);
            // Without a radius the job covers the default 2000 blocks, not the whole world border; above 15000 is refused.
            host.act("Alice /thorium crater start");
            assertEquals(2000, CraterPreparationManager.status().radiusBlocks());
            host.act("Alice /thorium crater cancel");
            // 15001 is refused with the integer argument's bound message, so the radius tops out
            // at 15000.
            host.act("Alice /thorium crater start 15001");
            assertTrue(host.sentTo("Alice").contains("failure: Integer must not be more than 15000, found 15001"));

            // With CRATER_PREPARATION toggled off, start fails with the disabled message instead
            // of starting a job.
            AdminState.get(host.server()).toggle(ServerFeature.CRATER_PREPARATION);
            host.act("Alice /thorium crater start 512");
            assertEquals("failure: Crater preparation is disabled.", last(host, "Alice"));
        } finally {
            host.stop();
        }
    }

    @Test
    void oreMiningGuardRefusesProtectedOresWithoutADiamondPickaxeInSurvival(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            // Alice places one lapis nexus ore and then two thorium ores in a row at y 64.
            host.act("Alice hold thoriumsmp:lapis_nexus_ore");
            host.act("Alice place 3 64 3");
            host.act("Alice hold thoriumsmp:thorium_ore 2");
            host.act("Alice place 4 64 3");
            host.act("Alice place 5 64 3");
            host.act("Alice hold minecraft:iron_pickaxe");
            // With an iron pickaxe the break is cancelled, the block stays in place, and an action
            // bar message names the tool required.
            host.act("Alice break 3 64 3");
            assertTrue(host.sentTo("Alice").containsAll(List.of("break 3 64 3: cancelled, still thoriumsmp:lapis_nexus_ore",
                    "actionbar: A diamond pickaxe or better is required.")), host.sentTo("Alice")::toString);
            host.act("Alice hold minecraft:diamond_pickaxe");
            // A diamond pickaxe breaks the first thorium ore normally.
            host.act("Alice break 4 64 3");
            assertEquals("break 4 64 3: broke thoriumsmp:thorium_ore", last(host, "Alice"));
            host.act("Alice hold minecraft:iron_pickaxe");
            // In creative mode the guard does not apply, so even an iron pickaxe breaks the second
            // thorium ore.
            host.act("Alice gamemode creative");
            host.act("Alice break 5 64 3");
            assertEquals("break 5 64 3: broke thoriumsmp:thorium_ore", last(host, "Alice"));
        } finally {
            host.stop();
        }
    }
}

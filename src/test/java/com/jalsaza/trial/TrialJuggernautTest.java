/*
 * Checks that an ominous trial spawner near a player gets a single roll for a Thorium Juggernaut,
 * that the roll is recorded in a JSON file in the world folder, and that the juggernaut drops
 * ominous trial keys when killed. The test builds both spawners itself, reseeds the level's random
 * before each tick so the roll succeeds, and waits for the rolls file to change. It then counts
 * live juggernauts inside AREA.
 */
package com.jalsaza.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import com.jalsaza.entity.ThoriumJuggernautEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.phys.AABB;
import standin.StandInHost;

class TrialJuggernautTest {
    /**
     * A 60 x 50 x 60 box around the origin that holds both spawners and the player's position.
     */
    private static final AABB AREA = new AABB(-30, 40, -30, 30, 90, 30);
    private static final long LUCKY_SEED = luckySeed();

    /**
     * Tries seeds upward from 0 and returns the first one whose java.util.Random gives a first
     * nextFloat below 0.10.
     */
    private static long luckySeed() {
        long seed = 0;
        while (new Random(seed).nextFloat() >= 0.10F) seed++;
        return seed;
    }

    /** Ticks until the next scan has saved its rolls, seeding the level's random so the first roll is under 10%. */
    private static void scanWithLuckyRoll(StandInHost host, ServerLevel level, Path rolls) throws Exception {
        // A missing rolls file counts as empty text, so the first scan that creates the file also
        // ends the wait.
        String before = Files.exists(rolls) ? Files.readString(rolls) : "";
        // Stops once the file text differs from the snapshot, or after 41 ticks; reseeding before
        // every tick keeps the lucky roll ready on whichever tick runs the scan.
        for (int i = 0; i < 41 && (Files.exists(rolls) ? Files.readString(rolls) : "").equals(before); i++) {
            level.getRandom().setSeed(LUCKY_SEED);
            host.tick(1);
        }
    }

    private static List<ThoriumJuggernautEntity> juggernauts(ServerLevel level) {
        return level.getEntitiesOfClass(ThoriumJuggernautEntity.class, AREA, e -> e.isAlive());
    }

    @Test
    void ominousSpawnerNearAPlayerIsRolledOnce(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        Path rolls = world.resolve("thoriumsmp_trial_juggernauts.json");
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(world);
        try {
            ServerLevel level = server.overworld();
            // A stone floor at y 63 covering x 2 to 12 and z 2 to 8, under both spawners.
            for (int x = 2; x <= 12; x++) for (int z = 2; z <= 8; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(new BlockPos(5, 64, 5), Blocks.TRIAL_SPAWNER.defaultBlockState().setValue(TrialSpawnerBlock.OMINOUS, true), 3);
            level.setBlock(new BlockPos(10, 64, 5), Blocks.TRIAL_SPAWNER.defaultBlockState(), 3);
            host.join("Alice", true);
            host.act("Alice tp 0 64 0");

            scanWithLuckyRoll(host, level, rolls);
            assertTrue(Files.readString(rolls).contains("\"minecraft:overworld:5,64,5\""), Files.readString(rolls));
            // Only the ominous spawner at 5,64,5 gets a key in the file; the plain one at 10,64,5
            // must be absent.
            assertTrue(!Files.readString(rolls).contains("10,64,5"), "a plain trial spawner is never rolled");
            List<ThoriumJuggernautEntity> spawned = juggernauts(level);
            assertEquals(1, spawned.size());
            assertTrue(spawned.getFirst().entityTags().contains(TrialJuggernautManager.TRIAL_JUGGERNAUT_TAG));
            // The bound 2*2*3 = 12 is a squared distance, so the juggernaut must stand within
            // about 3.46 blocks of the spawner's centre.
            assertTrue(spawned.getFirst().distanceToSqr(5.5, 64, 5.5) <= 2 * 2 * 3, "beside the spawner");

            // Later scans, lucky or not, leave the rolled spawner alone.
            for (int i = 0; i < 3; i++) {
                level.getRandom().setSeed(LUCKY_SEED);
                // Each round reseeds once and then runs 41 ticks, the same span scanWithLuckyRoll
                // waits at most, so the spawner gets three more lucky chances to roll again.
                host.tick(41);
            }
            assertEquals(1, juggernauts(level).size());

            host.act("Alice kill thoriumsmp:thorium_juggernaut");
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, AREA, e -> e.getItem().is(Items.OMINOUS_TRIAL_KEY));
            // The keys may fall as several item entities, so their stack counts are summed to 10.
            assertEquals(10, drops.stream().mapToInt(e -> e.getItem().getCount()).sum());
        } finally {
            host.stop();
        }
        // Read after stop: splitting on overworld: gives one more piece than there are entries, so
        // text with one entry splits in two and yields 1.
        assertEquals(1, Files.readString(rolls).split("overworld:").length - 1);
    }
}

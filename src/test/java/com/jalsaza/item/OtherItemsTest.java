/*
 * Uses each item on a live host and checks its effect in the world, on the held stack or in the
 * lines a player is sent. Each test starts its own host on a fresh world, joins Alice, and stops
 * the host in finally. Three tests end by toggling the item's server feature off with AdminState,
 * which starts each of those features on. They then check that the use is refused with a "disabled
 * on this server" line and changes nothing.
 */
package com.jalsaza.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.block.ThoriumVaultDoorBlock;
import com.jalsaza.config.ThoriumConfig;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import standin.StandInHost;

/** The backpack, builder's guide, Juggernaut spawner, acid bucket, Inso fire charge and vault doors. */
class OtherItemsTest {
    /**
     * Starts a host on the given world folder and returns it; the caller stops it.
     */
    private static StandInHost start(Path world) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(world);
        return host;
    }

    private static String last(StandInHost host, String player) {
        List<String> sent = host.sentTo(player);
        // The newest line sent to the player; get throws when the list is empty.
        return sent.get(sent.size() - 1);
    }

    @Test
    void backpackKeepsItsContentsInTheItemAndRefusesAnotherBackpack(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            // In the open menu, slots from 36 up are Alice's inventory and the lower slots belong
            // to the backpack. So the held backpack shows as 36, the stone as 37 and the second
            // backpack as 38.
            host.act("Alice hold thoriumsmp:nexus_backpack");
            host.act("Alice give minecraft:stone 5");
            host.act("Alice give thoriumsmp:nexus_backpack");
            host.act("Alice use");
            assertTrue(host.sentTo("Alice").contains("menu: Nexus Backpack slots: 36=thoriumsmp:nexus_backpack x1 37=minecraft:stone x5 38=thoriumsmp:nexus_backpack x1"),
                    host.sentTo("Alice")::toString);
            // Picking up slot 37 and dropping it on slot 0 moves all five stone into the backpack.
            host.act("Alice slot 37");
            host.act("Alice slot 0");
            // The same move with the second backpack fails: slot 1 stays empty and the backpack
            // stays on the cursor.
            host.act("Alice slot 38");
            host.act("Alice slot 1");
            assertEquals("menu: Nexus Backpack slots: 0=minecraft:stone x5 36=thoriumsmp:nexus_backpack x1 carried: thoriumsmp:nexus_backpack x1",
                    last(host, "Alice"));
            // Drops the carried backpack back into slot 38, which it left empty when it was picked
            // up.
            host.act("Alice slot 38");
            host.act("Alice slot 36");
            host.act("Alice close");

            // Moves the backpack stack from hotbar slot 0 to slot 4 and selects it, so the
            // reopened contents can only come from the stack itself.
            ItemStack moved = alice.getMainHandItem().copy();
            alice.getInventory().setItem(0, ItemStack.EMPTY);
            alice.getInventory().setItem(4, moved);
            alice.getInventory().setSelectedSlot(4);
            host.act("Alice use");
            // The stone is still in backpack slot 0 after the move, so the contents travelled with
            // the item.
            assertTrue(last(host, "Alice").startsWith("screen: Nexus Backpack | slots: 0=minecraft:stone x5 "), last(host, "Alice"));
        } finally {
            host.stop();
        }
    }

    @Test
    void buildersGuideOpensTheBlockStoreOnlyAfterItWasCrafted(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            host.act("Alice hold thoriumsmp:builders_guide");
            host.act("Alice use");
            assertEquals("actionbar: Craft a Builder's Guide first.", last(host, "Alice"));
            // Calling onCraftedBy on the held stack marks it as crafted, which the first use
            // lacked.
            ModItems.BUILDERS_GUIDE.onCraftedBy(alice.getMainHandItem(), alice);
            // The output is cleared so that the search below sees only lines from the second use.
            host.clearOutput();
            host.act("Alice use");
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.contains("category=blocks, blocksUnlocked=true")), host.sentTo("Alice")::toString);
        } finally {
            host.stop();
        }
    }

    @Test
    void spawnerSummonsATaggedJuggernautWhereThereIsRoomWhileTheFeatureIsOn(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerLevel level = alice.level();
            // Two spawners are held so that one summon leaves a count of 1.
            host.act("Alice hold thoriumsmp:thorium_juggernaut_spawner 2");
            host.act("Alice use 5 63 5");
            List<Entity> juggernauts = juggernauts(level);
            assertEquals(1, juggernauts.size());
            assertTrue(juggernauts.get(0).getTags().contains("thoriumsmp_player_spawner_juggernaut"));
            // The Juggernaut stands at the used position 5 63 5 and carries the player-spawner
            // tag.
            assertEquals(new BlockPos(5, 63, 5), juggernauts.get(0).blockPosition());
            assertEquals(1, alice.getMainHandItem().getCount());

            host.act("Alice hold minecraft:stone 2");
            host.act("Alice place 20 63 20");
            // Stone at y 63 and y 66 leaves only two air blocks between them at x 20, z 20, which
            // the spawner refuses as too little room.
            host.act("Alice place 20 66 20");
            host.act("Alice hold thoriumsmp:thorium_juggernaut_spawner");
            host.act("Alice use 20 63 20");
            assertTrue(host.sentTo("Alice").contains("actionbar: Not enough room for a Juggernaut here."));

            // Turning the feature off makes the use at 30 63 30 fail, and no second Juggernaut
            // appears.
            AdminState.get(host.server()).toggle(ServerFeature.TRIAL_JUGGERNAUTS);
            host.act("Alice use 30 63 30");
            assertEquals("actionbar: Ominous Trial Juggernauts is disabled on this server.", last(host, "Alice"));
            assertEquals(1, juggernauts(level).size());
        } finally {
            host.stop();
        }
    }

    private static List<Entity> juggernauts(ServerLevel level) {
        List<Entity> found = new java.util.ArrayList<>();
        // Scans every entity in the level, so the count also catches a Juggernaut that spawned
        // away from the used block.
        for (Entity entity : level.getAllEntities()) if (entity instanceof ThoriumJuggernautEntity) found.add(entity);
        return found;
    }

    @Test
    void acidBucketPoursAcidAnEmptyBucketTakesItBackAndTheFeatureGatesIt(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerLevel level = alice.level();
            host.act("Alice hold thoriumsmp:thorium_acid_bucket");
            // Pouring puts acid at the used position and leaves an empty bucket in hand.
            host.act("Alice use 8 63 8");
            assertTrue(level.getBlockState(new BlockPos(8, 63, 8)).is(ModBlocks.THORIUM_ACID));
            assertTrue(alice.getMainHandItem().is(Items.BUCKET));
            // Using the empty bucket on the acid takes it back: the block becomes air and the
            // bucket refills.
            host.act("Alice use 8 63 8");
            assertTrue(level.getBlockState(new BlockPos(8, 63, 8)).isAir());
            assertTrue(alice.getMainHandItem().is(ModItems.THORIUM_ACID_BUCKET));

            // Turning the acid damage feature off also stops the bucket from pouring, so the block
            // stays air.
            AdminState.get(host.server()).toggle(ServerFeature.THORIUM_ACID_DAMAGE);
            host.act("Alice use 8 63 8");
            assertTrue(host.sentTo("Alice").contains("actionbar: Thorium Acid Damage is disabled on this server."));
            assertTrue(level.getBlockState(new BlockPos(8, 63, 8)).isAir());
        } finally {
            host.stop();
        }
    }

    @Test
    void insoFireChargeIsThrownCoolsDownAndItsImpactOpensAPortalThatCloses(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerLevel level = alice.level();
            host.act("Alice hold minecraft:stone 4");
            // Builds a four-block stone column at x 0, z 4, from y 63 to 66, for the charge to
            // hit.
            for (int y = 63; y <= 66; y++) host.act("Alice place 0 " + y + " 4");
            host.act("Alice tp 0.5 64 0.5");
            host.act("Alice hold thoriumsmp:inso_fire_charge 3");
            // The first throw succeeds and uses one charge, so 3 becomes 2; the next use is passed
            // over while the item cools down.
            host.act("Alice use");
            assertEquals("use: SUCCESS", last(host, "Alice"));
            assertEquals(2, alice.getMainHandItem().getCount());
            host.act("Alice use");
            assertEquals("use: PASS", last(host, "Alice"));

            // Five ticks give the charge time to cross the 3.5 blocks from Alice at z 0.5 to the
            // wall face at z 4.
            host.tick(5);
            // It hit the wall's north face at y 65, so the 2 x 3 sheet stands on 0 66 3 along the X axis.
            for (BlockPos pos : List.of(new BlockPos(0, 66, 3), new BlockPos(1, 66, 3), new BlockPos(1, 68, 3))) {
                assertTrue(level.getBlockState(pos).is(ModBlocks.INSO_PORTAL), pos::toString);
            }
            // Waiting out the cooldown read from ThoriumConfig lets a second throw succeed, which
            // leaves one charge.
            host.tick(ThoriumConfig.insoFireChargeCooldownTicks());
            host.act("Alice use");
            assertEquals("use: SUCCESS", last(host, "Alice"));
            // After 600 more ticks the portal has closed and its blocks are air again.
            host.tick(600);
            assertTrue(level.getBlockState(new BlockPos(0, 66, 3)).isAir());

            // The cooldown is waited out again, so the refusal that follows can only come from the
            // feature being off.
            host.tick(ThoriumConfig.insoFireChargeCooldownTicks());
            AdminState.get(host.server()).toggle(ServerFeature.INSO_FIRE_CHARGE);
            host.act("Alice use");
            assertEquals("actionbar: Inso Fire Charge is disabled on this server.", last(host, "Alice"));
            // The refused use keeps the last charge.
            assertEquals(1, alice.getMainHandItem().getCount());
        } finally {
            host.stop();
        }
    }

    @Test
    void vaultDoorOpensAndClosesWithAllItsParts(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerLevel level = alice.level();
            host.act("Alice hold thoriumsmp:thorium_vault_door_4x4");
            // Placing the 4 x 4 door makes 10 64 10 the controller and fills the rest with part
            // blocks; 11 67 10 is one column over and three rows up.
            host.act("Alice place 10 64 10");
            BlockPos controller = new BlockPos(10, 64, 10);
            BlockPos part = new BlockPos(11, 67, 10);
            assertTrue(level.getBlockState(part).is(ModBlocks.THORIUM_VAULT_DOOR_4X4_PART));
            // With an empty hand, the use acts on the door rather than on a held item.
            host.act("Alice hold minecraft:air");
            // Using the controller opens it and every part together.
            host.act("Alice use 10 64 10");
            assertTrue(level.getBlockState(controller).getValue(ThoriumVaultDoorBlock.OPEN));
            assertTrue(level.getBlockState(part).getValue(ThoriumVaultDoorBlock.OPEN));
            // Using a part toggles the whole door as well, closing it here.
            host.act("Alice use 11 67 10");
            assertFalse(level.getBlockState(controller).getValue(ThoriumVaultDoorBlock.OPEN));
            assertFalse(level.getBlockState(part).getValue(ThoriumVaultDoorBlock.OPEN));

            // Breaking a single part takes down the whole door, the controller included.
            host.act("Alice break 11 67 10");
            assertTrue(level.getBlockState(controller).isAir());
            assertTrue(level.getBlockState(part).isAir());
        } finally {
            host.stop();
        }
    }
}

/*
 * Tests the custom weapons and the heavy shield on a live host. Actions go through player
 * commands. The checks read effects, health, cooldowns, attribute modifiers, item components and
 * the lines each player was sent. Three tests end by switching the weapon's ability feature off
 * and checking that the ability stops working. The craft limit test starts a second host on the
 * same world to show that recorded crafts are saved. Each host is stopped in finally.
 */
package com.jalsaza.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import standin.StandInHost;

/** The Thorium blade, Nexus warhammer, Warden (champion) blades, heavy shield and their craft limits. */
class WeaponsTest {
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
        return sent.get(sent.size() - 1);
    }

    /**
     * Flips the feature's state in the server's AdminState. Every feature toggled in these tests
     * starts on, so one call turns it off.
     */
    private static void toggle(StandInHost host, ServerFeature feature) {
        AdminState.get(host.server()).toggle(feature);
    }

    @Test
    void thoriumBladeMarksAndHealsOnHitLungesOnUseAndCoolsDown(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            // Bob stands next to Alice so that her attack reaches him.
            host.act("Bob tp 1 64 1");
            host.act("Alice hold thoriumsmp:thorium_blade");
            // Starting from 10 health makes the heal visible: one hit brings Alice to 12.
            alice.setHealth(10.0F);
            host.act("Alice attack Bob");
            // A single hit marks Bob with both Wither and Glowing.
            assertTrue(bob.hasEffect(MobEffects.WITHER) && bob.hasEffect(MobEffects.GLOWING));
            assertEquals(12.0F, alice.getHealth());
            assertTrue(alice.getCooldowns().isOnCooldown(alice.getMainHandItem()));
            // The cooldown's damage modifier is checked one tick after the hit, not straight away.
            host.tick(1);
            assertTrue(alice.getAttribute(Attributes.ATTACK_DAMAGE).hasModifier(ThoriumSMP.id("thorium_blade_cooldown")));
            // During the cooldown, the use is passed over rather than failed.
            host.act("Alice use");
            assertEquals("use: PASS", last(host, "Alice"));

            // After 160 ticks the cooldown modifier is gone, and the lunge can be used again.
            host.tick(160);
            assertFalse(alice.getAttribute(Attributes.ATTACK_DAMAGE).hasModifier(ThoriumSMP.id("thorium_blade_cooldown")));
            host.act("Alice use");
            assertEquals("use: SUCCESS", last(host, "Alice"));
            // Upward motion shows that the lunge launched Alice; it also starts a new cooldown.
            assertTrue(alice.getDeltaMovement().y > 0.0D);
            assertTrue(alice.getCooldowns().isOnCooldown(alice.getMainHandItem()));

            // Abilities off: the use is refused and a hit no longer marks.
            host.tick(100);
            toggle(host, ServerFeature.THORIUM_BLADE_ABILITIES);
            // With abilities off, the use returns FAIL, unlike the PASS seen during a cooldown.
            host.act("Alice use");
            assertEquals("use: FAIL", last(host, "Alice"));
            bob.removeAllEffects();
            host.act("Alice attack Bob");
            assertFalse(bob.hasEffect(MobEffects.WITHER));
        } finally {
            host.stop();
        }
    }

    @Test
    void warhammerRefuelsChargesStrikesWithItsChargeAndCoolsDown(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            host.act("Bob tp 1 64 1");
            host.act("Alice hold thoriumsmp:nexus_warhammer");
            host.act("Alice use");
            assertTrue(host.sentTo("Alice").contains("actionbar: The warhammer has no energy. Refuel it with a Nexus Battery."));
            // The use takes the Nexus Battery from the offhand, which adds 50 of the 100 energy.
            host.act("Alice offhand thoriumsmp:nexus_battery");
            host.act("Alice use");
            assertTrue(host.sentTo("Alice").contains("actionbar: Warhammer refuelled: 50 / 100 energy"));
            assertTrue(alice.getOffhandItem().isEmpty());

            // A 5-tick hold is too short, so the release cancels the charge.
            host.act("Alice use");
            host.tick(5);
            host.act("Alice release");
            assertEquals("actionbar: Charge cancelled.", last(host, "Alice"));
            // A 20-tick hold completes the charge at strength 67 and costs 20 energy, taking 50
            // down to 30.
            host.act("Alice use");
            host.tick(20);
            host.act("Alice release");
            assertEquals("actionbar: Warhammer charged: strength 67", last(host, "Alice"));
            assertEquals(30, NexusWarhammerItem.getEnergy(alice.getMainHandItem()));
            // A second charge is refused while one is already stored.
            host.act("Alice use");
            assertTrue(host.sentTo("Alice").contains("actionbar: The warhammer is already charged."));

            float before = bob.getHealth();
            // The charged hit damages Bob and puts the hammer on cooldown.
            host.act("Alice attack Bob");
            assertTrue(bob.getHealth() < before);
            assertTrue(alice.getCooldowns().isOnCooldown(alice.getMainHandItem()));

            host.tick(100);
            toggle(host, ServerFeature.NEXUS_WARHAMMER_ABILITIES);
            // The 100 ticks before the toggle run out the cooldown, so this refusal comes from the
            // feature being off.
            host.act("Alice use");
            assertEquals("actionbar: The Nexus Warhammer is disabled on this server.", last(host, "Alice"));
        } finally {
            host.stop();
        }
    }

    @Test
    void hittingABlockWithAChargedWarhammerSlamsThoseNearInsteadOfBreakingIt(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            host.act("Bob tp 1 64 1");
            host.act("Alice hold stone");
            host.act("Alice place 1 63 1");
            host.act("Alice hold thoriumsmp:nexus_warhammer");
            host.act("Alice offhand thoriumsmp:nexus_battery");
            // The first use refuels from the offhand battery, and the second starts the charge
            // that the 20 ticks complete.
            host.act("Alice use");
            host.act("Alice use");
            host.tick(20);
            host.act("Alice release");
            // Breaking the block under Bob with a charged hammer counts as a hit: the stone stays,
            // and Bob takes damage and is lifted.
            host.act("Alice break 1 63 1");
            assertEquals("break 1 63 1: hit SUCCESS, still minecraft:stone", last(host, "Alice"));
            assertTrue(bob.getHealth() < 20.0F && bob.getDeltaMovement().y > 0.0D);
            // The charge is spent: the next hit passes and the block breaks.
            host.act("Alice break 1 63 1");
            assertEquals("break 1 63 1: broke minecraft:stone", last(host, "Alice"));
        } finally {
            host.stop();
        }
    }

    @Test
    void wardenBladeAwakensHealsOnHitAndComesBackFromTheVoid(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            host.join("Bob", false);
            host.act("Bob tp 1 64 1");
            // Holding the base blade for one tick turns it into the awakened form.
            host.act("Alice hold thoriumsmp:lifesteal_champion_blade");
            host.tick(1);
            assertTrue(alice.getMainHandItem().is(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED));
            alice.setHealth(10.0F);
            // The hit heals Alice from 10 to 12.
            host.act("Alice attack Bob");
            assertEquals(12.0F, alice.getHealth());

            // A blade item 4 blocks below the world's minimum height, with Alice set as the
            // thrower.
            ItemEntity dropped = new ItemEntity(alice.level(), 0.5D, alice.level().getMinY() - 4, 0.5D, new ItemStack(ModItems.LIFESTEAL_CHAMPION_BLADE));
            dropped.setThrower(alice);
            // At 4 blocks under the minimum, the item is not yet deep enough to be recovered.
            assertFalse(ChampionBladeManager.recoverFromVoid(dropped));
            dropped.setPos(0.5D, alice.level().getMinY() - 20, 0.5D);
            // At 20 blocks under, recovery returns true and removes the item entity.
            assertTrue(ChampionBladeManager.recoverFromVoid(dropped));
            assertTrue(dropped.isRemoved());
            assertTrue(alice.getInventory().contains(stack -> stack.is(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED)));
            // Flushing delivers the queued chat line so that it shows up in Alice's output.
            host.flush();
            assertTrue(host.sentTo("Alice").contains("chat: Warden Blade returned from the void."));

            // With champion abilities off, the hit no longer heals, and a blade deep in the void
            // is not recovered.
            toggle(host, ServerFeature.CHAMPION_BLADE_ABILITIES);
            host.act("Alice attack Bob");
            assertEquals(12.0F, alice.getHealth());
            ItemEntity again = new ItemEntity(alice.level(), 0.5D, alice.level().getMinY() - 20, 0.5D, new ItemStack(ModItems.LIFESTEAL_CHAMPION_BLADE));
            again.setThrower(alice);
            assertFalse(ChampionBladeManager.recoverFromVoid(again));
        } finally {
            host.stop();
        }
    }

    @Test
    void craftLimitsHoldAndAreKeptAcrossARestart(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        StandInHost host = start(world);
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ItemStack blade = new ItemStack(ModItems.THORIUM_BLADE);
            // Before any craft Alice may take a Thorium Blade. Recording her craft uses up the
            // limit of one, which is announced in chat with the count 1/1.
            assertTrue(BladeCraftLimitManager.canTake(alice, blade));
            BladeCraftLimitManager.recordCraft(alice, blade);
            host.flush();
            assertTrue(host.sentTo("Bob").contains("chat: Alice forged Thorium Blade (1/1)"), host.sentTo("Bob")::toString);
            assertTrue(host.sentTo("Bob").contains("chat: Thorium Blade craft limit has been reached."));
            // Bob's refusal reaches him as an action bar line after the next flush.
            assertFalse(BladeCraftLimitManager.canTake(bob, blade));
            host.flush();
            assertEquals("actionbar: Thorium Blade craft limit has already been reached (1/1).", last(host, "Bob"));
            // The champion blade's limit counts every item in the stack: 10 fit, but 11 are over.
            assertTrue(BladeCraftLimitManager.canTake(bob, new ItemStack(ModItems.LIFESTEAL_CHAMPION_BLADE, 10)));
            assertFalse(BladeCraftLimitManager.canTake(bob, new ItemStack(ModItems.LIFESTEAL_CHAMPION_BLADE, 11)));

            ItemStack hammer = new ItemStack(ModItems.NEXUS_WARHAMMER);
            // Alice's warhammer craft still leaves room for Bob's. His is announced as the final
            // one, and after it Alice is refused.
            WarhammerCraftLimitManager.recordCraft(alice, hammer);
            assertTrue(WarhammerCraftLimitManager.canTake(bob, hammer));
            WarhammerCraftLimitManager.recordCraft(bob, hammer);
            host.flush();
            assertTrue(host.sentTo("Alice").contains("chat: Final Nexus Warhammer crafted."), host.sentTo("Alice")::toString);
            assertFalse(WarhammerCraftLimitManager.canTake(alice, hammer));
            host.flush();
            assertEquals("actionbar: Warhammer craft limit reached.", last(host, "Alice"));
        } finally {
            host.stop();
        }
        // A new host on the same world reads back the recorded crafts, so a player who never
        // crafted is refused both items.
        StandInHost again = start(world);
        try {
            ServerPlayer carol = again.join("Carol", false);
            assertFalse(BladeCraftLimitManager.canTake(carol, new ItemStack(ModItems.THORIUM_BLADE)));
            assertFalse(WarhammerCraftLimitManager.canTake(carol, new ItemStack(ModItems.NEXUS_WARHAMMER)));
        } finally {
            again.stop();
        }
    }

    @Test
    void heavyShieldIsRaisedAndSlowsItsOffhandBearerAndTheWarbladeTierSetsItsDamage(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            // The stack carries the component that lets the heavy shield block attacks.
            assertTrue(new ItemStack(ModItems.HEAVY_SHIELD).has(DataComponents.BLOCKS_ATTACKS));
            ServerPlayer alice = host.join("Alice", false);
            host.act("Alice hold thoriumsmp:heavy_shield");
            host.act("Alice use");
            assertTrue(alice.isUsingItem() && alice.getUseItem().is(ModItems.HEAVY_SHIELD));
            host.act("Alice release");

            host.act("Alice hold thoriumsmp:thorium_warblade");
            ItemStack warblade = alice.getMainHandItem();
            // Writes the tier straight into the stack's custom data, under the key that
            // isHighestUpgrade reads.
            net.minecraft.world.item.component.CustomData.update(DataComponents.CUSTOM_DATA, warblade, tag -> tag.putString("ThoriumWarbladeTier", "netherite"));
            assertTrue(ThoriumWarbladeItem.isHighestUpgrade(warblade));
            // The damage modifiers are read one tick after the tier is set.
            host.tick(1);
            double[] damage = {0.0D};
            // Adds up every main-hand attack damage modifier on the stack; at the top tier the
            // total is 10.
            warblade.get(DataComponents.ATTRIBUTE_MODIFIERS).forEach(net.minecraft.world.entity.EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                if (attribute.equals(Attributes.ATTACK_DAMAGE)) damage[0] += modifier.amount();
            });
            assertEquals(10.0D, damage[0]);
            host.act("Alice hold minecraft:air");
            // Placed straight into the offhand, the shield adds its slowdown modifier on the next
            // tick, and emptying the offhand removes it on the tick after that.
            alice.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.HEAVY_SHIELD));
            host.tick(1);
            assertTrue(alice.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(ThoriumSMP.id("heavy_shield/offhand_slowdown")));
            alice.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            host.tick(1);
            assertFalse(alice.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(ThoriumSMP.id("heavy_shield/offhand_slowdown")));
        } finally {
            host.stop();
        }
    }
}

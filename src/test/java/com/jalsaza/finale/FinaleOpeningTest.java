/*
 * Checks the event's opening. After generation and start, the test moves a fake nanosecond clock
 * forward 50 ms per tick and watches for the portal, the lift and the storm until the state leaves
 * ASCENSION. The clock is swapped into FinaleManager's private nanoClock field by reflection, so
 * stage timing follows the ticks instead of real time. Flags are gathered with |= because each
 * effect shows up at its own moment and all are gone by the end. Afterwards every participant must
 * have reached the planet and the opening's effects must be cleared.
 */
package com.jalsaza.finale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

class FinaleOpeningTest {
    @BeforeAll
    static void fastGeneration() throws Exception {
        StandInHost.loadMods();
        // These are the same fast generation settings the other finale tests load once for their
        // class.
        Properties properties = new Properties();
        properties.setProperty("finale.generation_checks_per_tick", "20000");
        properties.setProperty("finale.generation_budget_ms", "15");
        properties.setProperty("finale.planet_radius", "90");
        FinaleConfig.load(properties);
    }

    @Test
    void openingRunsCountdownFailureStormPortalAndLiftToThePlanet(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            AdminState.get(server).toggle(ServerFeature.CLIENT_MOD_SECURITY);
            ServerPlayer bob = host.join("Bob", false);
            host.join("Carol", false);
            FinaleManager manager = FinaleManager.get(server);
            FinaleData data = manager.data();
            host.act("Alice /nexusfinale generate");
            // Waits up to 80 rounds of 20 ticks for the builds to finish.
            for (int i = 0; i < 80 && !data.generated; i++) host.tick(20);
            // The stage clock reads wall time; a fake clock moves 50 ms per server tick, as a real server's ticks do.
            AtomicLong now = new AtomicLong();
            // The fake clock is installed before start, so the opening's timers run from the fake
            // clock's zero.
            Field clock = FinaleManager.class.getDeclaredField("nanoClock");
            clock.setAccessible(true);
            clock.set(manager, (LongSupplier) now::get);
            host.act("Alice /nexusfinale registerall");
            host.act("Alice /nexusfinale start");
            assertEquals(FinaleState.ASCENSION, data.state);
            assertTrue(host.sentTo("Bob").contains("title: PvP Starts In"), host.sentTo("Bob")::toString);

            boolean portal = false, lifted = false, storm = false;
            double startY = bob.getY();
            // Gives up after 4000 ticks, which is 200 seconds on the fake clock. The loop ends
            // early once the state leaves ASCENSION.
            for (int tick = 0; tick < 4000 && data.state == FinaleState.ASCENSION; tick++) {
                now.addAndGet(50_000_000L);
                host.tick(1);
                portal |= StreamSupport.stream(server.overworld().getAllEntities().spliterator(), false)
                        .anyMatch(entity -> entity instanceof CosmicPortalEntity);
                // Counts Bob as lifted only when both his participant entry and his player object
                // carry the lift flag and he is more than 5 blocks above where he started.
                lifted |= manager.entry(bob).openingLift && ((OpeningLiftAccess) bob).finaleOpeningLift() && bob.getY() > startY + 5;
                // Thunder counts only once openingStormStarted is set.
                storm |= data.openingStormStarted && server.overworld().getWeatherData().isThundering();
            }
            assertTrue(host.sentTo("Bob").contains("title: COMBAT PROTOCOL FAILURE"));
            assertTrue(host.sentTo("Carol").contains("sound: minecraft:entity.lightning_bolt.thunder"));
            assertTrue(host.sentTo("Carol").contains("sound: minecraft:block.end_portal.spawn"));
            assertTrue(portal && lifted && storm, "portal " + portal + ", lifted " + lifted + ", storm " + storm);

            // Every participant rose into the portal and was sent on to the planet; the portal, storm and lift are gone.
            assertEquals(FinaleState.PLANET_ARRIVAL, data.state);
            assertTrue(data.participants.values().stream().allMatch(entry -> entry.portalArrived && !entry.openingRecovered));
            // Two more ticks move Bob into the Thorium dimension and clear the lift, the storm and
            // the portal.
            host.tick(2);
            assertEquals(FinaleLocations.THORIUM, bob.level().dimension());
            assertFalse(manager.entry(bob).openingLift || ((OpeningLiftAccess) bob).finaleOpeningLift());
            assertFalse(server.overworld().getWeatherData().isThundering() || data.openingStorm);
            assertFalse(StreamSupport.stream(server.overworld().getAllEntities().spliterator(), false)
                    .anyMatch(entity -> entity instanceof CosmicPortalEntity));
        } finally {
            host.stop();
        }
    }
}

/*
 * Tests the item guide by driving a server through StandInHost and reading the lines recorded as
 * sent to each player. Players issue commands, type into widgets and click them, and the test
 * checks the guide's search results and recipe views. The first test opens the guide, searches it,
 * opens entries and checks that a player who is refused gets a chat hint instead. The second
 * toggles admin features and checks that the same searches lose or gain their items. Each test
 * starts a fresh world in a temporary directory and stops the host in finally, so a failed
 * assertion still shuts the server down.
 */
package com.jalsaza.itemguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import standin.StandInHost;

class ItemGuideTest {
    /** Searches the open guide and returns the screen line it shows. */
    private static String search(StandInHost host, String text) {
        // The helper assumes the guide's search box is widget 3 and its search button is widget 4.
        // It reads only the last recorded line, so the search reply must be the last thing sent to
        // Alice.
        host.act("Alice type 3 " + text);
        host.act("Alice click 4");
        return host.sentTo("Alice").getLast();
    }

    @Test
    void itemsOpensTheGuideWithTheServerRecipesAndARecipeView(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            // At least 19 loaded recipes shows the data pack's recipes are present before the
            // guide is opened.
            assertTrue(server.getRecipeManager().getRecipes().size() >= 19);
            host.join("Alice", false);
            host.join("Bob", false);
            host.act("Alice /items");
            List<String> sent = host.sentTo("Alice");
            // The recipe payload must be the second-to-last line, just before the screen, so the
            // recipes arrive before the guide opens.
            assertTrue(sent.get(sent.size() - 2).startsWith("payload: thoriumsmp:item_guide ItemGuideS2CPayload[recipes=[RecipeDisplayEntry"), sent::toString);
            assertTrue(sent.getLast().startsWith("screen: Item Guide"), sent::toString);

            String blades = search(host, "thorium blade");
            // Results start at widget 5, and item entries are indented with three spaces.
            // "Previous" directly after widget 6 means exactly two items match "thorium blade".
            assertTrue(blades.contains("5:Button \"   Thorium Blade\" | 6:Button \"   Thorium Blade Fragment\" | 7:Button \"Previous\""), blades);
            host.act("Alice click 5");
            assertTrue(host.sentTo("Alice").getLast().startsWith("screen: Thorium Blade | 0:Button"));
            // The "text" action dumps the open detail screen. It must name the item, the mod, a
            // Recipe heading and Craftable.
            host.act("Alice text");
            assertTrue(host.sentTo("Alice").getLast().contains("Thorium Blade | Thorium Nexus | Recipe | Craftable"));

            // The Warblade's crafting recipe and its four smithing upgrades; the armour's crafting display.
            host.act("Alice click Back");
            search(host, "warblade");
            host.act("Alice click 5");
            host.act("Alice text");
            // The recipe view opens on the first of the five recipes.
            assertTrue(host.sentTo("Alice").getLast().contains("Crafting Table | Recipe 1 of 5"), host.sentTo("Alice")::toString);
            host.act("Alice click Back");
            String helmets = search(host, "helmet");
            // Lapis Nexus Helmet is listed before Thorium Helmet, which is why the Thorium Helmet
            // is opened with click 6.
            assertTrue(helmets.contains("5:Button \"   Lapis Nexus Helmet\" | 6:Button \"   Thorium Helmet\""), helmets);
            host.act("Alice click 6");
            host.act("Alice text");
            assertTrue(host.sentTo("Alice").getLast().contains("Thorium Helmet | Thorium Nexus | Recipe | Craftable | > | Crafting Table"));

            // /nexusitems opens the same Item Guide screen as /items.
            host.act("Alice /nexusitems");
            assertTrue(host.sentTo("Alice").getLast().startsWith("screen: Item Guide"));
            host.act("Bob /items");
            // Bob joined the same way as Alice but gets only this chat line and no guide screen.
            assertEquals("chat: Install the Thorium Nexus client mod.", host.sentTo("Bob").getLast());
        } finally {
            host.stop();
        }
    }

    @Test
    void featureSwitchesHideTheirItemsAndRecipes(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            host.join("Alice", false);
            host.act("Alice /items");
            // With the Frost feature off, no item matches "frost", so widget 5 is already the
            // Previous button.
            assertTrue(search(host, "frost").contains("5:Button \"Previous\""), "Frost crafting is off by default");

            AdminState admin = AdminState.get(server);
            // toggle flips each switch. Frost equipment, off by default, turns on, and the blade
            // abilities, which showed their items in the first test, turn off.
            admin.toggle(ServerFeature.FROST_NEXUS_EQUIPMENT);
            admin.toggle(ServerFeature.THORIUM_BLADE_ABILITIES);
            // The guide is opened again so its contents reflect the switches as they now stand.
            host.act("Alice /items");
            String frost = search(host, "frost");
            assertTrue(frost.contains("\"   Frost Blade\"") && frost.contains("\"   Frost Nexus Boots\""), frost);
            String blades = search(host, "thorium blade");
            assertTrue(blades.contains("5:Button \"Previous\""), blades);
        } finally {
            host.stop();
        }
    }
}

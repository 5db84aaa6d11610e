/*
 * Registers the mod's six screen menu types in the game's menu registry as static fields
 * initialize, each under its own id. The claim and backpack types use Fabric's ExtendedMenuType,
 * whose codec carries an OpenData value from server to client when the menu opens and hands it to
 * the menu constructor. The other four use plain MenuType with default feature flags, and
 * initialize only triggers the class loading.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.armor.ArmorUpgradeMenu;
import com.jalsaza.claim.ClaimMenu;
import com.jalsaza.economy.ThoriumSellMenu;
import com.jalsaza.item.NexusBackpackMenu;
import com.jalsaza.team.TeamProfileMenu;
import com.jalsaza.team.TeamStorageMenu;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public final class ModMenus {
    /**
     * The lambda passes the decoded OpenData straight to ClaimMenu, so the codec must read exactly
     * what the server writes when it opens the claim screen.
     */
    public static final ExtendedMenuType<ClaimMenu, ClaimMenu.OpenData> CLAIM = Registry.register(
        BuiltInRegistries.MENU,
        ThoriumSMP.id("claim"),
        new ExtendedMenuType<>(
            (containerId, inventory, data) -> new ClaimMenu(containerId, inventory, data),
            ClaimMenu.OpenData.CODEC
        )
    );
    public static final MenuType<TeamStorageMenu> TEAM_STORAGE = Registry.register(
        BuiltInRegistries.MENU,
        ThoriumSMP.id("team_storage"),
        new MenuType<>(TeamStorageMenu::new, FeatureFlags.DEFAULT_FLAGS)
    );
    public static final MenuType<TeamProfileMenu> TEAM_PROFILE = Registry.register(
        BuiltInRegistries.MENU,
        ThoriumSMP.id("team_profile"),
        new MenuType<>(TeamProfileMenu::new, FeatureFlags.DEFAULT_FLAGS)
    );
    public static final MenuType<ArmorUpgradeMenu> ARMOR_UPGRADE = Registry.register(
        BuiltInRegistries.MENU,
        ThoriumSMP.id("armor_upgrade"),
        new MenuType<>(ArmorUpgradeMenu::new, FeatureFlags.DEFAULT_FLAGS)
    );
    public static final MenuType<ThoriumSellMenu> SELL = Registry.register(
        BuiltInRegistries.MENU,
        ThoriumSMP.id("sell"),
        new MenuType<>(ThoriumSellMenu::new, FeatureFlags.DEFAULT_FLAGS)
    );
    /**
     * Follows the same pattern as the claim menu, decoding NexusBackpackMenu.OpenData for the
     * backpack screen.
     */
    public static final ExtendedMenuType<NexusBackpackMenu, NexusBackpackMenu.OpenData> NEXUS_BACKPACK = Registry.register(
        BuiltInRegistries.MENU,
        ThoriumSMP.id("nexus_backpack"),
        new ExtendedMenuType<>(
            (containerId, inventory, data) -> new NexusBackpackMenu(containerId, inventory, data),
            NexusBackpackMenu.OpenData.CODEC
        )
    );

    private ModMenus() {
    }

    /**
     * Has no body: calling it loads the class, which runs the registrations above.
     */
    public static void initialize() {
    }
}

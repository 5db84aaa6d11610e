/*
 * Lists the server systems the admin panel can switch on and off, each with a Category, a display
 * name, a short description and a default-on flag. Feature ids come from the constant names, while
 * category ids are fixed strings. Both enums offer a byId lookup that turns an id string back into
 * a constant. That lookup returns null for unknown input, so callers must check for null.
 */
package com.jalsaza.admin;

import java.util.Locale;

/** Central inventory of modular server systems controlled from the admin panel. */
public enum ServerFeature {
    /**
     * The three-argument constructor makes a feature default to enabled. Only DIAMOND_ITEMS and
     * FROST_NEXUS_EQUIPMENT pass false, so they are the only features that start disabled.
     */
    CLIENT_MOD_SECURITY(Category.SECURITY, "Client Mod Security", "Check client mod and banned mods."),
    FLASHBACK_RESTRICTION(Category.SECURITY, "Flashback Restriction", "Flashback requires creator approval."),
    COMBAT_TAGGING(Category.COMBAT, "PvP Combat Tagging", "Track PvP combat."),
    COMBAT_LOGOUT_KILL(Category.COMBAT, "Combat Logout Kill", "Combat logout kills the player."),
    COMBAT_PEARL_LOCK(Category.COMBAT, "Combat Ender Pearl Lock", "Block Ender Pearls in combat."),
    TEAMS(Category.TEAMS, "Team System", "Teams, chat and shared coordinates."),
    TEAM_CLAIMS(Category.TEAMS, "Team Claims", "Team claims and upgrades."),
    ADMIN_CLAIMS(Category.TEAMS, "Admin Claim Blocks", "Protected admin areas."),
    CLAIM_PROTECTION(Category.TEAMS, "Claim Protection", "Claim PvP, building and mob protection."),
    CLAIM_FUEL(Category.TEAMS, "Claim Fuel", "Use claim fuel. Off: free power."),
    CLAIM_BORDERS(Category.TEAMS, "Claim Forcefields", "Show claim borders."),
    TEAM_STORAGE(Category.TEAMS, "Team Storage", "Shared team storage: 18 slots."),
    HALL_OF_FAME(Category.SOCIAL, "Hall of Fame", "Season and event history."),
    DIAMOND_ITEMS(Category.ITEMS, "Diamond Items", "Allow diamonds and diamond gear.", false),
    THORIUM_ARMOR_FUEL(Category.ITEMS, "Powered Armour Fuel", "Armour fuel and powered tiers."),
    FROST_NEXUS_EQUIPMENT(Category.ITEMS, "Frost Nexus Crafting", "Allow Frost crafting.", false),
    FROST_NEXUS_ARMOR_USE(Category.ITEMS, "Frost Nexus Armour Use", "Allow existing Frost armour use and fuel."),
    THORIUM_BLADE_ABILITIES(Category.ITEMS, "Thorium Blade Abilities", "Thorium Blade effects and lunge."),
    CHAMPION_BLADE_ABILITIES(Category.ITEMS, "Warden Blade Abilities", "Warden Blade effects and void recovery."),
    NEXUS_WARHAMMER_ABILITIES(Category.ITEMS, "Nexus Warhammer Abilities", "Warhammer charge, thunder and slams."),
    INSO_FIRE_CHARGE(Category.ITEMS, "Inso Fire Charge", "Temporary Nether portals."),
    THORIUM_ACID_DAMAGE(Category.ITEMS, "Thorium Acid Damage", "Thorium Acid damage."),
    THORIUM_CRATER_GENERATION(Category.WORLD, "Thorium Crater Generation", "Crater generation in new chunks."),
    CRATER_PREPARATION(Category.WORLD, "Crater Preparation Jobs", "Background crater preparation."),
    CUSTOM_END_ISLAND(Category.WORLD, "Custom End Island", "Custom central End island."),
    LAB_ISLAND(Category.WORLD, "Thorium Lab Island", "Custom lab island."),
    ASTRAL_MANOR(Category.WORLD, "Astral Manor Placement", "Admin manor placement."),
    NEXUS_SENTINEL(Category.WORLD, "Nexus Sentinel", "Sentinel dialogue and combat."),
    TRIAL_JUGGERNAUTS(Category.WORLD, "Ominous Trial Juggernauts", "Rare Juggernaut trial spawns."),
    ENCHANTED_APPLE_LOOT(Category.WORLD, "Enchanted Apple Rarity", "Reduce Enchanted Golden Apple loot.");

    private final Category category;
    private final String displayName;
    private final String description;
    private final boolean defaultEnabled;

    /**
     * Delegates with defaultEnabled set to true, so adding a feature without a fourth argument
     * makes it on by default.
     */
    ServerFeature(Category category, String displayName, String description) {
        this(category, displayName, description, true);
    }

    ServerFeature(Category category, String displayName, String description, boolean defaultEnabled) {
        this.category = category;
        this.displayName = displayName;
        this.description = description;
        this.defaultEnabled = defaultEnabled;
    }

    public String id() { return name().toLowerCase(Locale.ROOT); }
    public Category category() { return category; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public boolean defaultEnabled() { return defaultEnabled; }

    /**
     * Scans values() in declaration order and needs an exact, case-sensitive match, so
     * "COMBAT_TAGGING" returns null. A null or unknown id also yields null rather than an
     * exception.
     */
    public static ServerFeature byId(String id) {
        for (ServerFeature feature : values()) if (feature.id().equals(id)) return feature;
        return null;
    }

    /**
     * Unlike feature ids, category ids are explicit strings. Renaming a Category constant
     * therefore leaves its id unchanged, and the display name can differ freely, as with TEAMS
     * shown as "Teams & Claims".
     */
    public enum Category {
        SECURITY("security", "Security"),
        COMBAT("combat", "Combat"),
        TEAMS("teams", "Teams & Claims"),
        SOCIAL("social", "Community"),
        ITEMS("items", "Items & Equipment"),
        WORLD("world", "World & Content");

        private final String id;
        private final String displayName;

        Category(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() { return id; }
        public String displayName() { return displayName; }

        /**
         * Compares the stored id field exactly, so "Teams" or "TEAMS" return null. As with the
         * feature lookup, an unknown or null id gives null.
         */
        public static Category byId(String id) {
            for (Category category : values()) if (category.id.equals(id)) return category;
            return null;
        }
    }
}

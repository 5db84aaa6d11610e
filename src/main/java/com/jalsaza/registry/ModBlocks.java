/*
 * Creates every custom block once and adds it to the built-in block registry, using static fields
 * that run in declaration order when the class first loads. Each field passes a name, a
 * constructor that takes block properties, and a configured properties builder to register.
 * register sets the registry key on the properties, builds the block, and registers it.
 * stadiumButton and screenProperties share settings between several fields. Because initialize has
 * an empty body, calling it only forces the class to load, and loading is what performs the
 * registrations.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.block.ArmorUpgradeBenchBlock;
import com.jalsaza.block.ColoredVoxelBlock;
import com.jalsaza.block.FrostWardenSpawnerBlock;
import com.jalsaza.block.InsoPortalBlock;
import com.jalsaza.block.StadiumButtonBlock;
import com.jalsaza.block.StadiumClaimBlock;
import com.jalsaza.block.StadiumGateBlock;
import com.jalsaza.block.StadiumRepairStationBlock;
import com.jalsaza.block.StadiumScoreboardBlock;
import com.jalsaza.block.StadiumSmokeMachineBlock;
import com.jalsaza.block.StadiumWallScreenBlock;
import com.jalsaza.block.ThoriumAcidBlock;
import com.jalsaza.block.ThoriumVaultDoorBlock;
import com.jalsaza.block.ThoriumVaultDoorPartBlock;
import com.jalsaza.stadium.StadiumManager;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class ModBlocks {
    /**
     * Hardness -1 makes the block unbreakable in survival, and the huge blast resistance keeps
     * explosions from removing it. PushReaction.BLOCK stops pistons from moving it, and
     * noLootTable means it never drops anything.
     */
    public static final FrostWardenSpawnerBlock FROST_WARDEN_SPAWNER = register(
            "frost_warden_spawner", FrostWardenSpawnerBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE).strength(-1.0f, 3_600_000.0f).pushReaction(PushReaction.BLOCK)
                    .noLootTable().lightLevel(state -> 10).noOcclusion().sound(SoundType.GLASS));

    /**
     * requiresCorrectToolForDrops means breaking the ore with an unsuitable tool yields no drops.
     * Which tool counts is not decided here.
     */
    public static final Block THORIUM_ORE = register(
            "thorium_ore", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.STONE).strength(4.5f, 6.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.STONE));

    public static final Block LAPIS_NEXUS_ORE = register(
            "lapis_nexus_ore", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLUE).strength(5.0f, 7.0f).requiresCorrectToolForDrops()
                    .lightLevel(state -> 4).sound(SoundType.DEEPSLATE));

    /**
     * The block is flagged liquid and replaceable and has no collision, so entities pass through
     * it and placing another block overwrites it.
     */
    public static final Block THORIUM_ACID = register(
            "thorium_acid", ThoriumAcidBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GREEN).noCollision().noOcclusion().liquid().replaceable()
                    .noLootTable().strength(100.0f, 100.0f).lightLevel(state -> 13).sound(SoundType.SLIME_BLOCK));

    /**
     * Uses the same unbreakable, explosion-proof strength pair as the spawner, with no collision
     * so entities can move into it.
     */
    public static final Block INSO_PORTAL = register(
            "inso_portal", InsoPortalBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE).noCollision().noOcclusion().noLootTable()
                    .strength(-1.0f, 3_600_000.0f).lightLevel(state -> 11).sound(SoundType.GLASS));

    /**
     * CLAIM_BEACON and ADMIN_CLAIM_BLOCK share every setting except map colour and light level (10
     * against 11).
     */
    public static final Block CLAIM_BEACON = register(
            "claim_beacon", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GREEN).strength(8.0f, 1200.0f)
                    .requiresCorrectToolForDrops().noOcclusion().lightLevel(state -> 10)
                    .sound(SoundType.GLASS));

    public static final Block ADMIN_CLAIM_BLOCK = register(
            "admin_claim_block", Block::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(8.0f, 1200.0f)
                    .requiresCorrectToolForDrops().noOcclusion().lightLevel(state -> 11)
                    .sound(SoundType.GLASS));

    /**
     * Unlike the other two claim blocks, this one needs no particular tool to drop, and pistons
     * cannot push it.
     */
    public static final Block STADIUM_CLAIM_BLOCK = register(
            "stadium_claim_block", StadiumClaimBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE).strength(8.0f, 1200.0f)
                    .pushReaction(PushReaction.BLOCK).noOcclusion().lightLevel(state -> 10)
                    .sound(SoundType.METAL));

    /**
     * isSuffocating always returns false, so an entity overlapping the gate takes no suffocation
     * damage. noOcclusion keeps it from hiding the faces of neighbouring blocks.
     */
    public static final StadiumGateBlock STADIUM_GATE = register(
            "stadium_gate", StadiumGateBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED).strength(8.0f, 1200.0f).pushReaction(PushReaction.BLOCK)
                    .noOcclusion().isSuffocating((state, level, pos) -> false).noLootTable()
                    .lightLevel(state -> 6).sound(SoundType.GLASS));

    /**
     * All four buttons are the same StadiumButtonBlock class and differ only in the role they are
     * given.
     */
    public static final Block STADIUM_RED_BUTTON = stadiumButton(
            "stadium_red_button", StadiumManager.ButtonRole.RED);

    /**
     * The wall scoreboard and the smoke machine add noOcclusion to the shared screen properties,
     * while the standalone scoreboard block keeps full occlusion.
     */
    public static final StadiumWallScreenBlock STADIUM_WALL_SCOREBOARD = register(
            "stadium_wall_scoreboard", StadiumWallScreenBlock::new,
            screenProperties().noOcclusion());

    public static final StadiumScoreboardBlock STADIUM_SCOREBOARD_BLOCK = register(
            "stadium_scoreboard_block", StadiumScoreboardBlock::new, screenProperties());

    public static final StadiumSmokeMachineBlock STADIUM_SMOKE_MACHINE = register(
            "stadium_smoke_machine", StadiumSmokeMachineBlock::new,
            screenProperties().noOcclusion());

    public static final Block STADIUM_BLUE_BUTTON = stadiumButton(
            "stadium_blue_button", StadiumManager.ButtonRole.BLUE);

    public static final Block STADIUM_START_BUTTON = stadiumButton(
            "stadium_start_button", StadiumManager.ButtonRole.START);

    public static final Block STADIUM_CLEANUP_BUTTON = stadiumButton(
            "stadium_cleanup_button", StadiumManager.ButtonRole.CLEANUP);

    /**
     * Has the same strength, tool rule and light as the armor upgrade bench, but pistons cannot
     * push it.
     */
    public static final Block STADIUM_REPAIR_STATION = register(
            "stadium_repair_station", StadiumRepairStationBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5.0f, 9.0f).requiresCorrectToolForDrops()
                    .pushReaction(PushReaction.BLOCK).noOcclusion().lightLevel(state -> 4)
                    .sound(SoundType.METAL));

    public static final Block ARMOR_UPGRADE_BENCH = register(
            "armor_upgrade_bench", ArmorUpgradeBenchBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5.0f, 9.0f).requiresCorrectToolForDrops()
                    .noOcclusion().lightLevel(state -> 4).sound(SoundType.METAL));

    public static final Block COLORED_VOXEL = register(
            "colored_voxel", ColoredVoxelBlock::new, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(2.0f, 6.0f).sound(SoundType.STONE));

    /**
     * Each vault door size pairs a main block with a part block. The main block needs the right
     * tool to drop and gives light 3, while the part has no loot table and no light. The nested
     * Standard, Wide or Compact constructor passed in decides the variant.
     */
    public static final Block THORIUM_VAULT_DOOR = register(
            "thorium_vault_door", ThoriumVaultDoorBlock.Standard::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(8.0f, 1200.0f)
                    .requiresCorrectToolForDrops().lightLevel(state -> 3).noOcclusion()
                    .sound(SoundType.VAULT));

    public static final Block THORIUM_VAULT_DOOR_9X5 = register(
            "thorium_vault_door_9x5", ThoriumVaultDoorBlock.Wide::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(8.0f, 1200.0f)
                    .requiresCorrectToolForDrops().lightLevel(state -> 3).noOcclusion()
                    .sound(SoundType.VAULT));

    /**
     * Part blocks drop nothing and require no tool, so breaking a part yields nothing from the
     * part itself.
     */
    public static final Block THORIUM_VAULT_DOOR_PART = register(
            "thorium_vault_door_part", ThoriumVaultDoorPartBlock.Standard::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(8.0f, 1200.0f)
                    .noLootTable().noOcclusion().sound(SoundType.VAULT));

    public static final Block THORIUM_VAULT_DOOR_9X5_PART = register(
            "thorium_vault_door_9x5_part", ThoriumVaultDoorPartBlock.Wide::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(8.0f, 1200.0f)
                    .noLootTable().noOcclusion().sound(SoundType.VAULT));

    public static final Block THORIUM_VAULT_DOOR_4X4 = register(
            "thorium_vault_door_4x4", ThoriumVaultDoorBlock.Compact::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(8.0f, 1200.0f)
                    .requiresCorrectToolForDrops().lightLevel(state -> 3).noOcclusion()
                    .sound(SoundType.VAULT));

    public static final Block THORIUM_VAULT_DOOR_4X4_PART = register(
            "thorium_vault_door_4x4_part", ThoriumVaultDoorPartBlock.Compact::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(8.0f, 1200.0f)
                    .noLootTable().noOcclusion().sound(SoundType.VAULT));

    private ModBlocks() {
    }

    /**
     * The body is empty. A call only triggers class loading, which runs every static registration
     * above, and later calls do nothing more.
     */
    public static void initialize() {
    }

    /**
     * Starts from the vanilla button property preset with a wood map colour. role is captured in
     * the factory lambda, so one block class serves all four buttons.
     */
    private static Block stadiumButton(String name, StadiumManager.ButtonRole role) {
        return register(name, properties -> new StadiumButtonBlock(role, properties),
                Blocks.buttonProperties().mapColor(MapColor.WOOD));
    }

    /**
     * Returns a new builder on every call, so a caller that chains noOcclusion onto it does not
     * change the other screen blocks.
     */
    private static BlockBehaviour.Properties screenProperties() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                .strength(5.0f, 1200.0f).pushReaction(PushReaction.BLOCK)
                .noLootTable().sound(SoundType.METAL);
    }

    /**
     * Generic in T so each field keeps its specific type, as FROST_WARDEN_SPAWNER does, while
     * still passing through one shared path.
     */
    private static <T extends Block> T register(
            String name, Function<BlockBehaviour.Properties, T> factory, BlockBehaviour.Properties properties) {
        Identifier id = ThoriumSMP.id(name);
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
        // The key goes onto the properties before the factory runs, because the block constructor
        // expects its id to be on the properties already.
        T block = factory.apply(properties.setId(key));
        // Returns the instance that was registered, so every static field refers to the actual
        // registry entry.
        return Registry.register(BuiltInRegistries.BLOCK, key, block);
    }
}

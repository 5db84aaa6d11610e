/*
 * Client screen for a claim container: it draws the background texture, the claim details, a
 * seven-step map level track and a flickering flame over the burning fuel slot, plus a row of
 * setting buttons that each send a fixed team action. Button enabled state and colours come from
 * getters on the menu and are refreshed on every container tick, so they follow synced values
 * without rebuilding widgets. Removing the claim goes through a confirmation screen first. Buttons
 * and the background are placed with leftPos/topPos, while everything drawn from extractLabels
 * uses coordinates relative to the GUI's top-left corner.
 */
package com.jalsaza.client.team;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.claim.ClaimMenu;
import com.jalsaza.client.screen.ConfirmationScreen;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ClaimContainerScreen extends AbstractContainerScreen<ClaimMenu> {
    /**
     * Only the top-left 259x249 region of a 512x512 texture is used.
     */
    private static final Identifier BACKGROUND = ThoriumSMP.id("textures/gui/claim/claim_menu.png");
    private static final Identifier FURNACE_FLAME =
            Identifier.withDefaultNamespace("container/furnace/lit_progress");
    /**
     * Source region and on-screen size are equal, so the background is drawn at 1:1 scale.
     */
    private static final int SOURCE_WIDTH = 259;
    private static final int SOURCE_HEIGHT = 249;
    private static final int TEXTURE_SIZE = 512;
    private static final int SCREEN_WIDTH = 259;
    private static final int SCREEN_HEIGHT = 249;
    /**
     * X offsets of the six fuel slots relative to leftPos; the menu's one-based burning slot
     * number picks the entry.
     */
    private static final int[] FUEL_SLOT_X = {128, 149, 170, 191, 213, 234};
    /**
     * Kept as fields so updateButtons can change their state and labels after creation.
     */
    private Button pvpButton;
    private Button griefingButton;
    private Button mobGriefingButton;
    private Button accessButton;
    private Button bordersButton;
    private Button removeButton;

    public ClaimContainerScreen(ClaimMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    @Override
    protected void init() {
        // super.init sets leftPos and topPos, which every button position below depends on, so it
        // must run first.
        super.init();

        // Setting buttons are 16 wide and 18 apart at x 9, 27, 45, 63 and 81, with the remove
        // button following at 99.
        pvpButton = settingButton(
                9,
                "P",
                Component.translatable("screen.thoriumsmp.team.claim.pvp.tooltip"),
                "claim_pvp"
        );
        griefingButton = settingButton(
                27,
                "G",
                Component.translatable("screen.thoriumsmp.team.claim.griefing.tooltip"),
                "claim_griefing"
        );
        mobGriefingButton = settingButton(
                45,
                "M",
                Component.translatable("screen.thoriumsmp.team.claim.mob_griefing.tooltip"),
                "claim_mob_griefing"
        );
        accessButton = settingButton(
                63,
                "A",
                Component.translatable("screen.thoriumsmp.team.claim.member_manage.tooltip"),
                "claim_member_manage"
        );
        bordersButton = settingButton(
                81,
                "B",
                Component.translatable("screen.thoriumsmp.team.claim.borders.tooltip"),
                "claim_borders"
        );
        // Removing the claim sends claim_remove only after the confirmation screen is accepted.
        removeButton = addRenderableWidget(Button.builder(
                        Component.literal("X").withStyle(ChatFormatting.RED),
                        button -> minecraft.setScreenAndShow(new ConfirmationScreen(
                                this,
                                Component.translatable("screen.thoriumsmp.team.claim.remove_confirm.title"),
                                Component.translatable("screen.thoriumsmp.team.claim.remove_confirm.message"),
                                Component.translatable("screen.thoriumsmp.team.claim.remove_confirm.confirm"),
                                () -> TeamScreenUtil.send("claim_remove")
                        ))
                )
                .bounds(leftPos + 99, topPos + 140, 16, 18)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.claim.remove.tooltip")))
                .build());
        // Applies the current menu state right away so the first frame does not show default
        // labels and enabled flags.
        updateButtons();
    }

    /**
     * The button always sends its action when pressed; whether it can be pressed is decided later
     * by updateButtons.
     */
    private Button settingButton(int x, String label, Component tooltip, String action) {
        return addRenderableWidget(Button.builder(
                        Component.literal(label),
                        button -> TeamScreenUtil.send(action)
                )
                .bounds(leftPos + x, topPos + 140, 16, 18)
                .tooltip(Tooltip.create(tooltip))
                .build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshes buttons every tick so permission and setting changes synced into the menu show
        // up without reopening the screen.
        updateButtons();
    }

    private void updateButtons() {
        // Returns early until init has created the buttons; all six are assigned together, so
        // checking one is enough.
        if (pvpButton == null) {
            return;
        }
        pvpButton.active = menu.canManage();
        griefingButton.active = menu.canManage();
        mobGriefingButton.active = menu.canManage();
        accessButton.active = menu.canControlAccess();
        // The borders toggle stays enabled regardless of the manage permissions checked for the
        // other buttons.
        bordersButton.active = true;
        removeButton.active = menu.canManage();
        // Colours are inverted for PvP: enabled shows red and disabled green, while for the
        // protections true shows green.
        pvpButton.setMessage(coloredLetter("P", menu.pvpEnabled(), ChatFormatting.RED, ChatFormatting.GREEN));
        griefingButton.setMessage(coloredLetter("G", menu.griefingProtected(), ChatFormatting.GREEN, ChatFormatting.RED));
        mobGriefingButton.setMessage(coloredLetter("M", menu.mobGriefingProtected(), ChatFormatting.GREEN, ChatFormatting.RED));
        accessButton.setMessage(coloredLetter("A", menu.membersCanManage(), ChatFormatting.AQUA, ChatFormatting.GRAY));
        bordersButton.setMessage(coloredLetter("B", menu.bordersVisible(), ChatFormatting.AQUA, ChatFormatting.GRAY));
        removeButton.setMessage(Component.literal("X").withStyle(ChatFormatting.RED));
    }

    private Component coloredLetter(
            String label,
            boolean enabled,
            ChatFormatting enabledColor,
            ChatFormatting disabledColor
    ) {
        return Component.literal(label).withStyle(enabled ? enabledColor : disabledColor);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        // Draws the 259x249 source region at leftPos/topPos, reading from a texture declared as
        // 512x512 so the UVs map to pixels.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                BACKGROUND,
                leftPos,
                topPos,
                0.0F,
                0.0F,
                imageWidth,
                imageHeight,
                SOURCE_WIDTH,
                SOURCE_HEIGHT,
                TEXTURE_SIZE,
                TEXTURE_SIZE,
                -1
        );
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractContents(graphics, mouseX, mouseY, partialTick);
        drawBurningFuel(graphics);
    }

    private void drawBurningFuel(GuiGraphicsExtractor graphics) {
        // The menu's slot number is one-based, so 0 means nothing is burning; 3 maps to index 2
        // and x offset 170, and anything outside 1..6 draws no flame.
        int fuelSlot = menu.burningFuelSlot() - 1;
        if (fuelSlot < 0 || fuelSlot >= FUEL_SLOT_X.length) {
            return;
        }
        float progress = menu.fuelBurnProgress();
        // Toggles every 180 ms so the flame height flickers.
        int flicker = (int) (System.currentTimeMillis() / 180L & 1L);
        // Progress 0.5 gives ceil(6.5)+1 = 8, plus the flicker for 8 or 9; progress 0 gives 1 or 2
        // and is raised to 2, and progress 1 gives 14 or 15 and is capped at 14.
        int flameHeight = Math.clamp((int) Math.ceil(progress * 13.0F) + 1 + flicker, 2, 14);
        // The extra pixel insets the flame inside the slot frame.
        int x = leftPos + FUEL_SLOT_X[fuelSlot] + 1;
        // The flame's bottom edge stays fixed at topPos+156 and it grows upward, while the
        // sprite's v offset of 14-flameHeight takes the matching bottom part of the sprite.
        int y = topPos + 142 + 14 - flameHeight;
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                FURNACE_FLAME,
                14,
                14,
                0,
                14 - flameHeight,
                x,
                y,
                14,
                flameHeight
        );
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        drawSectionLabels(graphics);
        drawClaimInfo(graphics);
        drawMapProgress(graphics);

        // Shows the "near beacon" warning in the fuel area whenever the menu reports that
        // depositing is not allowed.
        if (!menu.canDeposit()) {
            graphics.text(
                    font,
                    Component.translatable("screen.thoriumsmp.team.claim.near_beacon"),
                    127,
                    126,
                    0xFFFF9A72,
                    true
            );
        }
    }

    private void drawSectionLabels(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.claim.header"), 10, 8, 0xFF78E4F1, true);
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.claim.maps.header"), 134, 8, 0xFFB4AFE5, true);
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.claim.settings.header"), 9, 130, 0xFF9CB4C2, true);
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.claim.fuel.header"), 127, 130, 0xFFE3B86F, true);
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.claim.inventory.header"), 43, 162, 0xFFA7C7D8, true);
    }

    private void drawClaimInfo(GuiGraphicsExtractor graphics) {
        ClaimMenu.OpenData data = menu.openData();
        graphics.fakeItem(new ItemStack(Items.BEACON), 11, 29);
        graphics.fakeItem(new ItemStack(Items.CLOCK), 11, 55);
        graphics.fakeItem(new ItemStack(Items.COMPASS), 11, 81);

        // Cuts the team name to 72 pixels of width so it does not run into the maps section.
        String teamName = font.plainSubstrByWidth(data.teamName(), 72);
        graphics.text(font, teamName, 43, 30, 0xFFE9E9E9, true);
        graphics.text(
                font,
                Component.translatable(menu.active()
                        ? "screen.thoriumsmp.team.claim.active"
                        : "screen.thoriumsmp.team.claim.inactive"),
                43,
                42,
                menu.active() ? 0xFF72EA8A : 0xFFFF7272,
                true
        );
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.claim.level", menu.level()), 43, 56, 0xFFD3D3D3, false);
        graphics.text(
                font,
                Component.translatable("screen.thoriumsmp.team.claim.size", menu.radius() * 2, menu.radius() * 2),
                43,
                67,
                0xFFD3D3D3,
                false
        );
        // The fuel colour follows whether the claim is active, not how much fuel is left.
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.claim.fuel_short", fuelLabel(menu.fuelSeconds())), 43, 81, menu.active() ? 0xFFFFD46B : 0xFFFF8585, false);
        graphics.text(
                font,
                Component.translatable("screen.thoriumsmp.team.claim.coords_xy", data.centerX(), data.centerY()),
                43,
                94,
                0xFFB8DDF4,
                false
        );
        graphics.text(
                font,
                Component.translatable("screen.thoriumsmp.team.claim.coords_z_dimension", data.centerZ(), dimensionName(data.dimension())),
                43,
                105,
                0xFF9EABC0,
                false
        );
    }

    private void drawMapProgress(GuiGraphicsExtractor graphics) {
        graphics.fill(129, 69, 253, 111, 0xE60D131C);
        graphics.outline(129, 69, 124, 42, 0xFF354052);
        // Seven map slots 17 pixels apart: slots below the level are complete and the slot at the
        // level index is next; level 3 gives slots 0-2 green, slot 3 blue and slots 4-6 grey, and
        // level 7 has no next slot.
        for (int i = 0; i < 7; i++) {
            int x = 132 + i * 17;
            boolean completed = i + 1 <= menu.level();
            boolean next = i == menu.level() && menu.level() < 7;
            int slotFill = completed ? 0x8054D46F : (next ? 0x806FA8D8 : 0x503A3A3A);

            graphics.fill(x, 72, x + 16, 90, slotFill);
            graphics.fakeItem(new ItemStack(Items.MAP), x, 73);
            graphics.fill(x + 1, 96, x + 15, 106,
                    completed ? 0xFF55C96A : (next ? 0xFF5F9DD0 : 0xFF55585E));
        }
        // A next-map cost of 0 is taken to mean the highest level is reached.
        Component status = menu.nextMapCost() == 0
                ? Component.translatable("screen.thoriumsmp.team.claim.maps.max")
                : Component.translatable("screen.thoriumsmp.team.claim.maps.store");
        graphics.text(font, status, 160, 32, 0xFFDDDDDD, false);
    }

    /**
     * Drops the namespace and turns underscores into spaces, so "minecraft:the_nether" becomes
     * "the nether".
     */
    private String dimensionName(String dimension) {
        int separator = dimension.indexOf(':');
        String name = separator >= 0 ? dimension.substring(separator + 1) : dimension;
        return name.replace('_', ' ');
    }

    /**
     * Shows the two largest units: 90061 seconds is 1 day with 3661 seconds left, so "1d 1h"; 3700
     * seconds gives "1h 1m"; 30 seconds rounds down to 0 minutes and is shown as "1m".
     */
    private Component fuelLabel(int seconds) {
        if (seconds <= 0) {
            return Component.translatable("screen.thoriumsmp.team.claim.fuel_empty");
        }
        int days = seconds / 86_400;
        int hours = (seconds % 86_400) / 3_600;
        int minutes = (seconds % 3_600) / 60;
        if (days > 0) {
            return Component.literal(days + "d " + hours + "h");
        }
        if (hours > 0) {
            return Component.literal(hours + "h " + minutes + "m");
        }
        return Component.literal(Math.max(1, minutes) + "m");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

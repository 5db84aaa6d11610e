/*
 * Draws the client side of the armour-upgrade container: armour, template, fuel and result slots
 * above the player inventory and hotbar. extractBackground paints the framed panel and empty slot
 * frames, extractContents adds a furnace flame over the fuel slot when the menu reports valid
 * inputs, and extractLabels writes headings, a status line and a summary of fuel already
 * installed. All shown state is read from the ArmorUpgradeMenu each frame, so the screen keeps no
 * state of its own. The flame height comes from the installed tier's remaining time and flickers
 * by one pixel on a wall-clock timer.
 */
package com.jalsaza.client.screen;

import com.jalsaza.armor.ArmorUpgradeMenu;
import com.jalsaza.armor.ThoriumFuelTier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ArmorUpgradeScreen extends AbstractContainerScreen<ArmorUpgradeMenu> {
	private static final Identifier FURNACE_FLAME = Identifier.withDefaultNamespace("container/furnace/lit_progress");
	private static final int SCREEN_WIDTH = 220;
	private static final int SCREEN_HEIGHT = 194;
	// X positions of the armour, template, fuel and result slots.
	private static final int[] WORK_SLOT_X = {28, 68, 108, 176};

	public ArmorUpgradeScreen(ArmorUpgradeMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		this.extractTransparentBackground(graphics);
		// Translucent drop shadow offset by 4 and 5 pixels, painted before the opaque panel so
		// only its edge shows.
		graphics.fill(this.leftPos + 4, this.topPos + 5, this.leftPos + this.imageWidth + 4, this.topPos + this.imageHeight + 5, 0x72000000);
		graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xF2080C13);
		graphics.outline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF354052);
		// Header band from y 2 to 24, then a 2-pixel accent line overlapping its last row.
		graphics.fill(this.leftPos + 2, this.topPos + 2, this.leftPos + this.imageWidth - 2, this.topPos + 24, 0xF0141B28);
		graphics.fill(this.leftPos + 2, this.topPos + 23, this.leftPos + this.imageWidth - 2, this.topPos + 25, 0xFF63E6C5);

		NexusDashboardStyle.drawInset(graphics, this.leftPos + 14, this.topPos + 29, 192, 67);
		for (int slot : WORK_SLOT_X) {
			NexusDashboardStyle.drawSlot(graphics, this.leftPos + slot - 1, this.topPos + 38, 18, slot == 176 ? 0xFF6CE890 : 0xFF63E6C5);
		}
		this.drawArrow(graphics, this.leftPos + 49, this.topPos + 46);
		this.drawArrow(graphics, this.leftPos + 89, this.topPos + 46);
		this.drawArrow(graphics, this.leftPos + 137, this.topPos + 46);

		NexusDashboardStyle.drawInset(graphics, this.leftPos + 20, this.topPos + 101, 180, 83);
		// Three 9-slot rows of player inventory at 18-pixel pitch starting at y 107; the hotbar
		// row follows at y 165 in a different border colour.
		for (int line = 0; line < 3; line++) {
			for (int column = 0; column < 9; column++) {
				NexusDashboardStyle.drawSlot(graphics, this.leftPos + 27 + column * 18, this.topPos + 107 + line * 18, 18,
					0xFF354052);
			}
		}
		for (int column = 0; column < 9; column++) {
			NexusDashboardStyle.drawSlot(graphics, this.leftPos + 27 + column * 18, this.topPos + 165, 18, 0xFF9B68D0);
		}
	}

	@Override
	public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The flame is drawn after super so it sits over the fuel slot's contents instead of under
		// them.
		super.extractContents(graphics, mouseX, mouseY, partialTick);
		if (this.menu.hasValidInputs()) {
			this.drawFlame(graphics, this.leftPos + 109, this.topPos + 40, 14);
		}
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// Label coordinates are relative to the container's top-left corner, unlike the absolute
		// positions used in extractBackground.
		graphics.centeredText(this.font, Component.translatable("screen.thoriumsmp.armor_upgrade.title"), this.imageWidth / 2, 8, 0xFFF2F6FA);

		graphics.text(this.font, Component.translatable("screen.thoriumsmp.armor_upgrade.armour"), 20, 29, 0xFF9CB4C2, true);
		graphics.text(this.font, Component.translatable("screen.thoriumsmp.armor_upgrade.template"), 59, 29, 0xFF9CB4C2, true);
		graphics.text(this.font, Component.translatable("screen.thoriumsmp.armor_upgrade.fuel"), 105, 29, 0xFFE3B86F, true);
		graphics.text(this.font, Component.translatable("screen.thoriumsmp.armor_upgrade.result"), 166, 29, 0xFF72EA8A, true);

		Component status = this.statusText();
		// Green only when inputs are valid, the armour has room for the fuel and the upgrade is
		// enabled; any other case uses grey.
		int color = this.menu.hasValidInputs() && this.menu.hasCapacityForInputFuel() && this.menu.enabled()
			? 0xFF6CE890 : 0xFFAAAFC0;
		graphics.centeredText(this.font, status, this.imageWidth / 2, 64, color);
		this.drawCurrentFuel(graphics);
		graphics.text(this.font, Component.translatable("screen.thoriumsmp.armor_upgrade.inventory"), 28, 98, 0xFFA7C7D8, true);
	}

	private void drawCurrentFuel(GuiGraphicsExtractor graphics) {
		ThoriumFuelTier tier = this.menu.currentTier();
		if (tier == null || this.menu.armorInput().isEmpty()) {
			graphics.centeredText(this.font, Component.translatable("screen.thoriumsmp.armor_upgrade.no_installed_fuel"),
				this.imageWidth / 2, 79, 0xFF68768A);
			return;
		}

		// The count is raised to at least 1 because a zero-count stack is empty and would draw no
		// icon.
		ItemStack icon = new ItemStack(tier.item(), Math.max(1, this.menu.currentFuelCount()));
		graphics.fakeItem(icon, 31, 75);
		this.drawFlame(graphics, 32, 76, this.flameHeight(tier));
		Component summary = Component.translatable("screen.thoriumsmp.armor_upgrade.installed",
			tier.displayName(), this.menu.currentFuelCount(), this.formatTime(this.menu.currentRemainingSeconds()));
		graphics.text(this.font, summary, 51, 79, 0xFFD6DFE8, false);
	}

	/**
	 * Checks run in a fixed order and the first failure picks the message, so a disabled upgrade
	 * hides every slot-related hint.
	 */
	private Component statusText() {
		if (!this.menu.enabled()) {
			return Component.translatable("screen.thoriumsmp.armor_upgrade.disabled");
		}
		if (this.menu.armorInput().isEmpty()) {
			return Component.translatable("screen.thoriumsmp.armor_upgrade.insert_armour");
		}
		if (this.menu.templateInput().isEmpty()) {
			return Component.translatable("screen.thoriumsmp.armor_upgrade.insert_template");
		}
		if (!this.menu.hasMatchingTemplate()) {
			return Component.translatable("screen.thoriumsmp.armor_upgrade.wrong_template");
		}
		if (this.menu.fuelInput().isEmpty()) {
			return Component.translatable("screen.thoriumsmp.armor_upgrade.insert_fuel");
		}
		if (!this.menu.hasCapacityForInputFuel()) {
			return Component.translatable("screen.thoriumsmp.armor_upgrade.fuel_full");
		}
		return Component.translatable("screen.thoriumsmp.armor_upgrade.ready", this.menu.installableInputCount());
	}

	private int flameHeight(ThoriumFuelTier tier) {
		int remaining = this.menu.currentRemainingSeconds();
		// Seconds left in the fuel item currently burning: with a 600-second tier and 1,500
		// remaining, 1,500 % 600 = 300.
		int stackSeconds = remaining % tier.durationSeconds();
		// An exact multiple such as 1,200 would give 0, so a non-zero remainder on a boundary
		// counts as a full item instead of an empty one.
		if (remaining > 0 && stackSeconds == 0) {
			stackSeconds = tier.durationSeconds();
		}

		float progress = Math.clamp((float) stackSeconds / tier.durationSeconds(), 0.0F, 1.0F);
		// Maps progress to 2 to 14 pixels: 300 / 600 = 0.5 gives ceil(6) + 2 = 8, a full item
		// gives 14, and no time left gives 2.
		return Math.clamp((int) Math.ceil(progress * 12.0F) + 2, 2, 14);
	}

	private void drawFlame(GuiGraphicsExtractor graphics, int x, int y, int height) {
		// Alternates between 0 and 1 every 220 milliseconds of wall-clock time, adding a one-pixel
		// flicker.
		int flicker = (int) (System.currentTimeMillis() / 220L & 1L);
		int drawnHeight = Math.clamp(height + flicker, 2, 14);
		// Crops the 14×14 sprite from the top and shifts the draw down by the same amount so the
		// flame stays bottom-aligned; a drawn height of 9 samples from row 5 and draws at y + 5.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, FURNACE_FLAME, 14, 14, 0, 14 - drawnHeight,
			x, y + 14 - drawnHeight, 14, drawnHeight);
	}

	private void drawArrow(GuiGraphicsExtractor graphics, int x, int y) {
		graphics.fill(x, y, x + 10, y + 2, 0xFF537174);
		graphics.fill(x + 7, y - 3, x + 9, y + 5, 0xFF537174);
		graphics.fill(x + 9, y - 1, x + 11, y + 3, 0xFF63E6C5);
	}

	/**
	 * Shows hours and minutes at an hour or more and minutes and seconds below that: 3,725 gives
	 * "1h 2m", 125 gives "2m 5s", and zero or negative gives "0m".
	 */
	private String formatTime(int seconds) {
		if (seconds <= 0) {
			return "0m";
		}
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		if (hours > 0) {
			return hours + "h " + minutes + "m";
		}
		return minutes + "m " + (seconds % 60) + "s";
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}

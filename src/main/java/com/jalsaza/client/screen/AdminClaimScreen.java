/*
 * Shows a panel of claim-protection toggles for a single claim, built from one
 * AdminClaimS2CPayload snapshot handed to the constructor. init lays out three toggle buttons and
 * a Done button; extractRenderState redraws the panel, location and size text behind them. Both
 * methods derive the panel's top edge and width with the same formulas, so the two must change
 * together or the buttons drift off the panel. Each toggle click sends an
 * AdminClaimActionC2SPayload with an action name plus the claim's dimension and x, y, z. The
 * labels show the snapshot values and are not changed by the click handlers here.
 */
package com.jalsaza.client.screen;

import com.jalsaza.network.payload.AdminClaimActionC2SPayload;
import com.jalsaza.network.payload.AdminClaimS2CPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AdminClaimScreen extends Screen {
	private static final int PANEL_WIDTH = 500;
	private static final int PANEL_HEIGHT = 230;
	/**
	 * Snapshot that sets every toggle label and supplies the coordinates sent with each action.
	 */
	private final AdminClaimS2CPayload claim;

	public AdminClaimScreen(AdminClaimS2CPayload claim) {
		super(Component.translatable("screen.thoriumsmp.admin_claim.title"));
		this.claim = claim;
	}

	@Override
	protected void init() {
		int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
		int left = NexusDashboardStyle.panelLeft(this.width, panelWidth) + 18;
		// Vertically centres the 230-pixel panel but never above 8 pixels: with a height of 240,
		// 120 - 115 = 5, so top becomes 8.
		int top = Math.max(8, this.height / 2 - PANEL_HEIGHT / 2);
		// Buttons are inset 18 pixels on each side of the panel, hence the 36 taken off its width.
		int width = panelWidth - 36;
		int controlsTop = top + 85;

		// Toggle rows sit 31 pixels apart (24 tall plus a 7-pixel gap), at controlsTop, +31 and
		// +62.
		this.addRenderableWidget(Button.builder(this.toggleLabel("screen.thoriumsmp.admin_claim.block_breaking", claim.allowBlockBreaking()),
			button -> this.send("toggle_block_breaking"))
			.bounds(left, controlsTop, width, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin_claim.block_breaking.tooltip")))
			.build());

		this.addRenderableWidget(Button.builder(this.toggleLabel("screen.thoriumsmp.admin_claim.pvp", claim.allowPvp()),
			button -> this.send("toggle_pvp"))
			.bounds(left, controlsTop + 31, width, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin_claim.pvp.tooltip")))
			.build());

		this.addRenderableWidget(Button.builder(this.toggleLabel("screen.thoriumsmp.admin_claim.mob_griefing", claim.allowMobGriefing()),
			button -> this.send("toggle_mob_griefing"))
			.bounds(left, controlsTop + 62, width, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin_claim.mob_griefing.tooltip")))
			.build());

		// Right-aligned 110-pixel Done button, 29 pixels above the panel's bottom edge.
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
			.bounds(left + width - 110, top + PANEL_HEIGHT - 29, 110, 20)
			.build());
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		this.extractTransparentBackground(graphics);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
		int left = NexusDashboardStyle.panelLeft(this.width, panelWidth);
		int top = Math.max(8, this.height / 2 - PANEL_HEIGHT / 2);
		NexusDashboardStyle.drawPanel(graphics, this.font, this.title,
			Component.translatable("screen.thoriumsmp.admin_claim.subtitle"), this.width, top, panelWidth, PANEL_HEIGHT,
			0xFF63E6C5);
		NexusDashboardStyle.drawSection(graphics, this.font, Component.translatable("screen.thoriumsmp.admin_claim.section"),
			left + 14, top + 51, panelWidth - 28, 137, 0xFF63E6C5);
		graphics.text(this.font, Component.translatable("screen.thoriumsmp.admin_claim.location",
			claim.x(), claim.y(), claim.z()), left + 26, top + 63, 0xFFAAAFC0, false);
		// The claim radius is doubled and passed as both arguments, so a radius of 16 formats as
		// 32 and 32.
		graphics.text(this.font, Component.translatable("screen.thoriumsmp.admin_claim.radius", claim.radius() * 2, claim.radius() * 2),
			left + 26, top + 74, 0xFFAAAFC0, false);
		// Called last so the widgets are drawn over the panel and section background.
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean isPauseScreen() {
		// Returning false keeps the game running while the screen is open.
		return false;
	}

	/**
	 * Wraps a green "allowed" or red "blocked" status inside the translated label for the given
	 * key.
	 */
	private MutableComponent toggleLabel(String key, boolean allowed) {
		Component status = Component.translatable(allowed ? "screen.thoriumsmp.admin_claim.allowed" : "screen.thoriumsmp.admin_claim.blocked")
			.withStyle(allowed ? ChatFormatting.GREEN : ChatFormatting.RED);
		return Component.translatable(key, status);
	}

	private void send(String action) {
		ClientPlayNetworking.send(new AdminClaimActionC2SPayload(action, claim.dimension(), claim.x(), claim.y(), claim.z()));
	}
}

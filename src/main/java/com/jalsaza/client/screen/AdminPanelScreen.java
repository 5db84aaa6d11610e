/*
 * Gives operators a server administration panel built from one AdminPanelS2CPayload snapshot. init
 * creates buttons for Nether and End access, world-border growth, the whitelist, a team-size
 * stepper, features and player rewards, and a Done button. The buttons' active flags are set from
 * the snapshot. Each action goes to the server as an AdminActionC2SPayload holding an action name
 * and a string argument. Disabling a dimension or growing the border first opens a
 * ConfirmationScreen, and its confirm callback sends the action. extractRenderState repeats init's
 * panel geometry to draw the frame, section and operator pill behind the widgets.
 */
package com.jalsaza.client.screen;

import com.jalsaza.network.payload.AdminActionC2SPayload;
import com.jalsaza.network.payload.AdminPanelS2CPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class AdminPanelScreen extends Screen {
	private static final int PANEL_WIDTH = 560;
	private static final int PANEL_HEIGHT = 274;
	/**
	 * Bounds of the team-member stepper: decreasing is disabled at 1 and increasing at 12.
	 */
	private static final int MIN_TEAM_MEMBER_LIMIT = 1;
	private static final int MAX_TEAM_MEMBER_LIMIT = 12;
	private final AdminPanelS2CPayload state;

	public AdminPanelScreen(AdminPanelS2CPayload state) {
		super(Component.translatable("screen.thoriumsmp.admin.title"));
		this.state = state;
	}

	@Override
	protected void init() {
		int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
		int panelLeft = NexusDashboardStyle.panelLeft(this.width, panelWidth);
		int panelTop = Math.max(8, this.height / 2 - PANEL_HEIGHT / 2);
		// Shrinks the panel on short windows so it leaves an 8-pixel bottom margin; with a height
		// of 240, top is 8 and the height becomes min(274, 224) = 224.
		int panelHeight = Math.min(PANEL_HEIGHT, this.height - panelTop - 8);
		int left = panelLeft + 18;
		int width = panelWidth - 36;
		int gap = 6;
		// Two buttons share a row with a 6-pixel gap; a 560-pixel panel gives width 524 and
		// halfWidth 259.
		int halfWidth = (width - gap) / 2;
		int firstRow = panelTop + 80;

		this.addRenderableWidget(Button.builder(accessLabel("screen.thoriumsmp.admin.nether", state.netherAccessEnabled()),
			button -> this.toggleDimensionAccess(true))
			.bounds(left, firstRow, halfWidth, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.nether.tooltip")))
			.build());

		// A permanently unlocked End shows a fixed label and cannot be toggled.
		Button endAccess = this.addRenderableWidget(Button.builder(state.endAccessPermanentlyUnlocked()
				? Component.translatable("screen.thoriumsmp.admin.end.permanent")
				: accessLabel("screen.thoriumsmp.admin.end", state.endAccessEnabled()), button -> this.toggleDimensionAccess(false))
			.bounds(left + halfWidth + gap, firstRow, halfWidth, 24)
			.tooltip(Tooltip.create(Component.translatable(state.endAccessPermanentlyUnlocked()
				? "screen.thoriumsmp.admin.end.permanent.tooltip"
				: "screen.thoriumsmp.admin.end.tooltip")))
			.build());
		// A disabled button ignores clicks, so toggleDimensionAccess(false) cannot run while the
		// End is permanently unlocked.
		endAccess.active = !state.endAccessPermanentlyUnlocked();

		// The current border size fills both placeholders of the label, and the confirmation
		// message shows the current size beside nextBorderSize().
		Button border = this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.admin.border",
				state.worldBorderSize(), state.worldBorderSize()),
			button -> this.minecraft.setScreenAndShow(new ConfirmationScreen(this,
				Component.translatable("screen.thoriumsmp.confirm.border.title"),
				Component.translatable("screen.thoriumsmp.confirm.border.message", state.worldBorderSize(), this.nextBorderSize()),
				Component.translatable("screen.thoriumsmp.confirm.border.confirm"), () -> this.send("cycle_border"))))
			.bounds(left, firstRow + 32, halfWidth, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.border.tooltip")))
			.build());
		// Growth stops at the 30,000 step that nextBorderSize returns last, so the button is
		// inactive from that size on.
		border.active = state.worldBorderSize() < 30_000;

		this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.admin.whitelist"),
				button -> this.send("open_whitelist"))
			.bounds(left + halfWidth + gap, firstRow + 32, halfWidth, 24)
			.build());

		// Team limit stepper: decrease, read-only value, increase.
		int smallButtonSize = 36;
		// The stepper sends a signed delta as the string argument rather than a new absolute
		// limit.
		Button teamLimitDecrease = this.addRenderableWidget(Button.builder(Component.literal("-"),
				button -> this.send("adjust_team_limit", "-1"))
			.bounds(left, firstRow + 64, smallButtonSize, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.team_limit.decrease")))
			.build());
		teamLimitDecrease.active = state.teamMemberLimit() > MIN_TEAM_MEMBER_LIMIT;
		// Display-only middle cell: a no-op handler and active set to false, filling the width
		// between the two 36-pixel buttons (524 - 84 = 440 on a full-width panel).
		Button teamLimitValue = this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.admin.team_limit", state.teamMemberLimit()), button -> {})
			.bounds(left + smallButtonSize + gap, firstRow + 64, width - (smallButtonSize + gap) * 2, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.team_limit.tooltip")))
			.build());
		teamLimitValue.active = false;
		Button teamLimitIncrease = this.addRenderableWidget(Button.builder(Component.literal("+"),
				button -> this.send("adjust_team_limit", "1"))
			.bounds(left + width - smallButtonSize, firstRow + 64, smallButtonSize, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.team_limit.increase")))
			.build());
		teamLimitIncrease.active = state.teamMemberLimit() < MAX_TEAM_MEMBER_LIMIT;

		this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.admin.features"),
				button -> this.send("open_features"))
			.bounds(left, firstRow + 96, width, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.features.tooltip")))
			.build());

		this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.admin.player_rewards"),
				button -> this.send("open_player_rewards"))
			.bounds(left, firstRow + 128, width, 24)
			.tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.player_rewards.tooltip")))
			.build());

		// Tied to panelHeight rather than PANEL_HEIGHT, so it stays inside a panel shortened on
		// small windows.
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
			.bounds(left + width - 110, panelTop + panelHeight - 29, 110, 20)
			.build());
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		this.extractTransparentBackground(graphics);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
		int panelLeft = NexusDashboardStyle.panelLeft(this.width, panelWidth);
		int panelTop = Math.max(8, this.height / 2 - PANEL_HEIGHT / 2);
		// Must match the panelHeight formula in init so the drawn frame lines up with the Done
		// button.
		int panelHeight = Math.min(PANEL_HEIGHT, this.height - panelTop - 8);
		NexusDashboardStyle.drawPanel(graphics, this.font, this.title,
			Component.translatable("screen.thoriumsmp.admin.subtitle"), this.width, panelTop, panelWidth, panelHeight,
			0xFF9B68D0);
		NexusDashboardStyle.drawSection(graphics, this.font, Component.translatable("screen.thoriumsmp.admin.section"),
			panelLeft + 14, panelTop + 51, panelWidth - 28, 156, 0xFF9B68D0);
		// Pill sits at the panel's lower-left corner, on the same row as the Done button.
		NexusDashboardStyle.drawPill(graphics, this.font, Component.translatable("screen.thoriumsmp.admin.operator"),
			panelLeft + 18, panelTop + panelHeight - 27, 0xFFFFC857);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private static MutableComponent accessLabel(String translationKey, boolean enabled) {
		Component status = Component.translatable(enabled ? "screen.thoriumsmp.admin.enabled" : "screen.thoriumsmp.admin.disabled")
			.withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED);
		return Component.translatable(translationKey, status);
	}

	private static void send(String action) {
		// Actions without a parameter send an empty string as the argument.
		ClientPlayNetworking.send(new AdminActionC2SPayload(action, ""));
	}

	private static void send(String action, String argument) {
		ClientPlayNetworking.send(new AdminActionC2SPayload(action, argument));
	}

	/**
	 * Picks the next step of the border ladder 8,000, 16,000, 30,000 for the confirmation text:
	 * 5,000 gives 8,000, 12,000 gives 16,000, and 16,000 or more gives 30,000. The value is only
	 * displayed, since cycle_border is sent with no size.
	 */
	private int nextBorderSize() {
		if (state.worldBorderSize() < 8_000) {
			return 8_000;
		}
		if (state.worldBorderSize() < 16_000) {
			return 16_000;
		}
		return 30_000;
	}

	private void toggleDimensionAccess(boolean nether) {
		// Reads the state from the snapshot that opened the screen, so the choice to confirm
		// depends on the values at the time it opened.
		boolean currentlyEnabled = nether ? state.netherAccessEnabled() : state.endAccessEnabled();
		String action = nether ? "toggle_nether" : "toggle_end";
		if (!currentlyEnabled) {
			// Enabling is sent directly; disabling asks for confirmation first.
			AdminPanelScreen.send(action);
			return;
		}

		// The confirmation is given this screen as its parent, and its confirm callback sends the
		// same action name that enabling would send directly.
		this.minecraft.setScreenAndShow(new ConfirmationScreen(this,
			Component.translatable("screen.thoriumsmp.confirm.dimension.title"),
			Component.translatable(nether ? "screen.thoriumsmp.confirm.dimension.nether"
				: "screen.thoriumsmp.confirm.dimension.end"),
			Component.translatable("screen.thoriumsmp.confirm.dimension.confirm"),
			() -> AdminPanelScreen.send(action)));
	}
}

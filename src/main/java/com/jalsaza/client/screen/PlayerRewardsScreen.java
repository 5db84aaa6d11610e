/*
 * Admin screen for granting Thorium Coins to every online player, to one player, or to a team,
 * using a server-supplied list of players and teams. Mode, amount text, search text, page and the
 * selected ids live in fields. These survive rebuildWidgets, which reruns init to recreate every
 * widget after any mode, search, page or selection change. Confirm opens a ConfirmationScreen, and
 * only its callback sends the AdminActionC2SPayload. Text that fails to parse, or a negative
 * amount, counts as zero.
 */
package com.jalsaza.client.screen;

import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.network.payload.AdminActionC2SPayload;
import com.jalsaza.network.payload.PlayerRewardsS2CPayload;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlayerRewardsScreen extends Screen {
    private static final int PANEL_WIDTH = 580;
    private static final int PANEL_HEIGHT = 312;
    /**
     * Five rows at a 24 px pitch from top + 124 end at top + 241, just above the pager at top +
     * 250.
     */
    private static final int PAGE_SIZE = 5;

    private final PlayerRewardsS2CPayload payload;
    private Mode mode = Mode.EVERYONE;
    /**
     * The text fields are stored here because the EditBoxes are recreated on every rebuild and
     * reload their value from these fields.
     */
    private String amountInput = "10";
    private String searchInput = "";
    private int page;
    private UUID selectedPlayer;
    private UUID selectedTeam;
    private EditBox amountBox;
    private EditBox searchBox;

    /**
     * Preselects the first player and first team so those modes start with a target. Either id
     * stays null when its list is empty, which makes validSelection false for that mode.
     */
    public PlayerRewardsScreen(PlayerRewardsS2CPayload payload) {
        super(Component.literal("Player Rewards"));
        this.payload = payload;
        if (!payload.players().isEmpty()) {
            selectedPlayer = payload.players().getFirst().id();
        }
        if (!payload.teams().isEmpty()) {
            selectedTeam = payload.teams().getFirst().id();
        }
    }

    @Override
    protected void init() {
        int panelWidth = NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
        // left is already inset 16 px from the panel edge, unlike in extractRenderState.
        // contentWidth therefore leaves 16 px on each side.
        int left = width / 2 - panelWidth / 2 + 16;
        int top = height / 2 - PANEL_HEIGHT / 2;
        int contentWidth = panelWidth - 32;
        // Three mode buttons share the width with two 6 px gaps. Example: panel 580 gives content
        // 548 and buttons (548 - 12) / 3 = 178 px wide.
        int modeWidth = (contentWidth - 12) / 3;

        Button everyone = addRenderableWidget(Button.builder(Component.literal("Everyone"), button -> setMode(Mode.EVERYONE))
                .bounds(left, top + 54, modeWidth, 21)
                .build());
        // The current mode's button is disabled so it reads as the active tab.
        everyone.active = mode != Mode.EVERYONE;

        Button player = addRenderableWidget(Button.builder(Component.literal("Player"), button -> setMode(Mode.PLAYER))
                .bounds(left + modeWidth + 6, top + 54, modeWidth, 21)
                .build());
        player.active = mode != Mode.PLAYER;

        Button team = addRenderableWidget(Button.builder(Component.literal("Team"), button -> setMode(Mode.TEAM))
                .bounds(left + (modeWidth + 6) * 2, top + 54, modeWidth, 21)
                .build());
        team.active = mode != Mode.TEAM;

        amountBox = new EditBox(font, left, top + 91, 118, 20, Component.literal("Amount"));
        amountBox.setMaxLength(10);
        amountBox.setValue(amountInput);
        // The responder only stores the text. confirm.active is worked out in init, so it is
        // refreshed at the next rebuild, not on each keystroke.
        amountBox.setResponder(value -> amountInput = value);
        amountBox.setHint(Component.literal("Coins"));
        addRenderableWidget(amountBox);

        // The search box exists only in player mode; the other modes ignore searchInput.
        if (mode == Mode.PLAYER) {
            searchBox = new EditBox(font, left + 128, top + 91, contentWidth - 128, 20,
                    Component.literal("Search player"));
            searchBox.setMaxLength(16);
            searchBox.setValue(searchInput);
            // Each keystroke returns to page 0 and rebuilds. setFocused reads the field after the
            // rebuild, so focus moves to the newly created box and typing continues there.
            searchBox.setResponder(value -> {
                searchInput = value;
                page = 0;
                rebuildWidgets();
                setFocused(searchBox);
            });
            searchBox.setHint(Component.literal("Search player"));
            addRenderableWidget(searchBox);
        }

        List<TargetRow> rows = rows();
        // Ceiling division with a minimum of one page. Example: 11 rows give (11 + 4) / 5 = 3
        // pages, and 0 rows give 1.
        int pageCount = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Pulls the page back in range when the rows shrink, e.g. after a narrower search.
        page = Math.min(page, pageCount - 1);
        int start = page * PAGE_SIZE;
        int end = Math.min(rows.size(), start + PAGE_SIZE);
        for (int index = start; index < end; index++) {
            TargetRow row = rows.get(index);
            int rowY = top + 124 + (index - start) * 24;
            Component label = Component.literal(row.label())
                    .withStyle(row.selected() ? ChatFormatting.GOLD : ChatFormatting.WHITE);
            addRenderableWidget(Button.builder(label, button -> select(row))
                    .bounds(left, rowY, contentWidth, 21)
                    .build());
        }

        Button previous = addRenderableWidget(Button.builder(Component.literal("Previous"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(left, top + 250, (contentWidth - 6) / 2, 20).build());
        // The pager buttons are enabled only when a neighbouring page exists, which keeps page
        // within 0 to pageCount - 1.
        previous.active = page > 0;

        Button next = addRenderableWidget(Button.builder(Component.literal("Next"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(left + (contentWidth - 6) / 2 + 6, top + 250, (contentWidth - 6) / 2, 20).build());
        next.active = page < pageCount - 1;

        Button confirm = addRenderableWidget(Button.builder(Component.literal("Confirm Reward"), button -> confirmReward())
                .bounds(left, top + 276, contentWidth - 116, 20)
                .build());
        // Needs both a target that still exists in the payload and a positive parsed amount.
        confirm.active = validSelection() && parseAmount() > 0.0D;

        // Back sends the "open_panel" action with an empty argument instead of closing the screen
        // locally.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> send("open_panel", ""))
                .bounds(left + contentWidth - 110, top + 276, 110, 20)
                .build());
        setInitialFocus(amountBox);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
        // Here left is the panel's own edge, so the section starts 12 px inside it.
        int left = width / 2 - panelWidth / 2;
        int top = height / 2 - PANEL_HEIGHT / 2;
        NexusDashboardStyle.drawPanel(graphics, font, title,
                Component.literal("Manual Thorium Coin rewards only"),
                width, top, panelWidth, PANEL_HEIGHT, NexusDashboardStyle.GOLD);
        NexusDashboardStyle.drawSection(graphics, font, Component.literal(mode.title()), left + 12,
                top + 82, panelWidth - 24, 162, NexusDashboardStyle.GOLD);
        // The server's feedback line is drawn in the header only when it holds non-blank text.
        if (!payload.feedback().isBlank()) {
            graphics.text(font, Component.literal(payload.feedback()).withStyle(ChatFormatting.GREEN), left + 18, top + 35,
                    NexusDashboardStyle.SUCCESS);
        }
        // The summary falls back to a prompt when the selected id no longer names a listed player
        // or team.
        String summary = switch (mode) {
            case EVERYONE -> "Reward: " + amountLabel() + " per online player";
            case PLAYER -> selectedPlayerName()
                    .map(name -> "Player: " + name + " | Reward: " + amountLabel())
                    .orElse("Select an online player");
            case TEAM -> selectedTeamName()
                    .map(name -> "Team: " + name + " | Reward: " + amountLabel() + " per member")
                    .orElse("Select a team");
        };
        graphics.text(font, Component.literal(summary), left + 24, top + 222, NexusDashboardStyle.TEXT);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Switching mode resets to the first page before the widgets are rebuilt.
     */
    private void setMode(Mode mode) {
        this.mode = mode;
        page = 0;
        rebuildWidgets();
    }

    /**
     * Stores the row's id for the current mode only. In everyone mode a click just rebuilds.
     */
    private void select(TargetRow row) {
        if (mode == Mode.PLAYER) {
            selectedPlayer = row.id();
        } else if (mode == Mode.TEAM) {
            selectedTeam = row.id();
        }
        rebuildWidgets();
    }

    private List<TargetRow> rows() {
        return switch (mode) {
            // Everyone mode shows a single informational row, always marked selected; its id is
            // never read.
            case EVERYONE -> List.of(new TargetRow(new UUID(0L, 0L),
                    payload.players().size() + " online players", true));
            // Case-insensitive substring match using Locale.ROOT; a blank search keeps every
            // player.
            case PLAYER -> payload.players().stream()
                    .filter(player -> searchInput.isBlank()
                            || player.name().toLowerCase(Locale.ROOT).contains(searchInput.toLowerCase(Locale.ROOT)))
                    .map(player -> new TargetRow(player.id(), player.name(), player.id().equals(selectedPlayer)))
                    .toList();
            case TEAM -> payload.teams().stream()
                    .map(team -> new TargetRow(team.id(), team.name() + " (" + team.memberCount() + " members)",
                            team.id().equals(selectedTeam)))
                    .toList();
        };
    }

    /**
     * Player and team modes check that the stored id still matches an entry in the payload lists.
     */
    private boolean validSelection() {
        return switch (mode) {
            case EVERYONE -> !payload.players().isEmpty();
            case PLAYER -> selectedPlayerName().isPresent();
            case TEAM -> selectedTeamName().isPresent();
        };
    }

    private void confirmReward() {
        double amount = parseAmount();
        // Checks again at click time instead of relying only on the button's enabled state.
        if (amount <= 0.0D || !validSelection()) {
            return;
        }
        Component message = switch (mode) {
            case EVERYONE -> Component.literal("Reward "
                    + ThoriumEconomyManager.formatCoins(amount) + " Thorium Coins per online player?");
            case PLAYER -> Component.literal("Player: " + selectedPlayerName().orElse("Unknown")
                    + "\nReward: " + ThoriumEconomyManager.formatCoins(amount) + " Thorium Coins");
            case TEAM -> Component.literal("Team: " + selectedTeamName().orElse("Unknown")
                    + "\nReward: " + ThoriumEconomyManager.formatCoins(amount) + " Thorium Coins per member");
        };
        // This screen is passed as the parent, and sendReward runs only from the confirm callback,
        // using the amount captured here.
        minecraft.setScreenAndShow(new ConfirmationScreen(
                this,
                Component.literal("Confirm Reward"),
                message,
                Component.literal("Confirm Reward"),
                () -> sendReward(amount)
        ));
    }

    private void sendReward(double amount) {
        // Double.toString yields strings such as "10.0" for 10. Player and team arguments take the
        // form id:amount.
        String formatted = Double.toString(amount);
        switch (mode) {
            case EVERYONE -> send("reward_everyone", formatted);
            case PLAYER -> send("reward_player", selectedPlayer + ":" + formatted);
            case TEAM -> send("reward_team", selectedTeam + ":" + formatted);
        }
    }

    private double parseAmount() {
        try {
            // Surrounding whitespace is trimmed and negatives become 0, e.g. "-5" gives 0 and
            // "abc" gives 0 through the catch.
            return Math.max(0.0D, Double.parseDouble(amountInput.trim()));
        } catch (NumberFormatException exception) {
            return 0.0D;
        }
    }

    private String amountLabel() {
        double amount = parseAmount();
        return amount <= 0.0D ? "invalid amount"
                : ThoriumEconomyManager.formatCoins(amount) + " Coins";
    }

    /**
     * Empty when no player is selected or the id is not in the payload.
     */
    private Optional<String> selectedPlayerName() {
        return payload.players().stream()
                .filter(player -> player.id().equals(selectedPlayer))
                .map(PlayerRewardsS2CPayload.PlayerTarget::name)
                .findFirst();
    }

    private Optional<String> selectedTeamName() {
        return payload.teams().stream()
                .filter(team -> team.id().equals(selectedTeam))
                .map(PlayerRewardsS2CPayload.TeamTarget::name)
                .findFirst();
    }

    private static void send(String action, String argument) {
        ClientPlayNetworking.send(new AdminActionC2SPayload(action, argument));
    }

    /**
     * Each mode carries the title shown on the section header.
     */
    private enum Mode {
        EVERYONE("Reward Everyone"),
        PLAYER("Reward Player"),
        TEAM("Reward Team");

        private final String title;

        Mode(String title) {
            this.title = title;
        }

        private String title() {
            return title;
        }
    }

    /**
     * One clickable list entry; selected controls the gold highlight.
     */
    private record TargetRow(UUID id, String label, boolean selected) {
    }
}

/*
 * Admin screen that lists server features by category as ON/OFF buttons and sends every change to
 * the server as an AdminActionC2SPayload. It never edits its local states itself. The constructor
 * copies the enabled flags from the payload. init lays out a category column, a one- or two-column
 * grid for the selected category's features, and footer actions. Disabling one feature or a whole
 * category first opens a ConfirmationScreen. The selected category is static, so it carries over
 * to the next instance built from a new payload. extractRenderState repeats init's panel geometry
 * to draw the section backgrounds behind the widgets.
 */
package com.jalsaza.client.screen;

import com.jalsaza.admin.ServerFeature;
import com.jalsaza.network.payload.AdminActionC2SPayload;
import com.jalsaza.network.payload.FeatureControlS2CPayload;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class FeatureControlScreen extends Screen {
    private static final int PANEL_WIDTH = 620;
    private static final int PANEL_HEIGHT = 300;
    private static final int CATEGORY_WIDTH = 136;
    /**
     * Static, so every instance shares it and a freshly opened screen keeps the last chosen
     * category.
     */
    private static ServerFeature.Category selectedCategory = ServerFeature.Category.SECURITY;
    /**
     * Features missing from the payload have no entry here and are shown as enabled by init.
     */
    private final Map<ServerFeature, Boolean> states = new EnumMap<>(ServerFeature.class);

    public FeatureControlScreen(FeatureControlS2CPayload payload) {
        super(Component.translatable("screen.thoriumsmp.features.title"));
        for (FeatureControlS2CPayload.FeatureState featureState : payload.features()) {
            ServerFeature feature = ServerFeature.byId(featureState.id());
            // Payload entries whose id maps to no feature are dropped.
            if (feature != null) {
                states.put(feature, featureState.enabled());
            }
        }
    }

    @Override
    protected void init() {
        // Keeps a 10-pixel margin on each side when the window is narrower than the full panel.
        int panelWidth = Math.min(PANEL_WIDTH, width - 20);
        int panelHeight = Math.min(PANEL_HEIGHT, height - 16);
        int left = width / 2 - panelWidth / 2;
        int top = height / 2 - panelHeight / 2;
        int categoryWidth = Math.min(CATEGORY_WIDTH, Math.max(84, panelWidth / 3));
        int categoryY = top + 80;
        // Panels under 270 pixels tall use shorter category buttons and a tighter step so the
        // column still fits.
        int categoryButtonHeight = panelHeight < 270 ? 17 : 20;
        int categoryStep = panelHeight < 270 ? 19 : 23;
        for (ServerFeature.Category category : ServerFeature.Category.values()) {
            Button button = addRenderableWidget(Button.builder(Component.literal(category.displayName()), pressed -> {
                selectedCategory = category;
                rebuildWidgets();
            }).bounds(left + 10, categoryY, categoryWidth, categoryButtonHeight).build());
            // The selected category's button is disabled, which marks it as the current one.
            button.active = category != selectedCategory;
            categoryY += categoryStep;
        }

        int contentLeft = left + categoryWidth + 22;
        int contentWidth = panelWidth - categoryWidth - 32;
        List<ServerFeature> categoryFeatures = Arrays.stream(ServerFeature.values())
                .filter(feature -> feature.category() == selectedCategory)
                .toList();
        // More than four features switch to two columns. With five, indices 0 to 4 land in rows 0,
        // 0, 1, 1, 2.
        int columns = categoryFeatures.size() > 4 ? 2 : 1;
        // Two columns share the width less a 6-pixel gap; a content width of 466 gives 230 each.
        int buttonWidth = columns == 1 ? contentWidth : (contentWidth - 6) / 2;
        for (int index = 0; index < categoryFeatures.size(); index++) {
            ServerFeature feature = categoryFeatures.get(index);
            // Reads the state as of the last payload. The label and the flag passed to toggle are
            // fixed until init runs again.
            boolean enabled = states.getOrDefault(feature, true);
            int column = index % columns;
            int row = index / columns;
            int buttonX = contentLeft + column * (buttonWidth + 6);
            // Rows are 27 pixels apart, and the grid starts level with the first category button.
            int buttonY = top + 80 + row * 27;
            Component label = Component.literal(feature.displayName() + ": ")
                    .append(Component.literal(enabled ? "ON" : "OFF").withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
            addRenderableWidget(Button.builder(label, pressed -> toggle(feature, enabled))
                    .bounds(buttonX, buttonY, buttonWidth, 20)
                    .tooltip(Tooltip.create(Component.literal(feature.description())))
                    .build());
        }

        int footerY = top + panelHeight - 30;
        int actionWidth = Math.max(70, (contentWidth - 6) / 2);
        // Sends the category id with ":true" appended, so every feature in the selected category
        // is enabled at once.
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.features.enable_category"),
                        pressed -> send("set_feature_category", selectedCategory.id() + ":true"))
                .bounds(contentLeft, footerY, actionWidth, 20)
                .build());
        // The confirm callback reads selectedCategory when it runs, not when the button was built.
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.features.disable_category"), pressed ->
                        minecraft.setScreenAndShow(new ConfirmationScreen(this,
                                Component.translatable("screen.thoriumsmp.features.disable_category.title", selectedCategory.displayName()),
                                Component.translatable("screen.thoriumsmp.features.disable_category.message"),
                                Component.translatable("screen.thoriumsmp.features.disable_category"),
                                () -> send("set_feature_category", selectedCategory.id() + ":false"))))
                .bounds(contentLeft + actionWidth + 6, footerY, actionWidth, 20)
                .build());
        // Back asks the server to open the panel instead of closing locally.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), pressed -> send("open_panel", ""))
                .bounds(left + 10, footerY, categoryWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.features.enable_all"),
                        pressed -> send("enable_all_features", ""))
                .bounds(left + 10, footerY - 23, categoryWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.features.enable_all.tooltip")))
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.admin.player_rewards"),
                        pressed -> send("open_player_rewards", ""))
                .bounds(left + 10, footerY - 46, categoryWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.admin.player_rewards.tooltip")))
                .build());
    }

    /**
     * Enabling sends at once, while disabling needs confirmation. Both paths send the same
     * toggle_feature action with only the feature id.
     */
    private void toggle(ServerFeature feature, boolean currentlyEnabled) {
        if (!currentlyEnabled) {
            send("toggle_feature", feature.id());
            return;
        }
        minecraft.setScreenAndShow(new ConfirmationScreen(this,
                Component.translatable("screen.thoriumsmp.features.disable.title", feature.displayName()),
                Component.translatable("screen.thoriumsmp.features.disable.message", feature.description()),
                Component.translatable("screen.thoriumsmp.features.disable"),
                () -> send("toggle_feature", feature.id())));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Must match the geometry in init, or the section backgrounds will not line up with the
        // buttons.
        int panelWidth = Math.min(PANEL_WIDTH, width - 20);
        int panelHeight = Math.min(PANEL_HEIGHT, height - 16);
        int left = width / 2 - panelWidth / 2;
        int top = height / 2 - panelHeight / 2;
        NexusDashboardStyle.drawPanel(graphics, font, title,
                Component.translatable("screen.thoriumsmp.features.subtitle"), width, top, panelWidth, panelHeight, NexusDashboardStyle.PURPLE);
        int categoryWidth = Math.min(CATEGORY_WIDTH, Math.max(84, panelWidth / 3));
        NexusDashboardStyle.drawSection(graphics, font, Component.translatable("screen.thoriumsmp.features.categories"),
                left + 7, top + 51, categoryWidth + 6, panelHeight - 91, NexusDashboardStyle.PURPLE);
        NexusDashboardStyle.drawSection(graphics, font, Component.literal(selectedCategory.displayName().toUpperCase()),
                left + categoryWidth + 18, top + 51, panelWidth - categoryWidth - 25, panelHeight - 91, NexusDashboardStyle.ACCENT);
        // Widgets are drawn after the sections so the buttons sit on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Shared by every button; each action is an action name plus a string value.
     */
    private static void send(String action, String value) {
        ClientPlayNetworking.send(new AdminActionC2SPayload(action, value));
    }
}

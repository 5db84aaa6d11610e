/*
 * Builds the owner's team settings form from one team panel payload, which it never changes
 * afterwards. The constructor freezes the colour choices, current colour first, and init lays out
 * a rename field, a colour cycler with an apply button, a base button, a friendly-fire toggle and
 * a back button. Every button either changes local preview state (the colour index and accent) or
 * sends a named action through TeamScreenUtil.send. When the payload has no team, init and
 * drawTeamContent show only a back button and a "no team" line.
 */
package com.jalsaza.client.team;

import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.team.TeamColor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Owner-only team settings: rename the team, pick a new colour from the free ones, set the team
 * base at the owner's position and switch friendly fire. Each button sends one team action; the
 * server answers with a fresh team panel carrying the result.
 */
public final class TeamSettingsScreen extends StyledTeamScreen {
    private final Screen parent;
    /**
     * Null when the payload carries no team; init and drawTeamContent test for it before anything
     * reads its fields.
     */
    private final TeamPanelS2CPayload.TeamView team;
    /**
     * Immutable after construction; with a team, index 0 is always the team's current colour.
     */
    private final List<String> colors;
    /**
     * Starts at 0, so the picker opens on the current colour; the colour button's lambda only ever
     * moves it modulo colors.size().
     */
    private int colorIndex;
    private EditBox nameBox;

    public TeamSettingsScreen(Screen parent, TeamPanelS2CPayload payload) {
        // The accent falls back to DEFAULT_ACCENT when there is no team, since there is no team
        // colour to read.
        super(Component.translatable("screen.thoriumsmp.team.settings"),
                payload.team() == null ? TeamScreenUtil.DEFAULT_ACCENT : TeamScreenUtil.color(payload.team().color()).argb());
        this.parent = parent;
        this.team = payload.team();
        // The team's own colour comes first, so the picker starts on what the team has now.
        List<String> choices = new ArrayList<>();
        if (team != null) {
            choices.add(team.color());
        }
        // The contains check drops a repeat of the current colour, e.g. current "red" with
        // available [red, blue] gives [red, blue], not [red, red, blue].
        for (String color : payload.availableColors()) {
            if (!choices.contains(color)) {
                choices.add(color);
            }
        }
        this.colors = List.copyOf(choices);
    }

    @Override
    protected void init() {
        // Capped at 420 pixels, e.g. panelWidth 500 gives 420 and a field width of 420 - 110 - 6 =
        // 304 beside the 110-pixel action buttons.
        int contentWidth = Math.min(420, panelWidth() - 40);
        int left = width / 2 - contentWidth / 2;
        int gap = 6;
        int actionWidth = 110;
        int fieldWidth = contentWidth - actionWidth - gap;

        // Returning here leaves nameBox null and skips every widget that reads team, including
        // friendlyFireLabel, which dereferences it.
        if (team == null) {
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                    .bounds(left, height - 36, contentWidth, 20).build());
            return;
        }

        nameBox = new EditBox(font, left, 82, fieldWidth, 20, Component.translatable("screen.thoriumsmp.team.create.name"));
        // Caps typed input at 16 characters; the rename handler still strips surrounding spaces
        // before sending.
        nameBox.setMaxLength(16);
        nameBox.setValue(team.name());
        nameBox.setHint(Component.translatable("screen.thoriumsmp.team.create.name"));
        addRenderableWidget(nameBox);
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.settings.rename"), button -> {
            // A blank name or one equal to the current name sends nothing, e.g. " Alpha " for a
            // team named "Alpha" strips to "Alpha" and is dropped.
            String name = nameBox.getValue().strip();
            if (!name.isEmpty() && !name.equals(team.name())) {
                TeamScreenUtil.send("rename", name);
            }
        }).bounds(left + fieldWidth + gap, 82, actionWidth, 20).build());

        Button colorButton = addRenderableWidget(Button.builder(colorLabel(), button -> {
            // With a team, colors holds at least the current colour, so the modulo never divides
            // by zero; with three colours, index 2 wraps to 0.
            colorIndex = (colorIndex + 1) % colors.size();
            button.setMessage(colorLabel());
            // Retints the screen to preview the pick before anything is sent; the team's real
            // colour is unchanged until Apply.
            accentColor = selectedColor().argb();
        }).bounds(left, 110, fieldWidth, 20).build());
        // Only the current colour to choose from, so cycling would do nothing.
        colorButton.active = colors.size() > 1;
        Button applyColor = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.settings.apply_color"),
                button -> {
                    // Sends nothing when the picker is back on the team's current colour.
                    if (!colors.get(colorIndex).equals(team.color())) {
                        TeamScreenUtil.send("change_color", colors.get(colorIndex));
                    }
                }).bounds(left + fieldWidth + gap, 110, actionWidth, 20).build());
        applyColor.active = colors.size() > 1;

        // The tooltip shows coordinates and dimension only when the payload says a base exists.
        Component baseTooltip = team.hasBase()
                ? Component.translatable("screen.thoriumsmp.team.base.tooltip",
                        team.baseX(), team.baseY(), team.baseZ(), team.baseDimension())
                : Component.translatable("screen.thoriumsmp.team.base.unset");
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.settings.set_base"),
                        button -> TeamScreenUtil.send("set_base"))
                .bounds(left, 144, contentWidth, 20)
                .tooltip(Tooltip.create(baseTooltip))
                .build());

        // The label is built once from the payload's friendly-fire flag (on in red, off in green)
        // and is not changed by the click itself.
        addRenderableWidget(Button.builder(friendlyFireLabel(), button -> TeamScreenUtil.send("toggle_friendly_fire"))
                .bounds(left, 170, contentWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.settings.friendly_fire.tooltip")))
                .build());

        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(left + contentWidth - 124, height - 36, 124, 20).build());
        // Puts keyboard focus on the name field when the screen opens.
        setInitialFocus(nameBox);
    }

    @Override
    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
        if (team == null) {
            graphics.centeredText(font, Component.translatable("screen.thoriumsmp.team.no_team"), width / 2, top + 55, 0xFFAAAFC0);
            return;
        }
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.settings.identity"), left + 22, top + 60, accentColor);
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.settings.subtitle");
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one instead of closing the UI.
        minecraft.setScreenAndShow(parent);
    }

    private Component friendlyFireLabel() {
        return Component.translatable("screen.thoriumsmp.team.settings.friendly_fire",
                Component.translatable(team.friendlyFire() ? "options.on" : "options.off")
                        .withStyle(team.friendlyFire() ? ChatFormatting.RED : ChatFormatting.GREEN));
    }

    private Component colorLabel() {
        return Component.translatable("screen.thoriumsmp.team.color", selectedColor().displayName());
    }

    private TeamColor selectedColor() {
        // Maps the chosen colour string to its TeamColor, which supplies both the label name and
        // the accent ARGB.
        return TeamScreenUtil.color(colors.get(colorIndex));
    }
}

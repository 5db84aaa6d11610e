/*
 * Collects a name and a color for a new team, then sends a create command carrying both. Colors
 * come from the caller as strings and are cycled by a button that also recolors the panel accent.
 * An empty color list disables the color and create buttons and shows a warning.
 */
package com.jalsaza.client.team;

import com.jalsaza.team.TeamColor;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TeamCreateScreen extends StyledTeamScreen {
    private final Screen parent;
    private final List<String> colors;
    /**
     * Index into colors, starting at 0; it only points at a real color when the list is non-empty.
     */
    private int colorIndex;
    private EditBox nameBox;
    private Button colorButton;

    public TeamCreateScreen(Screen parent, List<String> colors) {
        // Uses a fixed accent until the color button is first pressed, even though index 0 is
        // selected from the start.
        super(Component.translatable("screen.thoriumsmp.team.create.title"), 0xff7652a8);
        this.parent = parent;
        this.colors = colors;
    }

    @Override
    protected void init() {
        int contentWidth = Math.min(420, panelWidth() - 40);
        int left = width / 2 - contentWidth / 2;
        nameBox = new EditBox(font, left, 82, contentWidth, 20, Component.translatable("screen.thoriumsmp.team.create.name"));
        nameBox.setMaxLength(16);
        nameBox.setHint(Component.translatable("screen.thoriumsmp.team.create.name"));
        addRenderableWidget(nameBox);

        colorButton = addRenderableWidget(Button.builder(colorLabel(), button -> {
            // Wraps back to the first color. The button is disabled for an empty list, which keeps
            // this modulo from dividing by zero.
            colorIndex = (colorIndex + 1) % colors.size();
            button.setMessage(colorLabel());
            // Updating accentColor makes the next frame draw the panel in the chosen color.
            accentColor = selectedColor().argb();
        }).bounds(left, 110, contentWidth, 22).build());
        colorButton.active = !colors.isEmpty();

        Button create = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.create.confirm"), button -> {
            // Blank names are ignored; the name is sent as typed, without trimming, along with the
            // color string rather than the resolved color.
            if (!nameBox.getValue().isBlank() && !colors.isEmpty()) {
                TeamScreenUtil.send("create", nameBox.getValue(), colors.get(colorIndex));
            }
        }).bounds(left, 144, contentWidth, 22).build());
        create.active = !colors.isEmpty();

        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> minecraft.setScreenAndShow(parent))
                .bounds(left, 170, contentWidth, 20).build());
        setInitialFocus(nameBox);
    }

    @Override
    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
        graphics.centeredText(font, Component.translatable("screen.thoriumsmp.team.create.rules"), width / 2, top + 49, 0xffaaafc0);
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.create.identity"), left + 22, top + 60, accentColor);
        if (colors.isEmpty()) {
            // Drawn at a fixed screen y of 136, not relative to top, just above the create button.
            graphics.centeredText(font, Component.translatable("screen.thoriumsmp.team.create.no_colors"), width / 2, 136, 0xffff7777);
        }
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.create.subtitle");
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    private Component colorLabel() {
        return colors.isEmpty()
                ? Component.translatable("screen.thoriumsmp.team.create.no_colors_short")
                : Component.translatable("screen.thoriumsmp.team.color", selectedColor().displayName());
    }

    private TeamColor selectedColor() {
        return TeamScreenUtil.color(colors.get(colorIndex));
    }
}

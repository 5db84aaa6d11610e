/*
 * Client screen for editing a showcase NPC's skin username and display name, seeded from a server
 * payload. init places two edit boxes and the Save/Done buttons relative to a 218 px tall panel.
 * extractRenderState recomputes the same left and top so the labels line up with those widgets.
 * Save checks the skin name locally and then sends an edit payload that carries the NPC reference
 * from the incoming data.
 */
package com.jalsaza.client.screen;

import com.jalsaza.network.payload.NpcEditC2SPayload;
import com.jalsaza.network.payload.NpcEditorS2CPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NpcEditorScreen extends Screen {
    /**
     * A server snapshot that this screen never changes. init reseeds both boxes from it, so typed
     * text is replaced whenever init runs again.
     */
    private final NpcEditorS2CPayload data;
    private EditBox skin;
    private EditBox label;
    /**
     * Starts as the payload's message and is overwritten locally only when validation fails.
     */
    private String feedback;

    public NpcEditorScreen(NpcEditorS2CPayload data) {
        super(Component.literal("Showcase NPC"));
        this.data = data;
        this.feedback = data.feedback();
    }

    @Override
    protected void init() {
        // This layout math is repeated in extractRenderState and must stay identical there, or the
        // labels drift away from their boxes.
        int panel = NexusDashboardStyle.panelWidth(width, 420);
        int left = (width - panel) / 2;
        int top = (height - 218) / 2;

        skin = new EditBox(font, left + 18, top + 77, panel - 36, 20, Component.literal("Skin Username"));
        // The 16-character cap matches the upper bound of the username pattern checked in save.
        skin.setMaxLength(16);
        skin.setValue(data.skinName());
        addRenderableWidget(skin);

        label = new EditBox(font, left + 18, top + 126, panel - 36, 20, Component.literal("Display Name"));
        label.setMaxLength(48);
        label.setValue(data.label());
        addRenderableWidget(label);

        // 18 px side margins plus a 6 px gap account for the 42. Example: panel 420 gives two 189
        // px buttons, the second starting at left + 213.
        int buttonWidth = (panel - 42) / 2;
        addRenderableWidget(Button.builder(Component.literal("Save"), button -> save())
                .bounds(left + 18, top + 182, buttonWidth, 20)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(left + 24 + buttonWidth, top + 182, buttonWidth, 20)
                .build());
        setInitialFocus(skin);
    }

    private void save() {
        // The stripped text must be 3 to 16 letters, digits or underscores. The payload below
        // carries the box value as typed, including any spaces around it.
        if (!skin.getValue().strip().matches("[A-Za-z0-9_]{3,16}")) {
            feedback = "Enter a valid Minecraft username.";
            return;
        }
        // feedback is not changed after sending, so any result has to come back from the server.
        ClientPlayNetworking.send(new NpcEditC2SPayload(data.npc(), skin.getValue(), label.getValue()));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panel = NexusDashboardStyle.panelWidth(width, 420);
        int left = (width - panel) / 2;
        int top = (height - 218) / 2;
        // The subtitle and panel height are fixed, and the accent is the teal ACCENT.
        NexusDashboardStyle.drawPanel(graphics, font, title, Component.literal("Appearance"), width, top,
                panel, 218, NexusDashboardStyle.ACCENT);
        graphics.text(font, Component.literal("Skin Username"), left + 18, top + 62,
                0xFFFFFFFF, false);
        graphics.text(font, Component.literal("Display Name"), left + 18, top + 111,
                0xFFFFFFFF, false);
        // The feedback wraps within the same width as the edit boxes, in the gap between the name
        // box and the buttons.
        graphics.textWithWordWrap(font, Component.literal(feedback), left + 18, top + 156, panel - 36,
                0xFF8FDCCD);
        // Called last so the widgets draw on top of the panel and labels.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

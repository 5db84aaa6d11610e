/*
 * Lets the viewer type a player name and send it to the server as an invite action, then return to
 * the screen that opened it. The text box is created in init and read only when Send is pressed.
 * Both the Back button and onClose reopen the parent instead of closing the GUI.
 */
package com.jalsaza.client.team;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Sends a team invitation to a player entered by name. */
public final class TeamInviteScreen extends StyledTeamScreen {
    private final Screen parent;
    /**
     * Assigned in init; the send button's handler reads it at click time.
     */
    private EditBox playerBox;

    public TeamInviteScreen(Screen parent) {
        super(Component.translatable("screen.thoriumsmp.team.invite.title"),
                TeamScreenUtil.DEFAULT_ACCENT);
        this.parent = parent;
    }

    @Override
    protected void init() {
        int contentWidth = Math.min(420, panelWidth() - 40);
        int left = width / 2 - contentWidth / 2;
        playerBox = new EditBox(font, left, 84, contentWidth, 20,
                Component.translatable("screen.thoriumsmp.team.invite.player"));
        // 16 characters matches the Minecraft username length limit.
        playerBox.setMaxLength(16);
        playerBox.setHint(Component.translatable("screen.thoriumsmp.team.invite.player"));
        addRenderableWidget(playerBox);
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.invite.send"),
                button -> {
                    // Blank input sends nothing. Otherwise the name is trimmed, and the screen
                    // stays open so further invites can be sent.
                    if (!playerBox.getValue().isBlank()) {
                        TeamScreenUtil.send("invite", playerBox.getValue().trim());
                    }
                }).bounds(left, 116, contentWidth, 22).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                button -> minecraft.setScreenAndShow(parent)).bounds(left, 142, contentWidth, 20).build());
        // Focusing the box lets the player start typing without clicking it first.
        setInitialFocus(playerBox);
    }

    @Override
    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
        graphics.centeredText(font, Component.translatable(
                "screen.thoriumsmp.team.invite.online_only"), width / 2, top + 49, 0xFFAAAFC0);
        graphics.text(font, Component.translatable("screen.thoriumsmp.team.invite.lookup"),
                left + 22, top + 62, accentColor);
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.invite.subtitle");
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}

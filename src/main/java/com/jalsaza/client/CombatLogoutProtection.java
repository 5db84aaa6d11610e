/*
 * While the player is combat-tagged, swaps the pause screen's disconnect button for one that asks
 * for confirmation first. The AFTER_INIT hook applies this each time a pause screen is built, and
 * protectCurrentScreen applies it to a pause screen already showing. Both paths go through
 * protectDisconnectButton and check CombatClientState at that moment.
 */
package com.jalsaza.client;

import com.jalsaza.client.screen.ConfirmationScreen;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class CombatLogoutProtection {
    private CombatLogoutProtection() {
    }

    public static void initialize() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof PauseScreen pauseScreen && CombatClientState.isTagged()) {
                protectDisconnectButton(client, pauseScreen);
            }
        });
    }

    public static void protectCurrentScreen(Minecraft client) {
        if (client.gui.screen() instanceof PauseScreen pauseScreen && CombatClientState.isTagged()) {
            protectDisconnectButton(client, pauseScreen);
        }
    }

    private static void protectDisconnectButton(Minecraft client, PauseScreen screen) {
        // The button is found by its label, which differs between a local world and a server, so
        // the same label is computed here for matching.
        Component disconnectLabel = CommonComponents.disconnectButtonLabel(client.isLocalServer());
        List<AbstractWidget> widgets = Screens.getWidgets(screen);
        for (int index = 0; index < widgets.size(); index++) {
            AbstractWidget widget = widgets.get(index);
            if (widget instanceof Button && widget.getMessage().equals(disconnectLabel)) {
                Button replacement = Button.builder(disconnectLabel, button -> {
                    // The tag is checked again on click because it may have expired while the menu
                    // stayed open, in which case the player disconnects without a prompt.
                    if (!CombatClientState.isTagged()) {
                        client.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
                        return;
                    }
                    client.setScreenAndShow(new ConfirmationScreen(
                            screen,
                            Component.translatable("screen.thoriumsmp.combat_logout.title"),
                            Component.translatable("screen.thoriumsmp.combat_logout.message",
                                    CombatClientState.remainingSeconds()),
                            Component.translatable("screen.thoriumsmp.combat_logout.confirm"),
                            () -> client.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE)
                    ));
                }).bounds(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()).build();
                // The replacement takes the old button's list position and bounds, and only the
                // first matching button is swapped.
                widgets.set(index, replacement);
                return;
            }
        }
    }
}

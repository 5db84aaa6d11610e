/*
 * Lets the player trigger the frost blade's action from the client, either by a rebindable key (R
 * by default) or by the /frostblade command, and each trigger sends one action payload to the
 * server. A tick hook drains key presses, a tooltip hook shows the current binding on the item,
 * and the bind subcommand changes the key and saves it.
 */
package com.jalsaza.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.network.payload.FrostBladeActionC2SPayload;
import com.jalsaza.registry.ModItems;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class FrostBladeKeybinds {
    private static final KeyMapping FREEZE = new KeyMapping(
            "key.thoriumsmp.frost_blade",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_R,
            KeyMapping.Category.register(ThoriumSMP.id("abilities"))
    );

    private FrostBladeKeybinds() {
    }

    public static void initialize() {
        KeyMappingHelper.registerKeyMapping(FREEZE);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every queued press; presses made while a screen is open, with no
            // player, or without the blade in the main hand are dropped rather than kept for
            // later.
            while (FREEZE.consumeClick()) {
                if (client.gui.screen() == null && client.player != null
                        && client.player.getMainHandItem().is(ModItems.FROST_BLADE)) {
                    activate();
                }
            }
        });
        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> {
            if (stack.is(ModItems.FROST_BLADE)) {
                lines.add(Component.translatable(
                        "item.thoriumsmp.frost_blade.bind",
                        FREEZE.getTranslatedKeyMessage()
                ).withStyle(ChatFormatting.AQUA));
            }
        });
        // Both /frostblade and /frostblade freeze run activate, whose 1 or 0 becomes the command
        // result; bind additionally requires an attended source.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
                ClientCommands.literal("frostblade")
                        .executes(context -> activate())
                        .then(ClientCommands.literal("freeze").executes(context -> activate()))
                        .then(ClientCommands.literal("bind").requires(FabricClientCommandSource::attended)
                                .then(ClientCommands.argument("key", StringArgumentType.word()).executes(context -> {
                                    try {
                                        String key = StringArgumentType.getString(context, "key").toLowerCase(Locale.ROOT);
                                        // Names are normalized to key names: none unbinds the key,
                                        // names starting with key. pass through unchanged,
                                        // mouseleft becomes key.mouse.left, and g becomes
                                        // key.keyboard.g.
                                        InputConstants.Key input = key.equals("none") ? InputConstants.UNKNOWN :
                                                InputConstants.getKey(key.startsWith("key.") ? key :
                                                        key.startsWith("mouse") ? "key.mouse." + key.substring(5) :
                                                                "key.keyboard." + key);
                                        // A null lookup is turned into the same exception that the
                                        // catch below reports as an unknown key, returning 0.
                                        if (input == null) throw new IllegalArgumentException("Unknown key");
                                        FREEZE.setKey(input);
                                        // Rebuilds the key lookup so the new key is recognized,
                                        // then saves the options so the binding persists.
                                        KeyMapping.resetMapping();
                                        Minecraft.getInstance().options.save();
                                        context.getSource().sendFeedback(Component.literal("Frost Lock: ")
                                                .append(FREEZE.getTranslatedKeyMessage()));
                                        return 1;
                                    } catch (IllegalArgumentException error) {
                                        context.getSource().sendError(Component.literal("Unknown key."));
                                        return 0;
                                    }
                                })))
        ));
    }

    private static int activate() {
        // Nothing is sent if the server has not registered this payload type, and the command then
        // reports 0.
        if (!ClientPlayNetworking.canSend(FrostBladeActionC2SPayload.TYPE)) return 0;
        ClientPlayNetworking.send(new FrostBladeActionC2SPayload());
        return 1;
    }
}

/*
 * Registers a join listener that sends the server a list of the client's installed mods each time
 * the client joins a server, but only if the server can receive that payload type. The list is
 * sorted by lower-cased mod id, capped at 512 entries, and each id, name and version string is cut
 * to a fixed length. initialize registers one more listener on each call.
 */
package com.jalsaza.client.security;

import com.jalsaza.network.payload.ClientModListC2SPayload;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class ClientModAudit {
    private ClientModAudit() {
    }

    public static void initialize() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Servers without this channel are skipped quietly instead of being sent a packet they
            // cannot handle.
            if (!ClientPlayNetworking.canSend(ClientModListC2SPayload.TYPE)) {
                return;
            }
            List<ClientModListC2SPayload.ModEntry> mods = FabricLoader.getInstance().getAllMods().stream()
                    .map(ModContainer::getMetadata)
                    .sorted(Comparator.comparing(metadata -> metadata.getId().toLowerCase(Locale.ROOT)))
                    .limit(512L)
                    .map(metadata -> new ClientModListC2SPayload.ModEntry(
                            shorten(metadata.getId(), 128),
                            shorten(metadata.getName(), 128),
                            shorten(metadata.getVersion().getFriendlyString(), 64)
                    ))
                    .toList();
            ClientPlayNetworking.send(new ClientModListC2SPayload(mods));
        });
    }

    /**
     * Keeps the first maximumLength characters, so a 130-character id becomes its first 128
     * characters; shorter strings are returned unchanged.
     */
    private static String shorten(String value, int maximumLength) {
        return value.length() <= maximumLength ? value : value.substring(0, maximumLength);
    }
}

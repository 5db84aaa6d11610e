/*
 * Static helpers for the team screens. Every team action leaves the client as a
 * TeamActionC2SPayload of action, argument and secondary strings, and the shorter overloads fill
 * missing fields with empty strings. Color ids resolve to TeamColor, falling back to gray when the
 * id is unknown.
 */
package com.jalsaza.client.team;

import com.jalsaza.network.payload.TeamActionC2SPayload;
import com.jalsaza.team.TeamColor;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.chat.Component;

/** Shared helpers for the team screens. */
public final class TeamScreenUtil {
    public static final int DEFAULT_ACCENT = 0xFF7652A8;

    private TeamScreenUtil() {
    }

    public static void send(String action) {
        send(action, "", "");
    }

    public static void send(String action, String argument) {
        send(action, argument, "");
    }

    public static void send(String action, String argument, String secondary) {
        ClientPlayNetworking.send(new TeamActionC2SPayload(action, argument, secondary));
    }

    public static TeamColor color(String id) {
        return TeamColor.fromId(id).orElse(TeamColor.GRAY);
    }

    public static Component colorName(String id) {
        return color(id).displayName();
    }
}

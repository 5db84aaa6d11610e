/*
 * Shows a team's claim and lets the player act on it, sending each action as a command string
 * through TeamScreenUtil.send. With no claim there are only two buttons: one to request the claim
 * beacon and a back button. Otherwise init stacks rows of buttons downward from y 74: a status
 * line, then fuel and upgrade, info and PvP, the two griefing toggles, and member access, with
 * remove and back pinned to the bottom. The current role and the claim's membersCanManage flag
 * decide which buttons are active. drawTeamContent adds the team name, the claim center, the
 * remaining fuel and the server's feedback text from the payload.
 */
package com.jalsaza.client.team;

import com.jalsaza.client.screen.ConfirmationScreen;
import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.team.TeamRole;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TeamClaimScreen extends StyledTeamScreen {
    private final Screen parent;
    private final TeamPanelS2CPayload payload;
    private final TeamPanelS2CPayload.TeamView team;
    /**
     * Null when the team has no claim; both init and drawTeamContent branch on this first.
     */
    private final TeamPanelS2CPayload.ClaimView claim;

    public TeamClaimScreen(Screen parent, TeamPanelS2CPayload payload) {
        super(Component.translatable("screen.thoriumsmp.team.claim.title"), TeamScreenUtil.color(payload.team().color()).argb());
        this.parent = parent;
        this.payload = payload;
        this.team = payload.team();
        this.claim = team.claim();
    }

    @Override
    protected void init() {
        int contentWidth = Math.min(500, panelWidth() - 28);
        int left = width / 2 - contentWidth / 2;
        int gap = 6;
        int buttonWidth = (contentWidth - gap) / 2;
        int y = 74;
        // TeamRole.valueOf throws IllegalArgumentException if the payload carries a role name the
        // enum does not have.
        TeamRole role = TeamRole.valueOf(team.currentRole());

        if (claim == null) {
            Button noClaim = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.claim.no_claim_button"), button -> TeamScreenUtil.send("claim_get_beacon"))
                    .bounds(left, y, contentWidth, 24)
                    .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.claim.place_tooltip")))
                    .build());
            noClaim.active = true;
            addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> minecraft.setScreenAndShow(parent))
                    .bounds(left + contentWidth - 110, height - 36, 110, 20).build());
            // Returning here keeps all the code that reads claim fields from running with a null
            // claim.
            return;
        }

        // Management is open to roles that can invite and kick, or to any member when the claim
        // allows members to manage it.
        boolean canManage = role.canInviteAndKick() || claim.membersCanManage();
        Button status = addRenderableWidget(Button.builder(statusLabel(), button -> {})
                .bounds(left, y, contentWidth, 22).build());
        // Inactive button with an empty action, used as a read-only status line.
        status.active = false;
        y += 26;
        Button fuel = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.claim.add_fuel"), button -> TeamScreenUtil.send("claim_add_fuel"))
                .bounds(left, y, buttonWidth, 22)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.claim.add_fuel.tooltip")))
                .build());
        fuel.active = canManage;
        Button upgrade = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.claim.upgrade"), button -> TeamScreenUtil.send("claim_upgrade"))
                .bounds(left + buttonWidth + gap, y, buttonWidth, 22)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.claim.upgrade.tooltip")))
                .build());
        upgrade.active = canManage;
        y += 26;
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.claim.info"), button -> TeamScreenUtil.send("claim_info"))
                .bounds(left, y, buttonWidth, 22).build());
        // PvP shows red when enabled and green when disabled, the opposite of the griefing
        // toggles, where protection on is green.
        Button pvp = addRenderableWidget(Button.builder(toggleLabel("screen.thoriumsmp.team.claim.pvp", claim.pvpEnabled(), ChatFormatting.RED, ChatFormatting.GREEN),
                button -> TeamScreenUtil.send("claim_pvp")).bounds(left + buttonWidth + gap, y, buttonWidth, 22).build());
        pvp.active = canManage;
        y += 26;
        Button griefing = addRenderableWidget(Button.builder(toggleLabel("screen.thoriumsmp.team.claim.griefing", claim.griefingProtected(), ChatFormatting.GREEN, ChatFormatting.RED),
                button -> TeamScreenUtil.send("claim_griefing")).bounds(left, y, buttonWidth, 22).build());
        griefing.active = canManage;
        Button mobGriefing = addRenderableWidget(Button.builder(toggleLabel("screen.thoriumsmp.team.claim.mob_griefing", claim.mobGriefingProtected(), ChatFormatting.GREEN, ChatFormatting.RED),
                button -> TeamScreenUtil.send("claim_mob_griefing")).bounds(left + buttonWidth + gap, y, buttonWidth, 22).build());
        mobGriefing.active = canManage;
        y += 26;
        Button access = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.claim.member_manage", Component.translatable(claim.membersCanManage()
                        ? "screen.thoriumsmp.team.claim.members"
                        : "screen.thoriumsmp.team.claim.officers")),
                button -> TeamScreenUtil.send("claim_member_manage")).bounds(left, y, contentWidth, 22).build());
        // Only roles that can invite and kick may flip member access, whatever membersCanManage
        // says, so members cannot grant themselves management.
        access.active = role.canInviteAndKick();

        Button remove = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.claim.remove").withStyle(ChatFormatting.RED), button ->
                        minecraft.setScreenAndShow(new ConfirmationScreen(
                                this,
                                Component.translatable("screen.thoriumsmp.team.claim.remove_confirm.title"),
                                Component.translatable("screen.thoriumsmp.team.claim.remove_confirm.message"),
                                Component.translatable("screen.thoriumsmp.team.claim.remove_confirm.confirm"),
                                () -> TeamScreenUtil.send("claim_remove")
                        )))
                .bounds(left, height - 36, buttonWidth, 20).build());
        // The remove action sends its command only after the player confirms on a confirmation
        // screen with this screen as its parent.
        remove.active = canManage;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> minecraft.setScreenAndShow(parent))
                .bounds(left + buttonWidth + gap, height - 36, buttonWidth, 20).build());
    }

    @Override
    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
        graphics.centeredText(font, Component.literal(team.name()).withStyle(TeamScreenUtil.color(team.color()).formatting()), width / 2, top + 48, 0xfff2f6fa);
        if (claim == null) {
            graphics.centeredText(font, Component.translatable("screen.thoriumsmp.team.claim.no_claim"), width / 2, top + 62, 0xffaaafc0);
            graphics.textWithWordWrap(font, Component.translatable("screen.thoriumsmp.team.claim.how_to"), left + 24, top + 112, panelWidth() - 48, 0xffe0e6ee);
            return;
        }

        graphics.centeredText(font, Component.translatable("screen.thoriumsmp.team.claim.center", claim.centerX(), claim.centerY(), claim.centerZ()), width / 2, top + 61, 0xffaaafc0);
        // Fuel text is yellow while the claim is active and red when it is not.
        graphics.centeredText(font, Component.translatable("screen.thoriumsmp.team.claim.fuel", fuelLabel(claim.fuelSeconds())), width / 2, bottom - 58, claim.active() ? 0xffffcc66 : 0xffff7777);
        if (!payload.feedback().isEmpty()) {
            // Feedback mentioning "not" is treated as an error and shown in red
            graphics.centeredText(font, Component.literal(payload.feedback()), width / 2, bottom - 45,
                    payload.feedback().toLowerCase().contains("not") ? 0xffff7777 : 0xff77ff99);
        }
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.claim.subtitle");
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    private Component statusLabel() {
        Component active = Component.translatable(claim.active() ? "screen.thoriumsmp.team.claim.active" : "screen.thoriumsmp.team.claim.inactive")
                .withStyle(claim.active() ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The radius is doubled for both the width and the depth of the area: radius 16 shows 32
        // and 32.
        return Component.translatable("screen.thoriumsmp.team.claim.status", claim.level(), claim.radius() * 2, claim.radius() * 2, active);
    }

    /**
     * onColor styles the enabled word and offColor the disabled word, so each caller picks which
     * state looks good.
     */
    private Component toggleLabel(String key, boolean enabled, ChatFormatting onColor, ChatFormatting offColor) {
        return Component.translatable(key, Component.translatable(enabled ? "screen.thoriumsmp.team.enabled" : "screen.thoriumsmp.team.disabled")
                .withStyle(enabled ? onColor : offColor));
    }

    /**
     * Shows only the two largest units. For example, 90061 s gives 1 day and 3661 s left, so "1d
     * 1h"; 3661 s gives "1h 1m"; 59 s gives "59s"; zero or negative gives "none".
     */
    private String fuelLabel(int seconds) {
        if (seconds <= 0) return "none";
        int days = seconds / 86400;
        int hours = (seconds % 86400) / 3600;
        int minutes = (seconds % 3600) / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m";
        return seconds + "s";
    }
}

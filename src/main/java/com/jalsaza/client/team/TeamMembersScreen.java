/*
 * Shows the team roster a page at a time, each member as an inert label colored by online status.
 * Promote or demote, transfer and kick buttons are added per row from the viewer's and the
 * target's roles. Promote and demote send at once; kick and transfer go through a confirmation
 * screen whose parent is this screen. Paging changes page and rebuilds the widgets, and
 * drawTeamContent reuses the pageSize set in init for its summary pill. The member list comes from
 * the payload given at construction and is not refreshed here.
 */
package com.jalsaza.client.team;

import com.jalsaza.client.screen.ConfirmationScreen;
import com.jalsaza.client.screen.NexusDashboardStyle;
import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.team.TeamRole;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Paginated roster with member actions depending on the viewer's role. */
public final class TeamMembersScreen extends StyledTeamScreen {
    private final Screen parent;
    private final TeamPanelS2CPayload payload;
    private final TeamPanelS2CPayload.TeamView team;
    private final List<TeamPanelS2CPayload.MemberView> members;
    /**
     * Zero-based page, kept across rebuilds and clamped in init.
     */
    private int page;
    /**
     * Zero until init runs; drawTeamContent divides by it, so it relies on init having set it
     * first.
     */
    private int pageSize;

    /**
     * The payload must carry a team: its color and member list are read here without a null check.
     */
    public TeamMembersScreen(Screen parent, TeamPanelS2CPayload payload) {
        super(Component.translatable("screen.thoriumsmp.team.members.title"),
                TeamScreenUtil.color(payload.team().color()).argb());
        this.parent = parent;
        this.payload = payload;
        this.team = payload.team();
        this.members = team.members();
    }

    @Override
    protected void init() {
        // Fits 3 to 7 rows of 23 pixels into the height left after 148 pixels of header and
        // controls; height 240 gives 92/23, which is 4 rows.
        pageSize = Math.max(3, Math.min(7, (height - 148) / 23));
        int pageCount = Math.max(1, (members.size() + pageSize - 1) / pageSize);
        // Pulls the page back when a resize makes pages larger and fewer, leaving the old page
        // past the end.
        page = Math.min(page, pageCount - 1);
        int contentWidth = Math.min(500, panelWidth() - 28);
        int left = width / 2 - contentWidth / 2;
        int rowsTop = 82;
        int from = page * pageSize;
        int to = Math.min(members.size(), from + pageSize);
        TeamRole currentRole = TeamRole.valueOf(team.currentRole());

        for (int i = from; i < to; i++) {
            TeamPanelS2CPayload.MemberView member = members.get(i);
            TeamRole targetRole = TeamRole.valueOf(member.role());
            int rowY = rowsTop + (i - from) * 23;
            // Owners need room for promote or demote, transfer and kick, which takes 222 pixels;
            // other roles need at most a kick button, which takes 62.
            int actionReserve = currentRole == TeamRole.OWNER ? 222 : 62;
            Component label = Component.literal(member.name() + ": " + targetRole.displayName())
                    .withStyle(member.online() ? ChatFormatting.GREEN : ChatFormatting.WHITE);

            // The name button is display-only, with a no-op click and a tooltip that repeats the
            // member's online status.
            addRenderableWidget(Button.builder(label, button -> {})
                    .bounds(left, rowY, contentWidth - actionReserve, 20)
                    .tooltip(Tooltip.create(Component.translatable(member.online()
                            ? "screen.thoriumsmp.team.member.online"
                            : "screen.thoriumsmp.team.member.offline")))
                    .build());
            // Compares the local player's UUID with the row, so the viewer never gets actions on
            // themselves; with no local player, no row counts as self.
            boolean self = minecraft.player != null && minecraft.player.getUUID().equals(member.id());
            // Only an owner sees promote or demote and transfer, and only on rows of non-owners.
            if (!self && currentRole == TeamRole.OWNER && targetRole != TeamRole.OWNER) {
                // Plain members are offered promotion, and any other non-owner role is offered
                // demotion.
                boolean promote = targetRole == TeamRole.MEMBER;
                addRenderableWidget(Button.builder(Component.translatable(promote
                                        ? "screen.thoriumsmp.team.promote"
                                        : "screen.thoriumsmp.team.demote"),
                                button -> TeamScreenUtil.send(promote ? "promote" : "demote",
                                        member.id().toString()))
                        .bounds(left + contentWidth - 218, rowY, 68, 20).build());
                addRenderableWidget(Button.builder(
                                Component.translatable("screen.thoriumsmp.team.transfer"),
                                button -> confirmTransfer(member))
                        .bounds(left + contentWidth - 146, rowY, 84, 20).build());
            }
            // Owners may kick anyone except the owner, officers may kick only plain members, and
            // nobody may kick themselves.
            boolean canKick = !self && targetRole != TeamRole.OWNER && (currentRole == TeamRole.OWNER
                    || currentRole == TeamRole.OFFICER && targetRole == TeamRole.MEMBER);
            if (canKick) {
                addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.kick")
                                .withStyle(ChatFormatting.RED), button -> confirmKick(member))
                        .bounds(left + contentWidth - 58, rowY, 58, 20).build());
            }
        }

        // Controls sit below a full page of rows, so they keep their place on a shorter last page.
        int controlsY = rowsTop + pageSize * 23 + 2;
        Button previous = addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.team.previous"), button -> {
                    --page;
                    rebuildWidgets();
                }).bounds(left, controlsY, (contentWidth - 6) / 2, 20).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.team.next"), button -> {
                    ++page;
                    rebuildWidgets();
                }).bounds(left + (contentWidth - 6) / 2 + 6, controlsY,
                        (contentWidth - 6) / 2, 20).build());
        next.active = page < pageCount - 1;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                        button -> minecraft.setScreenAndShow(parent))
                .bounds(left + contentWidth - 110, controlsY + 28, 110, 20).build());
    }

    @Override
    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
        // Uses the same ceiling division as init, so the summary's page count matches the paging
        // buttons.
        int pageCount = Math.max(1, (members.size() + pageSize - 1) / pageSize);
        NexusDashboardStyle.drawPill(graphics, font,
                Component.translatable("screen.thoriumsmp.team.members.summary",
                        members.size(), page + 1, pageCount),
                left + 19, top + 55, accentColor);
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.members.subtitle");
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    /**
     * The kick is sent only if the player confirms, with the member's UUID as the argument.
     */
    private void confirmKick(TeamPanelS2CPayload.MemberView member) {
        minecraft.setScreenAndShow(new ConfirmationScreen(this,
                Component.translatable("screen.thoriumsmp.team.kick_confirm.title"),
                Component.translatable("screen.thoriumsmp.team.kick_confirm.message",
                        member.name()),
                Component.translatable("screen.thoriumsmp.team.kick_confirm.confirm"),
                () -> TeamScreenUtil.send("kick", member.id().toString())));
    }

    /**
     * Ownership transfer also needs confirmation and sends the target's UUID under
     * transfer_ownership.
     */
    private void confirmTransfer(TeamPanelS2CPayload.MemberView member) {
        minecraft.setScreenAndShow(new ConfirmationScreen(this,
                Component.translatable("screen.thoriumsmp.team.transfer_confirm.title"),
                Component.translatable("screen.thoriumsmp.team.transfer_confirm.message",
                        member.name()),
                Component.translatable("screen.thoriumsmp.team.transfer_confirm.confirm"),
                () -> TeamScreenUtil.send("transfer_ownership", member.id().toString())));
    }
}

/*
 * Builds the team tab from one server payload. When the payload has no team, it offers team
 * creation and a paged list of pending invites with join and decline buttons. Otherwise it lays
 * out a two-column grid of team actions gated by the viewer's role, plus a leave or disband
 * button. Buttons either open sibling team screens, passing this screen as parent, or send a named
 * action through TeamScreenUtil.send. drawTeamContent paints the role and claim pills or the
 * no-team text, and any feedback line. invitePage is the only state carried across rebuildWidgets,
 * which re-runs init.
 */
package com.jalsaza.client.team;

import com.jalsaza.client.screen.ConfirmationScreen;
import com.jalsaza.client.screen.NexusDashboardStyle;
import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.team.TeamColor;
import com.jalsaza.team.TeamRole;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** The dedicated team tab: faction header and management actions. */
public final class TeamDashboardScreen extends StyledTeamScreen {
    /**
     * Snapshot supplied at construction and never replaced here, so counts, invites and feedback
     * show the state the screen was built with.
     */
    private final TeamPanelS2CPayload payload;
    /**
     * Null when the viewer has no team; init and drawTeamContent both branch on this to choose the
     * layout.
     */
    private final TeamPanelS2CPayload.TeamView team;
    /**
     * Zero-based invite page kept across rebuilds; initWithoutTeam clamps it when it runs past the
     * last page.
     */
    private int invitePage;
    /**
     * Rows per invite page, recomputed from the screen height on every layout.
     */
    private int invitePageSize;

    /**
     * The title is the team name in its color, or a generic title when there is no team. The
     * accent follows the same choice and falls back to DEFAULT_ACCENT. An unknown color id
     * resolves to gray through TeamScreenUtil.color.
     */
    public TeamDashboardScreen(TeamPanelS2CPayload payload) {
        super(payload.team() == null
                ? Component.translatable("screen.thoriumsmp.team.title")
                : Component.literal(payload.team().name())
                        .withStyle(TeamScreenUtil.color(payload.team().color()).formatting()),
                payload.team() == null ? TeamScreenUtil.DEFAULT_ACCENT
                        : TeamScreenUtil.color(payload.team().color()).argb());
        this.payload = payload;
        this.team = payload.team();
    }

    @Override
    protected void init() {
        if (team == null) {
            initWithoutTeam();
        } else {
            initWithTeam();
        }
    }

    private void initWithoutTeam() {
        // Content is capped at 500 pixels wide and keeps 14 pixels of margin on each side inside
        // the panel.
        int contentWidth = Math.min(500, panelWidth() - 28);
        int left = width / 2 - contentWidth / 2;
        int y = 76;

        Button create = addRenderableWidget(Button.builder(
                Component.translatable("screen.thoriumsmp.team.create"),
                button -> minecraft.setScreenAndShow(
                        new TeamCreateScreen(this, payload.availableColors())))
                .bounds(left, y, contentWidth, 24).build());
        // Creating a team needs a free color, so the button is disabled when the server lists
        // none.
        create.active = !payload.availableColors().isEmpty();
        y += 43;
        // Fits 1 to 5 invite rows of 24 pixels below the list start, reserving 73 pixels for
        // paging and Done. Example: height 300 puts y at 119, and (300-119-73)/24 gives 4 rows.
        invitePageSize = Math.max(1, Math.min(5, (height - y - 73) / 24));
        // Ceiling division with a floor of one, so an empty list still yields page 0; 7 invites at
        // 5 per page give 2 pages.
        int pageCount = Math.max(1,
                (payload.invites().size() + invitePageSize - 1) / invitePageSize);
        // Pulls the page back after a resize or a shorter list leaves it past the end; page 3 of 2
        // pages becomes 1.
        invitePage = Math.min(invitePage, pageCount - 1);
        int from = invitePage * invitePageSize;
        int to = Math.min(payload.invites().size(), from + invitePageSize);
        for (int i = from; i < to; i++) {
            TeamPanelS2CPayload.InviteView invite = payload.invites().get(i);
            TeamColor color = TeamScreenUtil.color(invite.color());
            // Position within the visible page, so the first invite shown always sits at y
            // whatever the page number.
            int row = i - from;
            // Joining goes through a confirmation screen that sends the team id only on confirm.
            // The label takes the inviting team's color and leaves 62 pixels for the decline
            // button.
            addRenderableWidget(Button.builder(Component.translatable(
                    "screen.thoriumsmp.team.join", invite.teamName()).withStyle(color.formatting()),
                    button -> minecraft.setScreenAndShow(new ConfirmationScreen(this,
                            Component.translatable("screen.thoriumsmp.team.join_confirm.title"),
                            Component.translatable(
                                    "screen.thoriumsmp.team.join_confirm.message",
                                    invite.teamName()),
                            Component.translatable(
                                    "screen.thoriumsmp.team.join_confirm.confirm"),
                            () -> TeamScreenUtil.send(
                                    "join", invite.teamId().toString()))))
                    .bounds(left, y + row * 24, contentWidth - 62, 20).build());
            // Declining sends at once without confirmation, and the widgets are not rebuilt here.
            addRenderableWidget(Button.builder(Component.translatable(
                    "screen.thoriumsmp.team.decline").withStyle(ChatFormatting.RED),
                    button -> TeamScreenUtil.send("decline", invite.teamId().toString()))
                    .bounds(left + contentWidth - 58, y + row * 24, 58, 20).build());
        }
        // Paging buttons appear only with more than one page. They sit below a full page of rows,
        // so they keep their place on a shorter last page.
        if (pageCount > 1) {
            int navY = y + invitePageSize * 24 + 2;
            Button previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
                // rebuildWidgets re-runs init, which rereads invitePage and rebuilds only that
                // page's rows.
                --invitePage;
                rebuildWidgets();
            }).bounds(left, navY, 40, 20).build());
            previous.active = invitePage > 0;
            Button next = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
                ++invitePage;
                rebuildWidgets();
            }).bounds(left + 46, navY, 40, 20).build());
            next.active = invitePage < pageCount - 1;
        }
        // Done is pinned 36 pixels above the bottom edge, independent of how many invite rows are
        // shown.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left + contentWidth - 110, height - 36, 110, 20).build());
    }

    private void initWithTeam() {
        int contentWidth = Math.min(500, panelWidth() - 28);
        int left = width / 2 - contentWidth / 2;
        int gap = 6;
        // Two columns split the content width less one gap; each grid button is placed by its
        // running index through gridX and gridY.
        int buttonWidth = (contentWidth - gap) / 2;
        int y = 84;
        int buttonIndex = 0;

        // currentRole must be a TeamRole constant name, since valueOf throws
        // IllegalArgumentException for any other string.
        TeamRole role = TeamRole.valueOf(team.currentRole());
        // The tooltip lists base coordinates and dimension only when a base is set; otherwise it
        // uses the unset text.
        Component baseTooltip = team.hasBase()
                ? Component.translatable("screen.thoriumsmp.team.base.tooltip",
                        team.baseX(), team.baseY(), team.baseZ(), team.baseDimension())
                : Component.translatable("screen.thoriumsmp.team.base.unset");
        // The house button has an empty click handler and serves only to show the base tooltip
        // near the panel's top-right corner.
        addRenderableWidget(Button.builder(Component.literal("⌂"), button -> {
        }).bounds(width / 2 + panelWidth() / 2 - 39, 17, 24, 20)
                .tooltip(Tooltip.create(baseTooltip)).build());

        // buttonIndex++ advances only when a button is placed, so role-gated buttons that are
        // skipped leave no gap in the grid.
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.share_coords"),
                button -> TeamScreenUtil.send("coords"))
                .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                        buttonWidth, 24).build());

        // The chat help button has an empty click handler; it only shows its tooltip.
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.chat_help"),
                button -> {})
                .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                        buttonWidth, 24)
                .tooltip(Tooltip.create(
                        Component.translatable("screen.thoriumsmp.team.chat_help.tooltip")))
                .build());
        // With no claim, the button opens the local claim screen with this payload; with a claim,
        // it asks the server to open it through claim_open.
        addRenderableWidget(Button.builder(Component.translatable(team.claim() == null
                                ? "screen.thoriumsmp.team.claim"
                                : "screen.thoriumsmp.team.claim.active_button"),
                        button -> {
                            if (team.claim() == null) {
                                minecraft.setScreenAndShow(new TeamClaimScreen(this, payload));
                            } else {
                                TeamScreenUtil.send("claim_open");
                            }
                        })
                .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                        buttonWidth, 24)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.claim.tooltip")))
                .build());
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.storage"),
                        button -> TeamScreenUtil.send("team_storage"))
                .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                        buttonWidth, 24)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.storage.tooltip")))
                .build());
        // Only roles that may invite and kick get the invite button; for others the next button
        // takes its grid slot.
        if (role.canInviteAndKick()) {
            addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.invite"),
                            button -> minecraft.setScreenAndShow(new TeamInviteScreen(this)))
                    .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                            buttonWidth, 24).build());
        }
        // The label shows the current member count against the payload's member limit.
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.members",
                                team.members().size(), payload.teamMemberLimit()),
                        button -> minecraft.setScreenAndShow(new TeamMembersScreen(this, payload)))
                .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                        buttonWidth, 24).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.alliances",
                                team.allies().size()),
                        button -> minecraft.setScreenAndShow(new TeamAlliancesScreen(this, payload)))
                .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                        buttonWidth, 24)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.alliances.tooltip")))
                .build());
        // Only the owner sees the settings button.
        if (role.isOwner()) {
            addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.settings"),
                            button -> minecraft.setScreenAndShow(new TeamSettingsScreen(this, payload)))
                    .bounds(gridX(left, buttonWidth, gap, buttonIndex), gridY(y, buttonIndex++),
                            buttonWidth, 24).build());
        }
        // Owners disband and every other role leaves; the same choice drives the label, the
        // confirmation texts and the action string sent.
        Component exitLabel = role.isOwner()
                ? Component.translatable("screen.thoriumsmp.team.disband")
                        .withStyle(ChatFormatting.RED)
                : Component.translatable("screen.thoriumsmp.team.leave")
                        .withStyle(ChatFormatting.RED);
        String exitAction = role.isOwner() ? "disband" : "leave";
        addRenderableWidget(Button.builder(exitLabel, button ->
                        minecraft.setScreenAndShow(new ConfirmationScreen(this,
                                Component.translatable(role.isOwner()
                                        ? "screen.thoriumsmp.team.disband_confirm.title"
                                        : "screen.thoriumsmp.team.leave_confirm.title"),
                                Component.translatable(role.isOwner()
                                        ? "screen.thoriumsmp.team.disband_confirm.message"
                                        : "screen.thoriumsmp.team.leave_confirm.message", team.name()),
                                exitLabel,
                                () -> TeamScreenUtil.send(exitAction))))
                .bounds(left, height - 36, 124, 20).build());
        // Done mirrors the exit button's width on the right edge of the content area.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left + contentWidth - 124, height - 36, 124, 20).build());
    }

    @Override
    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
        if (team != null) {
            // The role pill reuses the team's accent color as its tint.
            TeamRole role = TeamRole.valueOf(team.currentRole());
            NexusDashboardStyle.drawPill(graphics, font,
                    Component.translatable("screen.thoriumsmp.team.role", role.displayName()),
                    left + 19, top + 55, accentColor);
            // The claim pill appears only when a claim exists; it is green when the claim is
            // active and red otherwise.
            if (team.claim() != null) {
                NexusDashboardStyle.drawPill(graphics, font,
                        Component.translatable(team.claim().active()
                                ? "screen.thoriumsmp.team.claim.online"
                                : "screen.thoriumsmp.team.claim.offline"),
                        left + panelWidth() - 122, top + 55,
                        team.claim().active() ? 0xFF6CE890 : 0xFFE35D6A);
            }
        } else {
            graphics.centeredText(font,
                    Component.translatable("screen.thoriumsmp.team.no_team"),
                    width / 2, top + 55, 0xFFAAAFC0);
            // Without invites a centered notice replaces the list; with invites a header is drawn
            // above the rows that initWithoutTeam placed.
            if (payload.invites().isEmpty()) {
                graphics.centeredText(font,
                        Component.translatable("screen.thoriumsmp.team.no_invites"),
                        width / 2, top + 112, 0xFFAAAFC0);
            } else {
                graphics.text(font,
                        Component.translatable("screen.thoriumsmp.team.pending_invites"),
                        left + 20, top + 96, 0xFF9B68D0);
            }
        }

        // Server feedback is shown only when non-empty, 45 pixels above the bottom, colored by
        // feedbackColor.
        if (!payload.feedback().isEmpty()) {
            graphics.centeredText(font, Component.literal(payload.feedback()),
                    width / 2, bottom - 45, feedbackColor(payload.feedback()));
        }
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.dashboard_subtitle");
    }

    /**
     * Treats a message as a failure when its lowercased text contains any of the listed English
     * words, giving red, and green otherwise. Example: "Name already taken" is red, while "Invite
     * sent" is green.
     */
    private static int feedbackColor(String feedback) {
        String lower = feedback.toLowerCase();
        return lower.contains("cannot") || lower.contains("already") || lower.contains("taken")
                || lower.contains("invalid") || lower.contains("only") || lower.contains("not ")
                ? 0xFFFF7777
                : 0xFF77FF99;
    }

    /**
     * Even indices go in the left column and odd ones in the right; index 3 lands at left +
     * buttonWidth + gap.
     */
    private static int gridX(int left, int buttonWidth, int gap, int index) {
        return left + (index % 2) * (buttonWidth + gap);
    }

    /**
     * Two buttons per row, 30 pixels apart; index 3 falls on row 1, 30 pixels below top.
     */
    private static int gridY(int top, int index) {
        return top + (index / 2) * 30;
    }
}

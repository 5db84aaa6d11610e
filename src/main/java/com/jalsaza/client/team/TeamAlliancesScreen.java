/*
 * Lists a team's alliances, incoming requests and outgoing requests as paged rows of buttons,
 * built once from the server payload into a sorted, immutable list. Each time init runs it works
 * out the page size from the screen height and adds rows only for the current page. The paging
 * buttons change the page and call rebuildWidgets, which runs init again. Only owners get the name
 * field for sending requests and the action buttons on each row. Every action is sent as a command
 * string through TeamScreenUtil.send, with the other team's id or the typed name.
 */
package com.jalsaza.client.team;

import com.jalsaza.client.screen.ConfirmationScreen;
import com.jalsaza.client.screen.NexusDashboardStyle;
import com.jalsaza.network.payload.TeamPanelS2CPayload;
import com.jalsaza.team.TeamRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TeamAlliancesScreen extends StyledTeamScreen {
    private final Screen parent;
    private final TeamPanelS2CPayload.TeamView team;
    /**
     * Fixed at construction, so newer server state is only shown by opening a new screen with a
     * new payload.
     */
    private final List<AllianceEntry> entries;
    private final boolean owner;
    private EditBox teamBox;
    /**
     * Kept across rebuildWidgets; init clamps it instead of resetting it.
     */
    private int page;
    private int pageSize;

    public TeamAlliancesScreen(Screen parent, TeamPanelS2CPayload payload) {
        super(Component.translatable("screen.thoriumsmp.team.alliances.title"), TeamScreenUtil.color(payload.team().color()).argb());
        this.parent = parent;
        this.team = payload.team();
        this.owner = TeamRole.valueOf(team.currentRole()).isOwner();
        this.entries = createEntries(team);
    }

    @Override
    protected void init() {
        int contentWidth = Math.min(500, panelWidth() - 28);
        int left = width / 2 - contentWidth / 2;
        // Owner rows start lower to leave room for the name field and request button at y 82.
        int rowsTop = owner ? 112 : 84;
        // Rows are 23 pixels apart, and the page size is clamped to 2..6; for example, an owner
        // with height 300 gets (300-112-70)/23 = 5 rows.
        pageSize = Math.max(2, Math.min(6, (height - rowsTop - 70) / 23));
        // Ceiling division, at least 1: 7 entries at page size 5 gives (7+4)/5 = 2 pages, and an
        // empty list still gives 1, so page clamps to 0.
        int pageCount = Math.max(1, (entries.size() + pageSize - 1) / pageSize);
        // A resize can shrink the page count, so the kept page is pulled back onto the last page
        // that exists.
        page = Math.min(page, pageCount - 1);

        if (owner) {
            teamBox = new EditBox(font, left, 82, contentWidth - 126, 20, Component.translatable("screen.thoriumsmp.team.alliances.team_name"));
            teamBox.setMaxLength(16);
            teamBox.setHint(Component.translatable("screen.thoriumsmp.team.alliances.team_name"));
            addRenderableWidget(teamBox);
            addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.alliances.request"), button -> requestAlliance())
                    .bounds(left + contentWidth - 120, 82, 120, 20).build());
        }

        int from = page * pageSize;
        int to = Math.min(entries.size(), from + pageSize);
        for (int index = from; index < to; index++) {
            AllianceEntry entry = entries.get(index);
            int rowY = rowsTop + (index - from) * 23;
            addAllianceRow(entry, left, rowY, contentWidth);
        }

        // Controls sit below a full page of slots even when the page is partly filled, so they
        // keep the same spot on every page.
        int controlsY = rowsTop + pageSize * 23 + 2;
        Button previous = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.previous"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(left, controlsY, (contentWidth - 6) / 2, 20).build());
        previous.active = page > 0;
        Button next = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.next"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(left + (contentWidth - 6) / 2 + 6, controlsY, (contentWidth - 6) / 2, 20).build());
        next.active = page < pageCount - 1;

        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> minecraft.setScreenAndShow(parent))
                .bounds(left + contentWidth - 110, controlsY + 27, 110, 20).build());
    }

    private void addAllianceRow(AllianceEntry entry, int left, int y, int width) {
        // Right-hand action column: 148 for incoming requests (two 70-wide buttons with a 4-pixel
        // gap), 74 for a single button, 0 for non-owners so the name button spans the whole row.
        int actionWidth = owner ? (entry.status == AllianceStatus.INCOMING ? 148 : 74) : 0;
        Component name = Component.literal(entry.alliance.teamName())
                .withStyle(TeamScreenUtil.color(entry.alliance.color()).formatting())
                .append(Component.literal("  " + entry.status.label()).withStyle(ChatFormatting.GRAY));
        Button profile = addRenderableWidget(Button.builder(name, button -> TeamScreenUtil.send("view_team", entry.alliance.teamId().toString()))
                .bounds(left, y, width - actionWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.team.alliances.members",
                        entry.alliance.onlineMembers(), entry.alliance.memberCount())))
                .build());
        // The name button stays clickable for every viewer and asks the server to show that team.
        profile.active = true;

        if (!owner) {
            return;
        }

        // Starts 4 pixels right of the name button; each width of actionWidth - 4 ends the column
        // exactly at the row's right edge.
        int actionX = left + width - actionWidth + 4;
        switch (entry.status) {
            case ACTIVE -> addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.alliances.end").withStyle(ChatFormatting.RED),
                    button -> confirmEnd(entry.alliance)).bounds(actionX, y, actionWidth - 4, 20).build());
            case INCOMING -> {
                addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.alliances.accept").withStyle(ChatFormatting.GREEN),
                        button -> TeamScreenUtil.send("alliance_accept", entry.alliance.teamId().toString())).bounds(actionX, y, 70, 20).build());
                addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.alliances.decline").withStyle(ChatFormatting.RED),
                        button -> TeamScreenUtil.send("alliance_decline", entry.alliance.teamId().toString())).bounds(actionX + 74, y, 70, 20).build());
            }
            case OUTGOING -> addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.team.alliances.cancel"),
                    button -> TeamScreenUtil.send("alliance_cancel", entry.alliance.teamId().toString())).bounds(actionX, y, actionWidth - 4, 20).build());
        }
    }

    /**
     * Blank input is ignored and the name is trimmed before it is sent; the field is not cleared
     * and the screen stays open.
     */
    private void requestAlliance() {
        if (teamBox != null && !teamBox.getValue().isBlank()) {
            TeamScreenUtil.send("alliance_invite", teamBox.getValue().trim());
        }
    }

    /**
     * Ending an alliance goes through a confirmation screen with this screen as its parent; the
     * remove command is only sent on confirm.
     */
    private void confirmEnd(TeamPanelS2CPayload.AllianceView alliance) {
        minecraft.setScreenAndShow(new ConfirmationScreen(
                this,
                Component.translatable("screen.thoriumsmp.team.alliances.end_confirm.title"),
                Component.translatable("screen.thoriumsmp.team.alliances.end_confirm.message", alliance.teamName()),
                Component.translatable("screen.thoriumsmp.team.alliances.end"),
                () -> TeamScreenUtil.send("alliance_remove", alliance.teamId().toString())
        ));
    }

    @Override
    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
        // Counts requests in both directions together as pending.
        int pending = team.incomingAllianceRequests().size() + team.outgoingAllianceRequests().size();
        NexusDashboardStyle.drawPill(graphics, font, Component.translatable("screen.thoriumsmp.team.alliances.summary", team.allies().size(), pending), left + 19, top + 55, accentColor);
        if (entries.isEmpty()) {
            // Drawn in the rows area, lower for owners so it clears the name field.
            graphics.centeredText(font, Component.translatable("screen.thoriumsmp.team.alliances.none"), width / 2, top + (owner ? 111 : 83), 0xffaaafc0);
        }
    }

    @Override
    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.alliances.subtitle");
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }

    /**
     * A team present in more than one of the three lists gets one row per list. The sort puts
     * entries in enum order (active, incoming, outgoing), then by team name ignoring case.
     */
    private static List<AllianceEntry> createEntries(TeamPanelS2CPayload.TeamView team) {
        List<AllianceEntry> entries = new ArrayList<>();
        team.allies().forEach(alliance -> entries.add(new AllianceEntry(alliance, AllianceStatus.ACTIVE)));
        team.incomingAllianceRequests().forEach(alliance -> entries.add(new AllianceEntry(alliance, AllianceStatus.INCOMING)));
        team.outgoingAllianceRequests().forEach(alliance -> entries.add(new AllianceEntry(alliance, AllianceStatus.OUTGOING)));
        entries.sort(Comparator.comparingInt((AllianceEntry entry) -> entry.status.ordinal())
                .thenComparing(entry -> entry.alliance.teamName(), String.CASE_INSENSITIVE_ORDER));
        return List.copyOf(entries);
    }

    /**
     * Labels are fixed English strings shown in gray after the team name; declaration order also
     * sets the sort order in createEntries.
     */
    private enum AllianceStatus {
        ACTIVE("Allied"),
        INCOMING("Requested you"),
        OUTGOING("Request sent");

        private final String label;

        AllianceStatus(String label) {
            this.label = label;
        }

        private String label() {
            return label;
        }
    }

    private record AllianceEntry(TeamPanelS2CPayload.AllianceView alliance, AllianceStatus status) {
    }
}

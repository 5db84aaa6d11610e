/*
 * Encodes and decodes a team panel snapshot as a custom packet payload: a feedback line, a member
 * limit, the color names on offer, pending invites and, optionally, one team with its base, claim,
 * members and three alliance lists. write and read walk the fields in one fixed order, and each
 * optional block (team, base, claim) is preceded by a presence boolean that read tests before it
 * consumes that block. read bounds every list count before allocating, and the record constructors
 * hold their lists as unmodifiable copies.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TeamPanelS2CPayload(
        String feedback,
        int teamMemberLimit,
        List<String> availableColors,
        List<InviteView> invites,
        TeamView team
) implements CustomPacketPayload {
    /**
     * Upper bound that checkedSize applies to every list count read back: colors, invites, members
     * and each of the three alliance lists.
     */
    private static final int MAX_LIST_SIZE = 256;

    public static final Type<TeamPanelS2CPayload> TYPE = new Type<>(ThoriumSMP.id("team_panel"));
    /**
     * StreamCodec.of takes the encoder first and the decoder second, and the two must stay in
     * lockstep: a field added, dropped or moved in one but not the other shifts every later field
     * and misreads the rest of the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TeamPanelS2CPayload> CODEC = StreamCodec.of(
            TeamPanelS2CPayload::write,
            TeamPanelS2CPayload::read
    );

    /**
     * List.copyOf throws NullPointerException on a null list or a null element, so availableColors
     * and invites must be non-null and free of nulls; team is not checked and may be null.
     */
    public TeamPanelS2CPayload {
        availableColors = List.copyOf(availableColors);
        invites = List.copyOf(invites);
    }

    /**
     * Each string is capped by its writeUtf limit: 256 for feedback, 32 for team names and colors,
     * 16 for roles, and 64 for dimensions and member names. A longer string makes encoding fail
     * instead of being cut short.
     */
    private static void write(RegistryFriendlyByteBuf buffer, TeamPanelS2CPayload payload) {
        buffer.writeUtf(payload.feedback(), 256);
        buffer.writeVarInt(payload.teamMemberLimit());
        writeStrings(buffer, payload.availableColors());
        buffer.writeVarInt(payload.invites().size());
        for (InviteView invite : payload.invites()) {
            buffer.writeUUID(invite.teamId());
            buffer.writeUtf(invite.teamName(), 32);
            buffer.writeUtf(invite.color(), 32);
        }
        // Presence flag for the team block; when it is false nothing more is written, and read
        // returns a payload with a null team.
        buffer.writeBoolean(payload.team() != null);
        if (payload.team() == null) {
            return;
        }

        TeamView team = payload.team();
        buffer.writeUUID(team.id());
        buffer.writeUtf(team.name(), 32);
        buffer.writeUtf(team.color(), 32);
        buffer.writeUtf(team.currentRole(), 16);
        buffer.writeBoolean(team.friendlyFire());
        buffer.writeBoolean(team.hasBase());
        // Coordinates and dimension go out only when hasBase is set. Otherwise read fills in 0, 0,
        // 0 and an empty dimension string, so a TeamView built with hasBase false and base (10,
        // 64, -5) decodes as (0, 0, 0).
        if (team.hasBase()) {
            buffer.writeVarInt(team.baseX());
            buffer.writeVarInt(team.baseY());
            buffer.writeVarInt(team.baseZ());
            buffer.writeUtf(team.baseDimension(), 64);
        }
        // The claim has its own presence flag, independent of hasBase, and its twelve fields are
        // written in the order the ClaimView constructor arguments are read back.
        buffer.writeBoolean(team.claim() != null);
        if (team.claim() != null) {
            ClaimView claim = team.claim();
            buffer.writeBoolean(claim.active());
            buffer.writeVarInt(claim.level());
            buffer.writeVarInt(claim.radius());
            buffer.writeVarInt(claim.centerX());
            buffer.writeVarInt(claim.centerY());
            buffer.writeVarInt(claim.centerZ());
            buffer.writeUtf(claim.dimension(), 64);
            buffer.writeVarInt(claim.fuelSeconds());
            buffer.writeBoolean(claim.pvpEnabled());
            buffer.writeBoolean(claim.griefingProtected());
            buffer.writeBoolean(claim.mobGriefingProtected());
            buffer.writeBoolean(claim.membersCanManage());
        }
        buffer.writeVarInt(team.members().size());
        for (MemberView member : team.members()) {
            buffer.writeUUID(member.id());
            buffer.writeUtf(member.name(), 64);
            buffer.writeUtf(member.role(), 16);
            buffer.writeBoolean(member.online());
        }
        // The three alliance lists follow the members in a fixed order (allies, incoming requests,
        // outgoing requests), and read pulls them back in that same order.
        writeAllianceViews(buffer, team.allies());
        writeAllianceViews(buffer, team.incomingAllianceRequests());
        writeAllianceViews(buffer, team.outgoingAllianceRequests());
    }

    /**
     * Mirrors write step for step, and every readUtf limit matches the one write used for that
     * field.
     */
    private static TeamPanelS2CPayload read(RegistryFriendlyByteBuf buffer) {
        String feedback = buffer.readUtf(256);
        int teamMemberLimit = buffer.readVarInt();
        List<String> colors = readStrings(buffer, 32);
        int inviteCount = checkedSize(buffer.readVarInt());
        List<InviteView> invites = new ArrayList<>(inviteCount);
        for (int i = 0; i < inviteCount; i++) {
            // Java evaluates constructor arguments left to right, so the UUID, name and color are
            // consumed in the order write emitted them.
            invites.add(new InviteView(buffer.readUUID(), buffer.readUtf(32), buffer.readUtf(32)));
        }

        if (!buffer.readBoolean()) {
            return new TeamPanelS2CPayload(feedback, teamMemberLimit, colors, invites, null);
        }

        UUID id = buffer.readUUID();
        String name = buffer.readUtf(32);
        String color = buffer.readUtf(32);
        String role = buffer.readUtf(16);
        boolean friendlyFire = buffer.readBoolean();
        boolean hasBase = buffer.readBoolean();
        // Values kept when hasBase is false, because write sends no base fields in that case.
        int baseX = 0;
        int baseY = 0;
        int baseZ = 0;
        String dimension = "";
        if (hasBase) {
            baseX = buffer.readVarInt();
            baseY = buffer.readVarInt();
            baseZ = buffer.readVarInt();
            dimension = buffer.readUtf(64);
        }
        ClaimView claim = null;
        if (buffer.readBoolean()) {
            // Left-to-right argument evaluation matches write's claim order: active, level,
            // radius, center x, y and z, dimension, fuelSeconds, then the four flag booleans.
            claim = new ClaimView(
                    buffer.readBoolean(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readUtf(64),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }
        int memberCount = checkedSize(buffer.readVarInt());
        List<MemberView> members = new ArrayList<>(memberCount);
        for (int i = 0; i < memberCount; i++) {
            members.add(new MemberView(buffer.readUUID(), buffer.readUtf(64), buffer.readUtf(16), buffer.readBoolean()));
        }
        List<AllianceView> allies = readAllianceViews(buffer);
        List<AllianceView> incomingAllianceRequests = readAllianceViews(buffer);
        List<AllianceView> outgoingAllianceRequests = readAllianceViews(buffer);
        return new TeamPanelS2CPayload(feedback, teamMemberLimit, colors, invites, new TeamView(
                id, name, color, role, friendlyFire, hasBase, baseX, baseY, baseZ, dimension, claim, members,
                allies, incomingAllianceRequests, outgoingAllianceRequests
        ));
    }

    private static void writeAllianceViews(RegistryFriendlyByteBuf buffer, List<AllianceView> alliances) {
        buffer.writeVarInt(alliances.size());
        for (AllianceView alliance : alliances) {
            buffer.writeUUID(alliance.teamId());
            buffer.writeUtf(alliance.teamName(), 32);
            buffer.writeUtf(alliance.color(), 32);
            buffer.writeVarInt(alliance.memberCount());
            buffer.writeVarInt(alliance.onlineMembers());
        }
    }

    private static List<AllianceView> readAllianceViews(RegistryFriendlyByteBuf buffer) {
        int count = checkedSize(buffer.readVarInt());
        List<AllianceView> alliances = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            alliances.add(new AllianceView(
                    buffer.readUUID(),
                    buffer.readUtf(32),
                    buffer.readUtf(32),
                    buffer.readVarInt(),
                    buffer.readVarInt()
            ));
        }
        return alliances;
    }

    /**
     * Writes a count, then each string with a 32-character limit; readStrings takes its limit as a
     * parameter, and its caller here passes 32.
     */
    private static void writeStrings(RegistryFriendlyByteBuf buffer, List<String> values) {
        buffer.writeVarInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value, 32);
        }
    }

    private static List<String> readStrings(RegistryFriendlyByteBuf buffer, int maxLength) {
        int size = checkedSize(buffer.readVarInt());
        List<String> values = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            values.add(buffer.readUtf(maxLength));
        }
        return values;
    }

    /**
     * Rejects counts below zero or above 256 before any ArrayList is sized from them, so a corrupt
     * count fails with IllegalArgumentException instead of causing a large allocation. For
     * example, 300 throws, 256 passes, and 0 yields an empty list.
     */
    private static int checkedSize(int size) {
        if (size < 0 || size > MAX_LIST_SIZE) {
            throw new IllegalArgumentException("Invalid team payload list size: " + size);
        }
        return size;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record InviteView(UUID teamId, String teamName, String color) {
    }

    public record MemberView(UUID id, String name, String role, boolean online) {
    }

    public record AllianceView(UUID teamId, String teamName, String color, int memberCount, int onlineMembers) {
    }

    public record ClaimView(
            boolean active,
            int level,
            int radius,
            int centerX,
            int centerY,
            int centerZ,
            String dimension,
            int fuelSeconds,
            boolean pvpEnabled,
            boolean griefingProtected,
            boolean mobGriefingProtected,
            boolean membersCanManage
    ) {
    }

    public record TeamView(
            UUID id,
            String name,
            String color,
            String currentRole,
            boolean friendlyFire,
            boolean hasBase,
            int baseX,
            int baseY,
            int baseZ,
            String baseDimension,
            ClaimView claim,
            List<MemberView> members,
            List<AllianceView> allies,
            List<AllianceView> incomingAllianceRequests,
            List<AllianceView> outgoingAllianceRequests
    ) {
        /**
         * Turns the four lists into unmodifiable copies; each must be non-null and free of null
         * elements or List.copyOf throws, while claim may stay null.
         */
        public TeamView {
            members = List.copyOf(members);
            allies = List.copyOf(allies);
            incomingAllianceRequests = List.copyOf(incomingAllianceRequests);
            outgoingAllianceRequests = List.copyOf(outgoingAllianceRequests);
        }
    }
}

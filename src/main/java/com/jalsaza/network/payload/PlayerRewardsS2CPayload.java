/*
 * Sends the client a feedback message plus two target lists, players and teams, each capped at 256
 * entries. The constructor copies both lists and checks their sizes. write sends the feedback,
 * then the player count and entries, then the team count and entries. read consumes them in that
 * order and checks each count before allocating.
 */
package com.jalsaza.network.payload;

import com.jalsaza.ThoriumSMP;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PlayerRewardsS2CPayload(
        String feedback,
        List<PlayerTarget> players,
        List<TeamTarget> teams
) implements CustomPacketPayload {
    private static final int MAX_TARGETS = 256;

    public static final Type<PlayerRewardsS2CPayload> TYPE = new Type<>(ThoriumSMP.id("player_rewards"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerRewardsS2CPayload> CODEC = StreamCodec.of(
            PlayerRewardsS2CPayload::write,
            PlayerRewardsS2CPayload::read
    );

    public PlayerRewardsS2CPayload {
        players = List.copyOf(players);
        teams = List.copyOf(teams);
        // One check covers both lists, so 257 players with no teams fails with the same message as
        // 257 teams with no players.
        if (players.size() > MAX_TARGETS || teams.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("Too many reward targets.");
        }
    }

    private static void write(RegistryFriendlyByteBuf buffer, PlayerRewardsS2CPayload payload) {
        // Feedback goes first on the wire, capped at 256 characters, and is not copied or checked
        // by the constructor.
        buffer.writeUtf(payload.feedback, 256);
        buffer.writeVarInt(payload.players.size());
        for (PlayerTarget player : payload.players) {
            buffer.writeUUID(player.id());
            buffer.writeUtf(player.name(), 32);
        }
        buffer.writeVarInt(payload.teams.size());
        for (TeamTarget team : payload.teams) {
            buffer.writeUUID(team.id());
            buffer.writeUtf(team.name(), 32);
            // memberCount is sent as a VarInt and has no bound here.
            buffer.writeVarInt(team.memberCount());
        }
    }

    private static PlayerRewardsS2CPayload read(RegistryFriendlyByteBuf buffer) {
        String feedback = buffer.readUtf(256);
        // Each count is checked separately, so a bad team count is found only after every player
        // entry has been read.
        int playerCount = buffer.readVarInt();
        if (playerCount < 0 || playerCount > MAX_TARGETS) {
            throw new IllegalArgumentException("Invalid reward player count: " + playerCount);
        }
        List<PlayerTarget> players = new ArrayList<>(playerCount);
        for (int index = 0; index < playerCount; index++) {
            players.add(new PlayerTarget(buffer.readUUID(), buffer.readUtf(32)));
        }

        int teamCount = buffer.readVarInt();
        if (teamCount < 0 || teamCount > MAX_TARGETS) {
            throw new IllegalArgumentException("Invalid reward team count: " + teamCount);
        }
        List<TeamTarget> teams = new ArrayList<>(teamCount);
        for (int index = 0; index < teamCount; index++) {
            // Java evaluates arguments left to right, so the UUID, name and count are consumed in
            // the order write produced them.
            teams.add(new TeamTarget(buffer.readUUID(), buffer.readUtf(32), buffer.readVarInt()));
        }
        return new PlayerRewardsS2CPayload(feedback, players, teams);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record PlayerTarget(UUID id, String name) {
    }

    public record TeamTarget(UUID id, String name, int memberCount) {
    }
}

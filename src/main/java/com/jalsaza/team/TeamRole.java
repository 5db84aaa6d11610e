package com.jalsaza.team;

/*
 * Rank of a member inside a team. The order matters: rosters sort by ordinal, owners first. The
 * constant names are what the team file and the team panel payload carry.
 */
public enum TeamRole {
	OWNER("Owner"),
	OFFICER("Officer"),
	MEMBER("Member");

	private final String displayName;

	TeamRole(String displayName) {
		this.displayName = displayName;
	}

	public boolean isOwner() {
		return this == OWNER;
	}

	/** Owners and officers may invite players and kick members. */
	public boolean canInviteAndKick() {
		return this == OWNER || this == OFFICER;
	}

	public String displayName() {
		return displayName;
	}
}

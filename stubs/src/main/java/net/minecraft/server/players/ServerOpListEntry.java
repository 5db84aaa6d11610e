// Stand-in for the host (Minecraft 26.2): ServerOpListEntry, one ops.json entry with its permission level.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

/**
 * Operator entry; a level missing from the JSON reads as 4, and a missing bypass flag as false.
 */
public class ServerOpListEntry extends StoredUserEntry<NameAndId> {
	private final int level;
	private final boolean bypassesPlayerLimit;
	public ServerOpListEntry(NameAndId user, int level, boolean bypassesPlayerLimit) { super(user); this.level = level; this.bypassesPlayerLimit = bypassesPlayerLimit; }
	public ServerOpListEntry(JsonObject json) {
		this(StoredUserList.readUser(json), json.has("level") ? json.get("level").getAsInt() : 4, json.has("bypassesPlayerLimit") && json.get("bypassesPlayerLimit").getAsBoolean());
	}
	public int getLevel() { return level; }
	@Override protected void serialize(JsonObject json) {
		if (getUser() == null) return;
		StoredUserList.writeUser(getUser(), json);
		json.addProperty("level", level);
		json.addProperty("bypassesPlayerLimit", bypassesPlayerLimit);
	}
}

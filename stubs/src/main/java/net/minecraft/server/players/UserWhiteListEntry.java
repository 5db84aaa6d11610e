// Stand-in for the host (Minecraft 26.2): UserWhiteListEntry, one whitelist.json entry.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

/**
 * Whitelist entry that holds only a user.
 */
public class UserWhiteListEntry extends StoredUserEntry<NameAndId> {
	public UserWhiteListEntry(NameAndId user) { super(user); }
	public UserWhiteListEntry(JsonObject json) { super(StoredUserList.readUser(json)); }
	@Override protected void serialize(JsonObject json) { if (getUser() != null) StoredUserList.writeUser(getUser(), json); }
}

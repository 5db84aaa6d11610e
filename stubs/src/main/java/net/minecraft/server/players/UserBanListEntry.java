// Stand-in for the host (Minecraft 26.2): UserBanListEntry, one banned-players.json entry.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.util.Date;

/**
 * Writes the user, then the ban fields, and writes nothing when the user is null.
 */
public class UserBanListEntry extends BanListEntry<NameAndId> {
	public UserBanListEntry(NameAndId user) { this(user, null, null, null, null); }
	public UserBanListEntry(NameAndId user, Date created, String source, Date expires, String reason) { super(user, created, source, expires, reason); }
	public UserBanListEntry(JsonObject json) { super(StoredUserList.readUser(json), json); }
	@Override protected void serialize(JsonObject json) {
		if (getUser() == null) return;
		StoredUserList.writeUser(getUser(), json);
		super.serialize(json);
	}
}

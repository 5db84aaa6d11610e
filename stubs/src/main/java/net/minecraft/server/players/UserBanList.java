// Stand-in for the host (Minecraft 26.2): UserBanList, the banned-players.json of the server folder.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.nio.file.Path;

public class UserBanList extends StoredUserList<NameAndId, UserBanListEntry> {
	public UserBanList(Path file) { super(file); }
	@Override protected UserBanListEntry createEntry(JsonObject json) { return new UserBanListEntry(json); }
	@Override protected boolean isExpired(UserBanListEntry entry) { return entry.hasExpired(); }
	public boolean isBanned(NameAndId user) { return contains(user); }
}

// Stand-in for the host (Minecraft 26.2): UserWhiteList, the whitelist.json of the server folder.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.nio.file.Path;

public class UserWhiteList extends StoredUserList<NameAndId, UserWhiteListEntry> {
	public UserWhiteList(Path file) { super(file); }
	@Override protected UserWhiteListEntry createEntry(JsonObject json) { return new UserWhiteListEntry(json); }
	public boolean isWhiteListed(NameAndId user) { return contains(user); }
}

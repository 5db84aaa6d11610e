// Stand-in for the host (Minecraft 26.2): ServerOpList, the ops.json of the server folder.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import java.nio.file.Path;

public class ServerOpList extends StoredUserList<NameAndId, ServerOpListEntry> {
	public ServerOpList(Path file) { super(file); }
	@Override protected ServerOpListEntry createEntry(JsonObject json) { return new ServerOpListEntry(json); }
}

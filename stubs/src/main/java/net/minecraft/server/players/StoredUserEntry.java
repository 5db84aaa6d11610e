// Stand-in for the host (Minecraft 26.2): StoredUserEntry, one entry of a JSON user list.
package net.minecraft.server.players;

import com.google.gson.JsonObject;

public abstract class StoredUserEntry<T> {
	private final T user;
	public StoredUserEntry(T user) { this.user = user; }
	public T getUser() { return user; }
	protected abstract void serialize(JsonObject json);
}

// Stand-in for the host (Minecraft 26.2): a kind of synced entity value (name and fallback value only).
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name, T fallback) {
	public EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }
}

// Stand-in for the host (Minecraft 26.2): the key of one synced entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
	@Override public boolean equals(Object o) { return o instanceof EntityDataAccessor<?> a && a.id == id; }
	@Override public int hashCode() { return id; }
}

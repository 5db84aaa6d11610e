// Stand-in for the host (Minecraft 26.2): an entity's synced values (a map, with a dirty flag; nothing is sent).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
	private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
	private final SyncedDataHolder entity;
	private final Map<EntityDataAccessor<?>, DataItem<?>> items;
	private boolean dirty;

	SynchedEntityData(SyncedDataHolder entity, Map<EntityDataAccessor<?>, DataItem<?>> items) { this.entity = entity; this.items = items; }

	/** Ids count up per class, continuing after those of the superclasses. */
	public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
		int id = NEXT_ID.containsKey(owner) ? NEXT_ID.get(owner) + 1 : startId(owner);
		NEXT_ID.put(owner, id);
		return serializer.createAccessor(id);
	}
	private static int startId(Class<?> owner) {
		for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) if (NEXT_ID.containsKey(c)) return NEXT_ID.get(c) + 1;
		return 0;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(EntityDataAccessor<T> accessor) {
		DataItem<T> item = (DataItem<T>) items.get(accessor);
		// An undefined accessor gives the serializer's fallback here, while the game's get fails
		// on an accessor the entity never defined.
		return item == null ? accessor.serializer().fallback() : item.value;
	}
	public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }
	@SuppressWarnings("unchecked")
	public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
		DataItem<T> item = (DataItem<T>) items.get(accessor);
		// An undefined accessor is added here, while the game's set fails instead.
		if (item == null) { item = new DataItem<>(accessor, value); items.put(accessor, item); item.dirty = true; dirty = true; entity.onSyncedDataUpdated(accessor); return; }
		if (force || !Objects.equals(item.value, value)) { item.value = value; item.dirty = true; dirty = true; entity.onSyncedDataUpdated(accessor); }
	}

	public static class DataItem<T> {
		final EntityDataAccessor<T> accessor; final T initial; T value; boolean dirty;
		DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }
	}
	public record DataValue<T>(EntityDataAccessor<T> accessor, T value) { public int id() { return accessor.id(); } }

	public static class Builder {
		private final SyncedDataHolder entity;
		private final Map<EntityDataAccessor<?>, DataItem<?>> items = new LinkedHashMap<>();
		public Builder(SyncedDataHolder entity) { this.entity = entity; }
		public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
			// Ids have no upper limit here, while the game's define rejects ids above 254.
			if (items.containsKey(accessor)) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
			items.put(accessor, new DataItem<>(accessor, value));
			return this;
		}
		public SynchedEntityData build() { return new SynchedEntityData(entity, items); }
	}
}

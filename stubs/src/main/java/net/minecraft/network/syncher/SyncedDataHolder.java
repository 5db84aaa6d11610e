// Stand-in for the host (Minecraft 26.2): an owner of synced entity data.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
	default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
	default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}

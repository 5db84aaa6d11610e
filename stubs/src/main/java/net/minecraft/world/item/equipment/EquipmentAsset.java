// Stand-in for the host (Minecraft 26.2): marker type for equipment asset keys.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}

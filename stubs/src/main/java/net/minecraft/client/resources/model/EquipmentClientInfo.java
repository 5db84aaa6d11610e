// Stand-in for the host (Minecraft 26.2): client-side equipment asset info (layer types).
package net.minecraft.client.resources.model;

public record EquipmentClientInfo() {
	public enum LayerType {
		HUMANOID, HUMANOID_LEGGINGS, WINGS, WOLF_BODY, HORSE_BODY, LLAMA_BODY, PIG_SADDLE, HAPPY_GHAST_BODY
	}
}

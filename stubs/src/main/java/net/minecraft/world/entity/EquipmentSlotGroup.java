// Stand-in for the host (Minecraft 26.2): groups of equipment slots an attribute modifier applies to.
package net.minecraft.world.entity;

import java.util.List;

public enum EquipmentSlotGroup {
	ANY("any"), MAINHAND("mainhand", EquipmentSlot.MAINHAND), OFFHAND("offhand", EquipmentSlot.OFFHAND), HAND("hand", EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND),
	FEET("feet", EquipmentSlot.FEET), LEGS("legs", EquipmentSlot.LEGS), CHEST("chest", EquipmentSlot.CHEST), HEAD("head", EquipmentSlot.HEAD),
	ARMOR("armor", EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD), BODY("body", EquipmentSlot.BODY);
	private final String name; private final List<EquipmentSlot> slots;
	EquipmentSlotGroup(String name, EquipmentSlot... slots) { this.name = name; this.slots = List.of(slots); }
	public boolean test(EquipmentSlot slot) { return this == ANY || slots.contains(slot); }
	/**
	 * This stub has no SADDLE group, so the SADDLE slot falls to ANY, where the game returns its
	 * own SADDLE group.
	 */
	public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
		return switch (slot) { case MAINHAND -> MAINHAND; case OFFHAND -> OFFHAND; case FEET -> FEET; case LEGS -> LEGS; case CHEST -> CHEST; case HEAD -> HEAD; case BODY -> BODY; default -> ANY; };
	}
}

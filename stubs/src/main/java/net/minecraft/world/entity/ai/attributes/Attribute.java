// Stand-in for the host (Minecraft 26.2): an entity attribute with a default value and a range.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
	private final String descriptionId; private final double defaultValue, minValue, maxValue;
	public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; this.minValue = minValue; this.maxValue = maxValue; }
	public double getDefaultValue() { return defaultValue; }
	public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue); }
	@Override public String toString() { return descriptionId; }
}

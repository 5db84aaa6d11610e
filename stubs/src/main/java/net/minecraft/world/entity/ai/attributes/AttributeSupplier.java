// Stand-in for the host (Minecraft 26.2): default attribute values of an entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/**
 * Holds one default instance per added attribute; createInstance copies that default, or gives
 * null for an attribute never added.
 */
public class AttributeSupplier {
	private final Map<Holder<Attribute>, AttributeInstance> instances;
	AttributeSupplier(Map<Holder<Attribute>, AttributeInstance> instances) { this.instances = Map.copyOf(instances); }
	public AttributeInstance createInstance(Holder<Attribute> attribute) { AttributeInstance t = instances.get(attribute); if (t == null) return null; AttributeInstance i = new AttributeInstance(attribute); i.replaceFrom(t); return i; }
	public static Builder builder() { return new Builder(); }

	public static class Builder {
		private final Map<Holder<Attribute>, AttributeInstance> builder = new LinkedHashMap<>();
		public Builder add(Holder<Attribute> attribute) { builder.put(attribute, new AttributeInstance(attribute)); return this; }
		public Builder add(Holder<Attribute> attribute, double value) { AttributeInstance i = new AttributeInstance(attribute); i.setBaseValue(value); builder.put(attribute, i); return this; }
		public AttributeSupplier build() { return new AttributeSupplier(builder); }
	}
}

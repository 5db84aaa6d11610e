// Stand-in for the host (Fabric API): registers mod key mappings.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	public static final List<KeyMapping> REGISTERED = new ArrayList<>();

	private KeyMappingHelper() {
	}

	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		for (KeyMapping existing : REGISTERED) {
			if (existing.getName().equals(mapping.getName())) throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
		}
		REGISTERED.add(mapping);
		return mapping;
	}
}

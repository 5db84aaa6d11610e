// Stand-in for the host (Minecraft 26.2): Fabric Loader a mod's fabric.mod.json facts.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/**
 * Fabric Loader also declares getDescription and more; this stub keeps only three getters.
 */
public interface ModMetadata {
	String getId();
	String getName();
	Version getVersion();
	static ModMetadata of(String id, String name, String version, String description) { return new Simple(id, name, Version.of(version), description); }
	record Simple(String id, String name, Version version, String description) implements ModMetadata {
		@Override public String getId() { return id; }
		@Override public String getName() { return name; }
		@Override public Version getVersion() { return version; }
	}
}

// Stand-in for the host (Minecraft 26.2): Fabric Loader a loaded mod and where its files are.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
	ModMetadata getMetadata();
	List<Path> getRootPaths();
	static ModContainer of(ModMetadata metadata, List<Path> roots) {
		return new ModContainer() {
			@Override public ModMetadata getMetadata() { return metadata; }
			@Override public List<Path> getRootPaths() { return roots; }
			@Override public String toString() { return metadata.getId(); }
		};
	}
}

// Stand-in for the host (Minecraft 26.2): Fabric Loader main entrypoint of a mod.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
	void onInitialize();
}

// Stand-in for the host (Fabric Loader): the client entrypoint interface.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
	void onInitializeClient();
}

// Stand-in for the host (Minecraft 26.2): registry access given to command registration.
package net.minecraft.commands;

public class CommandBuildContext {
	private final Object registries;
	public CommandBuildContext(Object registries) { this.registries = registries; }
}

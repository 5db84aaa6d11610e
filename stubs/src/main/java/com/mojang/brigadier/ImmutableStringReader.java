// Stand-in for the host (Minecraft 26.2): Brigadier read-only view of a reader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
	String getString();
	int getCursor();
}

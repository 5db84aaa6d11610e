// Stand-in for the host (Minecraft 26.2): Brigadier message text of an exception.
package com.mojang.brigadier;

public interface Message {
	String getString();
}

// Stand-in for the host (Minecraft 26.2): a value with a serialized name (block state property values).
package net.minecraft.util;

public interface StringRepresentable {
}

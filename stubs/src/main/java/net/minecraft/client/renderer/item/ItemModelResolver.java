// Stand-in for the host (Minecraft 26.2): resolves item models for rendering (nothing to resolve here).
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}

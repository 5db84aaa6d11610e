// Stand-in for the host (Minecraft 26.2): collects draw submissions by order (the stand-in draws none).
package net.minecraft.client.renderer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
	OrderedSubmitNodeCollector order(int order);
}

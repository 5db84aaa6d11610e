// Stand-in for the host (Minecraft 26.2): GUI draw calls; they draw nothing, only the GUI size is known.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
	private final int width;
	private final int height;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final List<String> drawnText = new ArrayList<>();

	public GuiGraphicsExtractor(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int guiWidth() { return width; }
	public int guiHeight() { return height; }
	public Matrix3x2fStack pose() { return pose; }
	/** The text drawn so far, in order (nothing is rendered; the launcher's `NAME text` prints it). */
	public List<String> drawnText() { return drawnText; }
	private void drawn(Component text) { if (text != null) drawnText.add(text.getString()); }
	private void drawn(String text) { if (text != null) drawnText.add(text); }
	public void fill(int x1, int y1, int x2, int y2, int color) {}
	public void outline(int x, int y, int width, int height, int color) {}
	public void text(Font font, Component text, int x, int y, int color) { drawn(text); }
	public void text(Font font, Component text, int x, int y, int color, boolean shadow) { drawn(text); }
	public void text(Font font, String text, int x, int y, int color) { drawn(text); }
	public void text(Font font, String text, int x, int y, int color, boolean shadow) { drawn(text); }
	public void centeredText(Font font, Component text, int x, int y, int color) { drawn(text); }
	/**
	 * The whole text is recorded as one entry with no wrapping, while the real method splits it
	 * into lines that fit the given width.
	 */
	public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) { drawn(text); }
	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {}
	public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v, int x, int y, int width, int height) {}
	public void item(ItemStack stack, int x, int y) {}
	public void fakeItem(ItemStack stack, int x, int y) {}
	/**
	 * Does nothing here, while the real method queues the stack's tooltip to draw at the end of
	 * the frame.
	 */
	public void setTooltipForNextFrame(Font font, ItemStack stack, int mouseX, int mouseY) {}
}

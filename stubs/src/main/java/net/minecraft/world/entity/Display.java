// Stand-in for the host (Minecraft 26.2): Display, text/block/item display entities keeping what they show.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
	private Transformation transformation;
	private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
	private Brightness brightnessOverride;
	private float shadowRadius;
	private float viewRange = 1.0F;

	public Display(EntityType<?> type, Level level) { super(type, level); noPhysics = true; }

	/**
	 * These setters keep plain fields here, whereas Minecraft writes display values into synched
	 * entity data that clients read.
	 */
	public void setTransformation(Transformation transformation) { this.transformation = transformation; }
	public void setBillboardConstraints(BillboardConstraints constraints) { this.billboardConstraints = constraints; }
	public void setBrightnessOverride(Brightness brightness) { this.brightnessOverride = brightness; }
	public void setShadowRadius(float radius) { this.shadowRadius = radius; }
	public void setViewRange(float range) { this.viewRange = range; }

	public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

	public static class TextDisplay extends Display {
		public static final byte FLAG_SHADOW = 1, FLAG_SEE_THROUGH = 2, FLAG_USE_DEFAULT_BACKGROUND = 4, FLAG_ALIGN_LEFT = 8, FLAG_ALIGN_RIGHT = 16;
		private Component text = Component.empty();
		private int lineWidth = 200;
		private int backgroundColor = 0x40000000;
		private byte textOpacity = -1;
		private byte flags;

		public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
		public void setText(Component text) { this.text = text; }
		public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }
		public void setBackgroundColor(int color) { this.backgroundColor = color; }
		public void setTextOpacity(byte opacity) { this.textOpacity = opacity; }
		public void setFlags(byte flags) { this.flags = flags; }
	}

	public static class BlockDisplay extends Display {
		private BlockState blockState = Blocks.AIR.defaultBlockState();
		public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
		public void setBlockState(BlockState state) { this.blockState = state; }
	}
}

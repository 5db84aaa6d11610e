// Stand-in for the host (Minecraft 26.2): Display, text/block/item display entities keeping what they show.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Brightness;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
	private Transformation transformation;
	private BillboardConstraints billboardConstraints = BillboardConstraints.FIXED;
	private Brightness brightnessOverride;
	private float shadowRadius;
	private float shadowStrength = 1.0F;
	private float viewRange = 1.0F;
	private int glowColorOverride = -1;

	public Display(EntityType<?> type, Level level) { super(type, level); noPhysics = true; }

	public Transformation getTransformation() { return transformation; }
	public void setTransformation(Transformation transformation) { this.transformation = transformation; }
	public BillboardConstraints getBillboardConstraints() { return billboardConstraints; }
	public void setBillboardConstraints(BillboardConstraints constraints) { this.billboardConstraints = constraints; }
	public Brightness getBrightnessOverride() { return brightnessOverride; }
	public void setBrightnessOverride(Brightness brightness) { this.brightnessOverride = brightness; }
	public float getShadowRadius() { return shadowRadius; }
	public void setShadowRadius(float radius) { this.shadowRadius = radius; }
	public float getShadowStrength() { return shadowStrength; }
	public void setShadowStrength(float strength) { this.shadowStrength = strength; }
	public float getViewRange() { return viewRange; }
	public void setViewRange(float range) { this.viewRange = range; }
	public int getGlowColorOverride() { return glowColorOverride; }
	public void setGlowColorOverride(int color) { this.glowColorOverride = color; }

	public enum BillboardConstraints { FIXED, VERTICAL, HORIZONTAL, CENTER }

	public static class TextDisplay extends Display {
		public static final byte FLAG_SHADOW = 1, FLAG_SEE_THROUGH = 2, FLAG_USE_DEFAULT_BACKGROUND = 4, FLAG_ALIGN_LEFT = 8, FLAG_ALIGN_RIGHT = 16;
		private Component text = Component.empty();
		private int lineWidth = 200;
		private int backgroundColor = 0x40000000;
		private byte textOpacity = -1;
		private byte flags;

		public TextDisplay(EntityType<?> type, Level level) { super(type, level); }
		public Component getText() { return text; }
		public void setText(Component text) { this.text = text; }
		public int getLineWidth() { return lineWidth; }
		public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }
		public int getBackgroundColor() { return backgroundColor; }
		public void setBackgroundColor(int color) { this.backgroundColor = color; }
		public byte getTextOpacity() { return textOpacity; }
		public void setTextOpacity(byte opacity) { this.textOpacity = opacity; }
		public byte getFlags() { return flags; }
		public void setFlags(byte flags) { this.flags = flags; }
	}

	public static class BlockDisplay extends Display {
		private BlockState blockState = Blocks.AIR.defaultBlockState();
		public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }
		public BlockState getBlockState() { return blockState; }
		public void setBlockState(BlockState state) { this.blockState = state; }
	}

	public static class ItemDisplay extends Display {
		private ItemStack itemStack = ItemStack.EMPTY;
		public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }
		public ItemStack getItemStack() { return itemStack; }
		public void setItemStack(ItemStack stack) { this.itemStack = stack; }
	}
}

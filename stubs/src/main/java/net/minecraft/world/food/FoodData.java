// Stand-in for the host (Minecraft 26.2): a player's food and saturation (no hunger ticking).
package net.minecraft.world.food;

public class FoodData {
	private int foodLevel = 20;
	private float saturationLevel = 5.0F, exhaustionLevel;
	public int getFoodLevel() { return foodLevel; }
	public void setFoodLevel(int level) { foodLevel = Math.clamp(level, 0, 20); }
	public float getSaturationLevel() { return saturationLevel; }
	public void setSaturation(float level) { saturationLevel = Math.clamp(level, 0.0F, foodLevel); }
}

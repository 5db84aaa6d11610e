// Stand-in for the host (Minecraft 26.2): a player's food and saturation (no hunger ticking).
package net.minecraft.world.food;

public class FoodData {
	private int foodLevel = 20;
	private float saturationLevel = 5.0F, exhaustionLevel;
	public int getFoodLevel() { return foodLevel; }
	public void setFoodLevel(int level) { foodLevel = Math.clamp(level, 0, 20); }
	public float getSaturationLevel() { return saturationLevel; }
	public void setSaturation(float level) { saturationLevel = Math.clamp(level, 0.0F, foodLevel); }
	public void eat(int food, float saturationModifier) { foodLevel = Math.clamp(foodLevel + food, 0, 20); saturationLevel = Math.clamp(saturationLevel + food * saturationModifier * 2.0F, 0.0F, foodLevel); }
	public boolean needsFood() { return foodLevel < 20; }
	public void addExhaustion(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
	public float getExhaustionLevel() { return exhaustionLevel; }
}

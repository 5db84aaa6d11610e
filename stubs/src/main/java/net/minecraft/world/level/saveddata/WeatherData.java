// Stand-in for the host (Minecraft 26.2): the overworld's weather timers and flags.
package net.minecraft.world.level.saveddata;

public class WeatherData {
	/**
	 * The three timers are stored, but no getter reads them back, unlike the game's weather data.
	 */
	private int clearWeatherTime;
	private int rainTime;
	private int thunderTime;
	private boolean raining;
	private boolean thundering;

	public void setClearWeatherTime(int v) { clearWeatherTime = v; }
	public void setRainTime(int v) { rainTime = v; }
	public void setThunderTime(int v) { thunderTime = v; }
	public boolean isRaining() { return raining; }
	public void setRaining(boolean v) { raining = v; }
	public boolean isThundering() { return thundering; }
	public void setThundering(boolean v) { thundering = v; }
}

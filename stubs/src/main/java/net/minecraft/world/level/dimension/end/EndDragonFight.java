// Stand-in for the host (Minecraft 26.2): the End's dragon fight tracker (remembers the dragon).
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
	private UUID dragonUUID;
	private boolean dragonKilled;
	private boolean previouslyKilled;

	public void updateDragon(EnderDragon dragon) { this.dragonUUID = dragon.getUUID(); this.dragonKilled = false; }
	public void setDragonKilled(EnderDragon dragon) { if (dragon.getUUID().equals(dragonUUID)) { dragonKilled = true; previouslyKilled = true; } }
	public UUID getDragonUUID() { return dragonUUID; }
	public boolean hasPreviouslyKilledDragon() { return previouslyKilled; }
	public boolean isDragonKilled() { return dragonKilled; }
}

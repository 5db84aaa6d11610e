// Stand-in for the host (Minecraft 26.2): the End's dragon fight tracker (remembers the dragon).
package net.minecraft.world.level.dimension.end;

import java.util.UUID;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
	private UUID dragonUUID;
	private boolean dragonKilled;

	public void updateDragon(EnderDragon dragon) { this.dragonUUID = dragon.getUUID(); this.dragonKilled = false; }
}

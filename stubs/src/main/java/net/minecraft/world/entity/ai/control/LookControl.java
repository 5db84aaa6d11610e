// Stand-in for the host (Minecraft 26.2): where a mob wants to look (turns the mob at once).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
	protected final Mob mob;
	private Vec3 wanted;
	public LookControl(Mob mob) { this.mob = mob; }
	public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }
	public void setLookAt(double x, double y, double z) { wanted = new Vec3(x, y, z); mob.lookAt(wanted); mob.setYHeadRot(mob.getYRot()); }
	public void tick() {}
}

// Stand-in for the host (Minecraft 26.2): render state of a player-like avatar (skin and outer layers).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
	public PlayerSkin skin;
	public boolean showHat = true, showJacket = true, showLeftPants = true, showRightPants = true, showLeftSleeve = true, showRightSleeve = true, showCape = true;
}

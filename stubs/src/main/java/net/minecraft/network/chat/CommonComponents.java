// Stand-in for the host (Minecraft 26.2): shared UI texts.
package net.minecraft.network.chat;

public class CommonComponents {
	public static final Component EMPTY = Component.empty();
	/**
	 * The English fallbacks exist only in this stub; the game's constants are plain translatable
	 * keys.
	 */
	public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
	public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");
	public static final Component GUI_BACK = Component.translatableWithFallback("gui.back", "Back");
	public static final Component GUI_YES = Component.translatableWithFallback("gui.yes", "Yes");
	public static final Component GUI_NO = Component.translatableWithFallback("gui.no", "No");
	public static final Component GUI_DISCONNECT = Component.translatableWithFallback("menu.disconnect", "Disconnect");
	public static final Component GUI_RETURN_TO_MENU = Component.translatableWithFallback("menu.returnToMenu", "Save and Quit to Title");

	public static Component disconnectButtonLabel(boolean localServer) { return localServer ? GUI_RETURN_TO_MENU : GUI_DISCONNECT; }
}

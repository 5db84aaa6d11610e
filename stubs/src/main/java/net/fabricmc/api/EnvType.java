// Stand-in for the host (Minecraft 26.2): Fabric Loader physical side.
package net.fabricmc.api;

public enum EnvType { CLIENT, SERVER }

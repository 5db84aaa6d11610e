// Stand-in for the host (Minecraft 26.2): Fabric Loader a mod version.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
	String getFriendlyString();
	static Version of(String text) { return new Simple(text); }
	record Simple(String text) implements Version {
		@Override public String getFriendlyString() { return text; }
		@Override public int compareTo(Version o) { return text.compareTo(o.getFriendlyString()); }
		@Override public String toString() { return text; }
	}
}

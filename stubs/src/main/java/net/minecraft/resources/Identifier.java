// Stand-in for the host (Minecraft 26.2): namespaced id "namespace:path".
package net.minecraft.resources;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class Identifier implements Comparable<Identifier> {
	public static final char NAMESPACE_SEPARATOR = ':';
	public static final String DEFAULT_NAMESPACE = "minecraft";
	public static final StreamCodec<FriendlyByteBuf, Identifier> STREAM_CODEC = StreamCodec.of(FriendlyByteBuf::writeIdentifier, FriendlyByteBuf::readIdentifier);
	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		// Invalid characters throw IllegalArgumentException in this stub, whereas the game throws
		// its own identifier exception type, so tryParse here catches IllegalArgumentException
		// instead.
		if (!isValidNamespace(namespace)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
		if (!isValidPath(path)) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) { return fromNamespaceAndPath(DEFAULT_NAMESPACE, path); }

	public static Identifier parse(String id) {
		int i = id.indexOf(NAMESPACE_SEPARATOR);
		return i < 0 ? withDefaultNamespace(id) : fromNamespaceAndPath(i == 0 ? DEFAULT_NAMESPACE : id.substring(0, i), id.substring(i + 1));
	}

	public static Identifier tryParse(String id) {
		try {
			return id == null ? null : parse(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isValidNamespace(String s) {
		if (s == null || s.isEmpty()) return false;
		for (char c : s.toCharArray()) if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		return true;
	}

	public static boolean isValidPath(String s) {
		if (s == null) return false;
		for (char c : s.toCharArray()) if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) return false;
		return true;
	}

	public String getNamespace() { return namespace; }
	public String getPath() { return path; }

	@Override public String toString() { return namespace + NAMESPACE_SEPARATOR + path; }
	@Override public boolean equals(Object o) { return this == o || o instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path); }
	@Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

	@Override public int compareTo(Identifier other) {
		int c = path.compareTo(other.path);
		return c != 0 ? c : namespace.compareTo(other.namespace);
	}
}

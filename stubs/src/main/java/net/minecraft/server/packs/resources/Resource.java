// Stand-in for the host (Minecraft 26.2): Resource, a resource of a pack that can be opened as a stream.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
	private final String sourcePackId;
	private final IoSupplier<InputStream> streamSupplier;
	public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) { this.sourcePackId = sourcePackId; this.streamSupplier = streamSupplier; }
	public static Resource ofPath(String sourcePackId, Path path) { return new Resource(sourcePackId, () -> Files.newInputStream(path)); }
	public InputStream open() throws IOException { return streamSupplier.get(); }
	public String sourcePackId() { return sourcePackId; }
}

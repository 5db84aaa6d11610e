// Stand-in for the host (Minecraft 26.2): binary NBT reading and writing, plain or gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
	private NbtIo() {}

	public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
		try (InputStream in = Files.newInputStream(file)) { return readCompressed(in, accounter); }
	}

	public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
		return read(in, accounter);
	}

	public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
		Path parent = file.toAbsolutePath().getParent();
		if (parent != null) Files.createDirectories(parent);
		try (OutputStream out = Files.newOutputStream(file)) { writeCompressed(tag, out); }
	}

	public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
		GZIPOutputStream gzip = new GZIPOutputStream(output);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
		write(tag, out);
		out.flush();
		gzip.finish();
	}

	public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
		Tag tag = readUnnamedTag(input, accounter);
		if (tag instanceof CompoundTag compound) return compound;
		throw new IOException("Root tag must be a named compound tag");
	}

	public static void write(CompoundTag tag, DataOutput output) throws IOException { writeUnnamedTag(tag, output); }

	public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
		output.writeByte(tag.getId());
		if (tag.getId() != Tag.TAG_END) {
			output.writeUTF("");
			tag.write(output);
		}
	}

	/**
	 * Read failures propagate as plain IOException in this stub; the game wraps them in a runtime
	 * exception that carries a crash report.
	 */
	private static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
		byte type = input.readByte();
		if (type == Tag.TAG_END) return EndTag.INSTANCE;
		input.readUTF();
		return readTagPayload(type, input, accounter);
	}

	public static Tag readTagPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
		switch (type) {
			case Tag.TAG_END: return EndTag.INSTANCE;
			case Tag.TAG_BYTE: accounter.accountBytes(9); return ByteTag.valueOf(in.readByte());
			case Tag.TAG_SHORT: accounter.accountBytes(10); return ShortTag.valueOf(in.readShort());
			case Tag.TAG_INT: accounter.accountBytes(12); return IntTag.valueOf(in.readInt());
			case Tag.TAG_LONG: accounter.accountBytes(16); return LongTag.valueOf(in.readLong());
			case Tag.TAG_FLOAT: accounter.accountBytes(12); return FloatTag.valueOf(in.readFloat());
			case Tag.TAG_DOUBLE: accounter.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
			case Tag.TAG_BYTE_ARRAY: {
				int n = in.readInt();
				accounter.accountBytes(24L + n);
				byte[] data = new byte[n];
				in.readFully(data);
				return new ByteArrayTag(data);
			}
			case Tag.TAG_STRING: {
				String s = in.readUTF();
				accounter.accountBytes(36L + 2L * s.length());
				return StringTag.valueOf(s);
			}
			case Tag.TAG_LIST: {
				accounter.pushDepth();
				try {
					byte elementType = in.readByte();
					int n = in.readInt();
					if (elementType == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
					accounter.accountBytes(37L + 4L * n);
					List<Tag> list = new ArrayList<>(Math.min(n, 512));
					for (int i = 0; i < n; i++) {
						Tag element = readTagPayload(elementType, in, accounter);
						if (element instanceof CompoundTag c && c.size() == 1 && c.contains("")) element = c.get("");
						list.add(element);
					}
					return new ListTag(list);
				} finally {
					accounter.popDepth();
				}
			}
			case Tag.TAG_COMPOUND: {
				accounter.pushDepth();
				try {
					accounter.accountBytes(48);
					Map<String, Tag> map = new LinkedHashMap<>();
					byte t;
					while ((t = in.readByte()) != Tag.TAG_END) {
						String key = in.readUTF();
						accounter.accountBytes(36L + 2L * key.length());
						map.put(key, readTagPayload(t, in, accounter));
					}
					return new CompoundTag(map);
				} finally {
					accounter.popDepth();
				}
			}
			case Tag.TAG_INT_ARRAY: {
				int n = in.readInt();
				accounter.accountBytes(24L + 4L * n);
				int[] data = new int[n];
				for (int i = 0; i < n; i++) data[i] = in.readInt();
				return new IntArrayTag(data);
			}
			case Tag.TAG_LONG_ARRAY: {
				int n = in.readInt();
				accounter.accountBytes(24L + 8L * n);
				long[] data = new long[n];
				for (int i = 0; i < n; i++) data[i] = in.readLong();
				return new LongArrayTag(data);
			}
			default: throw new IOException("Invalid tag id: " + type);
		}
	}
}

// Stand-in for the host (Minecraft 26.2): game byte buffer over a netty ByteBuf (VarInt, UTF, UUID ... encoding).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf {
	public static final int MAX_STRING_LENGTH = 32767;
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) { this.source = source; }
	public FriendlyByteBuf() { this(Unpooled.buffer()); }

	public ByteBuf unwrap() { return source; }
	public ByteBuf source() { return source; }

	public static int getVarIntSize(int value) {
		for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
		return 5;
	}

	public FriendlyByteBuf writeVarInt(int value) {
		while ((value & -128) != 0) { source.writeByte(value & 127 | 128); value >>>= 7; }
		source.writeByte(value);
		return this;
	}

	public int readVarInt() {
		int value = 0, shift = 0;
		byte b;
		do {
			b = source.readByte();
			value |= (b & 127) << shift;
			shift += 7;
			if (shift > 35) throw new IllegalStateException("VarInt too big");
		} while ((b & 128) != 0);
		return value;
	}

	public FriendlyByteBuf writeVarLong(long value) {
		while ((value & -128L) != 0L) { source.writeByte((int) (value & 127L) | 128); value >>>= 7; }
		source.writeByte((int) value);
		return this;
	}

	public long readVarLong() {
		long value = 0L;
		int shift = 0;
		byte b;
		do {
			b = source.readByte();
			value |= (long) (b & 127) << shift;
			shift += 7;
			if (shift > 70) throw new IllegalStateException("VarLong too big");
		} while ((b & 128) != 0);
		return value;
	}

	public FriendlyByteBuf writeUtf(String value) { return writeUtf(value, MAX_STRING_LENGTH); }

	public FriendlyByteBuf writeUtf(String value, int maxLength) {
		if (value.length() > maxLength) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
		writeVarInt(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

	public String readUtf(int maxLength) {
		int length = readVarInt();
		if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
		if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
		byte[] bytes = new byte[length];
		source.readBytes(bytes);
		String s = new String(bytes, StandardCharsets.UTF_8);
		if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
		return s;
	}

	public FriendlyByteBuf writeUUID(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
	public UUID readUUID() { return new UUID(source.readLong(), source.readLong()); }

	public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
	public boolean readBoolean() { return source.readBoolean(); }
	public FriendlyByteBuf writeByte(int value) { source.writeByte(value); return this; }
	public byte readByte() { return source.readByte(); }
	public short readUnsignedByte() { return source.readUnsignedByte(); }
	public FriendlyByteBuf writeShort(int value) { source.writeShort(value); return this; }
	public short readShort() { return source.readShort(); }
	public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
	public int readInt() { return source.readInt(); }
	public FriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }
	public long readLong() { return source.readLong(); }
	public FriendlyByteBuf writeFloat(float value) { source.writeFloat(value); return this; }
	public float readFloat() { return source.readFloat(); }
	public FriendlyByteBuf writeDouble(double value) { source.writeDouble(value); return this; }
	public double readDouble() { return source.readDouble(); }
	public FriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }
	public FriendlyByteBuf readBytes(byte[] target) { source.readBytes(target); return this; }

	public FriendlyByteBuf writeByteArray(byte[] bytes) { writeVarInt(bytes.length); source.writeBytes(bytes); return this; }
	public byte[] readByteArray() { byte[] b = new byte[readVarInt()]; source.readBytes(b); return b; }

	public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
	public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

	public FriendlyByteBuf writeBlockPos(BlockPos pos) { source.writeLong(pos.asLong()); return this; }
	public BlockPos readBlockPos() { return BlockPos.of(source.readLong()); }

	public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
	public Identifier readIdentifier() { return Identifier.parse(readUtf(MAX_STRING_LENGTH)); }

	public <T> void writeCollection(Collection<T> values, BiConsumer<? super FriendlyByteBuf, T> writer) {
		writeVarInt(values.size());
		for (T v : values) writer.accept(this, v);
	}

	public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<? super FriendlyByteBuf, T> reader) {
		int n = readVarInt();
		C c = factory.apply(n);
		for (int i = 0; i < n; i++) c.add(reader.apply(this));
		return c;
	}

	public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }

	public <T> void writeOptional(Optional<T> value, BiConsumer<? super FriendlyByteBuf, T> writer) {
		writeBoolean(value.isPresent());
		value.ifPresent(v -> writer.accept(this, v));
	}

	public <T> Optional<T> readOptional(Function<? super FriendlyByteBuf, T> reader) { return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty(); }

	public FriendlyByteBuf writeNbt(CompoundTag tag) {
		if (tag == null) { source.writeByte(0); return this; }
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			NbtIo.writeAnyTag(tag, new DataOutputStream(bytes));
			source.writeBytes(bytes.toByteArray());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	public CompoundTag readNbt() {
		byte[] rest = new byte[source.readableBytes()];
		source.getBytes(source.readerIndex(), rest);
		if (rest.length == 0 || rest[0] == 0) { if (rest.length > 0) source.skipBytes(1); return null; }
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(rest);
			CompoundTag tag = (CompoundTag) NbtIo.readAnyTag(new DataInputStream(in), NbtAccounter.unlimitedHeap());
			source.skipBytes(rest.length - in.available());
			return tag;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int readableBytes() { return source.readableBytes(); }
	public boolean isReadable() { return source.isReadable(); }
	public int readerIndex() { return source.readerIndex(); }
	public FriendlyByteBuf readerIndex(int index) { source.readerIndex(index); return this; }
	public int writerIndex() { return source.writerIndex(); }
	public FriendlyByteBuf writerIndex(int index) { source.writerIndex(index); return this; }
	public FriendlyByteBuf clear() { source.clear(); return this; }
	public FriendlyByteBuf skipBytes(int length) { source.skipBytes(length); return this; }
	public boolean release() { return source.release(); }
}

// Stand-in for the host (Minecraft 26.2): game byte buffer over a netty ByteBuf (VarInt, UTF, UUID ... encoding).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.resources.Identifier;

/**
 * Wraps netty's ByteBuf rather than extending it, unlike the game's FriendlyByteBuf, which is
 * itself a ByteBuf delegating to its source; so only the methods shown here exist, and raw buffer
 * access goes through source().
 */
public class FriendlyByteBuf {
	public static final int MAX_STRING_LENGTH = 32767;
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source) { this.source = source; }
	public FriendlyByteBuf() { this(Unpooled.buffer()); }

	public ByteBuf source() { return source; }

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

	/**
	 * This stub does not check readable bytes before reading the string body, so a short buffer
	 * fails with netty's out-of-bounds error rather than the game's own "not enough bytes" decoder
	 * error.
	 */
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
	public FriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
	public int readInt() { return source.readInt(); }
	public FriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }
	public long readLong() { return source.readLong(); }
	public FriendlyByteBuf writeFloat(float value) { source.writeFloat(value); return this; }
	public float readFloat() { return source.readFloat(); }
	public FriendlyByteBuf writeDouble(double value) { source.writeDouble(value); return this; }
	public double readDouble() { return source.readDouble(); }


	public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
	public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }


	public FriendlyByteBuf writeIdentifier(Identifier id) { return writeUtf(id.toString()); }
	public Identifier readIdentifier() { return Identifier.parse(readUtf(MAX_STRING_LENGTH)); }

	public int readableBytes() { return source.readableBytes(); }
}

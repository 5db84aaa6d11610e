// Stand-in for the host (Minecraft 26.2): a named binary tag value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public interface Tag {
	byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_BYTE_ARRAY = 7,
		TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

	byte getId();
	Tag copy();
	void write(DataOutput output) throws IOException;

	default Optional<String> asString() { return Optional.empty(); }
	default Optional<Number> asNumber() { return Optional.empty(); }
	default Optional<Integer> asInt() { return asNumber().map(Number::intValue); }
	default Optional<Long> asLong() { return asNumber().map(Number::longValue); }
	default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }
	default Optional<Boolean> asBoolean() { return asNumber().map(n -> n.byteValue() != 0); }
	default Optional<CompoundTag> asCompound() { return Optional.empty(); }
}

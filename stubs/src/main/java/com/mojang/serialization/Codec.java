// Stand-in for the host (Minecraft 26.2): DataFixerUpper converts values to and from a data format through a JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Every value goes through a JSON tree and Codec.of takes plain functions, unlike DataFixerUpper,
 * whose codecs work through the format's DynamicOps directly; here a decoder that returns null
 * also gives an error.
 */
public interface Codec<A> {
	DataResult<JsonElement> encodeJson(A input);
	DataResult<A> decodeJson(JsonElement json);
	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encodeJson(input).map(ops::fromJson); }
	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		try { return decodeJson(ops.toJson(input)); }
		catch (RuntimeException e) { return DataResult.error(() -> String.valueOf(e.getMessage())); }
	}
	static <A> Codec<A> of(Function<A, JsonElement> encoder, Function<JsonElement, A> decoder) {
		return new Codec<>() {
			@Override public DataResult<JsonElement> encodeJson(A input) {
				try { return DataResult.success(encoder.apply(input)); }
				catch (RuntimeException e) { return DataResult.error(() -> "Could not encode " + input + ": " + e.getMessage()); }
			}
			@Override public DataResult<A> decodeJson(JsonElement json) {
				try {
					A value = decoder.apply(json);
					return value == null ? DataResult.error(() -> "Could not decode " + json) : DataResult.success(value);
				} catch (RuntimeException e) { return DataResult.error(() -> "Could not decode " + json + ": " + e.getMessage()); }
			}
		};
	}
	static <A> Codec<A> unit(A value) { return unit(() -> value); }
	static <A> Codec<A> unit(Supplier<A> value) { return of(a -> new JsonObject(), json -> value.get()); }
	Codec<String> STRING = of(JsonPrimitive::new, JsonElement::getAsString);
	Codec<Integer> INT = of(JsonPrimitive::new, JsonElement::getAsInt);
	Codec<Long> LONG = of(JsonPrimitive::new, JsonElement::getAsLong);
	Codec<Float> FLOAT = of(JsonPrimitive::new, JsonElement::getAsFloat);
	Codec<Double> DOUBLE = of(JsonPrimitive::new, JsonElement::getAsDouble);
	Codec<Boolean> BOOL = of(JsonPrimitive::new, JsonElement::getAsBoolean);
}

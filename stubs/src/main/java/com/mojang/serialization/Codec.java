// Stand-in for the host (Minecraft 26.2): DataFixerUpper converts values to and from a data format through a JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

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
	default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		Codec<A> self = this;
		return new Codec<>() {
			@Override public DataResult<JsonElement> encodeJson(S input) { return self.encodeJson(from.apply(input)); }
			@Override public DataResult<S> decodeJson(JsonElement json) { return self.decodeJson(json).map(to); }
		};
	}
	default Codec<List<A>> listOf() {
		Codec<A> self = this;
		return new Codec<>() {
			@Override public DataResult<JsonElement> encodeJson(List<A> input) {
				JsonArray array = new JsonArray();
				for (A a : input) { DataResult<JsonElement> r = self.encodeJson(a); if (r.isError()) return DataResult.error(() -> r.error().orElse("")); array.add(r.getOrThrow()); }
				return DataResult.success(array);
			}
			@Override public DataResult<List<A>> decodeJson(JsonElement json) {
				if (!json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
				List<A> list = new ArrayList<>();
				for (JsonElement e : json.getAsJsonArray()) { DataResult<A> r = self.decodeJson(e); if (r.isError()) return DataResult.error(() -> r.error().orElse("")); list.add(r.getOrThrow()); }
				return DataResult.success(list);
			}
		};
	}
	default MapCodec<A> fieldOf(String name) {
		Codec<A> self = this;
		return MapCodec.of(
			(value, object) -> object.add(name, self.encodeJson(value).getOrThrow()),
			object -> { JsonElement e = object.get(name); if (e == null || e instanceof JsonNull) throw new IllegalStateException("No key " + name); return self.decodeJson(e).getOrThrow(); });
	}
}

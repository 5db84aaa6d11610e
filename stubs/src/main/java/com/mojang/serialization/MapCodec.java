// Stand-in for the host (Minecraft 26.2): DataFixerUpper converts values to and from the fields of a map (JSON object).
package com.mojang.serialization;

import com.google.gson.JsonObject;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Reads and writes a JsonObject directly and decoding gives no DataResult, unlike DataFixerUpper,
 * which works through DynamicOps.
 */
public abstract class MapCodec<A> {
	public abstract void encodeInto(A input, JsonObject object);
	public abstract A decodeFrom(JsonObject object);
	public static <A> MapCodec<A> of(BiConsumer<A, JsonObject> encoder, Function<JsonObject, A> decoder) {
		return new MapCodec<>() {
			@Override public void encodeInto(A input, JsonObject object) { encoder.accept(input, object); }
			@Override public A decodeFrom(JsonObject object) { return decoder.apply(object); }
		};
	}
	public static <A> MapCodec<A> unit(Supplier<A> value) { return of((a, object) -> {}, object -> value.get()); }
	public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
		MapCodec<A> self = this;
		return of((value, object) -> self.encodeInto(from.apply(value), object), object -> to.apply(self.decodeFrom(object)));
	}
}

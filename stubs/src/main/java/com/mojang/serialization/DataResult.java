// Stand-in for the host (Minecraft 26.2): DataFixerUpper a decoded or encoded value, or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Errors here never carry a partial value, so resultOrPartial returns empty on every error, unlike
 * DataFixerUpper, whose errors can hold one.
 */
public final class DataResult<R> {
	private final R value;
	private final Supplier<String> error;
	private final boolean hasValue;
	private DataResult(R value, Supplier<String> error, boolean hasValue) { this.value = value; this.error = error; this.hasValue = hasValue; }
	public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null, true); }
	public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message, false); }
	public Optional<R> resultOrPartial(Consumer<String> onError) {
		if (error != null) onError.accept(error.get());
		return hasValue ? Optional.ofNullable(value) : Optional.empty();
	}
	public R getOrThrow() { return getOrThrow(IllegalStateException::new); }
	public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
		if (error != null) throw exceptionSupplier.apply(error.get());
		return value;
	}
	public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
		return new DataResult<>(hasValue ? function.apply(value) : null, error, hasValue);
	}
	@Override public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']"; }
}

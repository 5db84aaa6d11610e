// Stand-in for the host (Minecraft 26.2): DataFixerUpper a decoded or encoded value, or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R value;
	private final Supplier<String> error;
	private final boolean hasValue;
	private DataResult(R value, Supplier<String> error, boolean hasValue) { this.value = value; this.error = error; this.hasValue = hasValue; }
	public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null, true); }
	public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message, false); }
	public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, message, true); }
	public boolean isSuccess() { return error == null; }
	public boolean isError() { return error != null; }
	public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
	public Optional<String> error() { return error == null ? Optional.empty() : Optional.of(error.get()); }
	public Optional<R> resultOrPartial(Consumer<String> onError) {
		if (error != null) onError.accept(error.get());
		return hasValue ? Optional.ofNullable(value) : Optional.empty();
	}
	public Optional<R> resultOrPartial() { return hasValue ? Optional.ofNullable(value) : Optional.empty(); }
	public R getOrThrow() { return getOrThrow(IllegalStateException::new); }
	public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
		if (error != null) throw exceptionSupplier.apply(error.get());
		return value;
	}
	public R getPartialOrThrow() {
		if (!hasValue) throw new IllegalStateException(error.get());
		return value;
	}
	public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
		return new DataResult<>(hasValue ? function.apply(value) : null, error, hasValue);
	}
	public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
		if (!hasValue) return new DataResult<>(null, error, false);
		DataResult<T> next = function.apply(value);
		return error == null ? next : new DataResult<>(next.value, next.error == null ? error : () -> error.get() + "; " + next.error.get(), next.hasValue);
	}
	public DataResult<R> ifSuccess(Consumer<? super R> consumer) { if (isSuccess()) consumer.accept(value); return this; }
	public DataResult<R> ifError(Consumer<String> consumer) { if (error != null) consumer.accept(error.get()); return this; }
	@Override public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']"; }
}

// Stand-in for the host (Minecraft 26.2): Fabric API event holding listeners and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class Event<T> {
	private final Class<? super T> type;
	private final Function<T[], T> invokerFactory;
	private final List<T> listeners = new ArrayList<>();
	protected volatile T invoker;
	public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
		this.type = type; this.invokerFactory = invokerFactory; rebuild();
	}
	@SuppressWarnings("unchecked")
	private void rebuild() { invoker = invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, 0))); }
	public final T invoker() { return invoker; }
	/**
	 * Listeners run in registration order; unlike Fabric API, this stub has no phase-ordered
	 * registration.
	 */
	public synchronized void register(T listener) {
		if (listener == null) throw new NullPointerException("Tried to register a null listener");
		listeners.add(listener); rebuild();
	}
}

// Stand-in for GeckoLib 5: a typed key for render data.
package com.geckolib.constant.dataticket;

/**
 * Compared by identity in this stub; GeckoLib's tickets are equal by id and type.
 */
public final class DataTicket<D> {
	private final String id;
	private final Class<? extends D> objectType;

	private DataTicket(String id, Class<? extends D> objectType) {
		this.id = id;
		this.objectType = objectType;
	}

	public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) { return new DataTicket<>(id, objectType); }

	@Override public String toString() { return "DataTicket{" + id + "}"; }
}

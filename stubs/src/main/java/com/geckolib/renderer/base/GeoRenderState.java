// Stand-in for GeckoLib 5: a render state that carries GeckoLib data by ticket.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;
import java.util.Map;

public interface GeoRenderState {
	Map<DataTicket<?>, Object> getDataMap();

	default <D> void addGeckolibData(DataTicket<D> ticket, D data) { getDataMap().put(ticket, data); }

	@SuppressWarnings("unchecked")
	default <D> D getGeckolibData(DataTicket<D> ticket) { return (D) getDataMap().get(ticket); }

	default boolean hasGeckolibData(DataTicket<?> ticket) { return getDataMap().containsKey(ticket); }
}

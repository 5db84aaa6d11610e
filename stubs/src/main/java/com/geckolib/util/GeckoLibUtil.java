// Stand-in for GeckoLib 5: helpers (instance cache creation).
package com.geckolib.util;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
	private GeckoLibUtil() {
	}

	/**
	 * Always one plain cache here; GeckoLib gives entities and block entities a per-instance cache
	 * and other animatables a singleton cache.
	 */
	public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) { return new AnimatableInstanceCache(animatable); }
}

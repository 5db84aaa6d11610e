// Stand-in for GeckoLib 5: something with animation controllers and an instance cache.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

public interface GeoAnimatable {
	void registerControllers(AnimatableManager.ControllerRegistrar controllers);

	AnimatableInstanceCache getAnimatableInstanceCache();

	/**
	 * Always 0 in this stub, while GeckoLib's entities and block entities report a running tick
	 * count.
	 */
	default double getTick(Object object) { return 0.0; }

	default void triggerAnim(String controllerName, String animName) {
		getAnimatableInstanceCache().getManagerForId(0L).tryTriggerAnimation(controllerName, animName);
	}

	default void stopTriggeredAnim(String controllerName, String animName) {
		getAnimatableInstanceCache().getManagerForId(0L).stopTriggeredAnimation(controllerName, animName);
	}
}

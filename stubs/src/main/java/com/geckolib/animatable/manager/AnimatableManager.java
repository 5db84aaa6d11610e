// Stand-in for GeckoLib 5: the animation controllers of one animatable instance.
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnimatableManager<T extends GeoAnimatable> {
	private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public AnimatableManager(GeoAnimatable animatable) {
		ControllerRegistrar registrar = new ControllerRegistrar();
		animatable.registerControllers(registrar);
		registrar.controllers.forEach((name, controller) -> controllers.put(name, (AnimationController<T>) controller));
	}

	public void tryTriggerAnimation(String controllerName, String animName) {
		if (controllerName == null) {
			for (AnimationController<T> controller : controllers.values()) if (controller.tryTriggerAnimation(animName)) return;
			return;
		}
		AnimationController<T> controller = controllers.get(controllerName);
		if (controller != null) controller.tryTriggerAnimation(animName);
	}

	/**
	 * In this stub animName is ignored and a null controllerName stops nothing, while GeckoLib
	 * matches the triggered animation's name and treats a null controller as every controller.
	 */
	public void stopTriggeredAnimation(String controllerName, String animName) {
		AnimationController<T> controller = controllers.get(controllerName);
		if (controller != null) controller.stopTriggeredAnimation();
	}

	public static final class ControllerRegistrar {
		private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

		public ControllerRegistrar add(AnimationController<?> controller) {
			controllers.put(controller.getName(), controller);
			return this;
		}
	}
}

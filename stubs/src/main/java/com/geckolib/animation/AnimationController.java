// Stand-in for GeckoLib 5: a named controller choosing animations through a state handler.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import java.util.HashMap;
import java.util.Map;

public class AnimationController<T extends GeoAnimatable> {
	private final String name;
	private final int transitionTicks;
	/**
	 * The handler is stored but never called in this stub, and the transition ticks are never
	 * used; GeckoLib calls the handler on each animation update to pick the animation.
	 */
	private final AnimationStateHandler<T> stateHandler;
	private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
	private RawAnimation currentAnimation;
	private RawAnimation triggeredAnimation;
	private String triggeredName;
	private float animationSpeed = 1.0F;

	public AnimationController(String name, AnimationStateHandler<T> stateHandler) {
		this(name, 0, stateHandler);
	}

	public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
		this.name = name;
		this.transitionTicks = transitionTicks;
		this.stateHandler = stateHandler;
	}

	public String getName() { return name; }

	public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
		triggerableAnimations.put(name, animation);
		return this;
	}

	public boolean tryTriggerAnimation(String animName) {
		RawAnimation animation = triggerableAnimations.get(animName);
		if (animation == null) return false;
		triggeredName = animName;
		triggeredAnimation = animation;
		currentAnimation = animation;
		return true;
	}

	public void stopTriggeredAnimation() {
		triggeredName = null;
		triggeredAnimation = null;
	}

	public void setAnimation(RawAnimation animation) { if (triggeredAnimation == null) currentAnimation = animation; }
	public void setAnimationSpeed(float speed) { animationSpeed = speed; }

	public void reset() {
		currentAnimation = null;
		stopTriggeredAnimation();
	}

	@FunctionalInterface
	public interface AnimationStateHandler<A extends GeoAnimatable> {
		PlayState handle(AnimationTest<A> state);
	}
}

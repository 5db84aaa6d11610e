// Stand-in for GeckoLib 5: what a controller's state handler sees each frame.
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

public record AnimationTest<T extends GeoAnimatable>(T animatable, AnimationController<T> controller, boolean isMoving, float partialTick) {
	public PlayState setAndContinue(RawAnimation animation) {
		controller.setAnimation(animation);
		return PlayState.CONTINUE;
	}

	public void setControllerSpeed(float speed) { controller.setAnimationSpeed(speed); }
}

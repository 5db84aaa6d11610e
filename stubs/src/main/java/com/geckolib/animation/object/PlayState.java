// Stand-in for GeckoLib 5: whether a controller keeps playing.
package com.geckolib.animation.object;

public enum PlayState {
	CONTINUE, STOP
}

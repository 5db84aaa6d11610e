// Stand-in for GeckoLib 5: a chain of named animation stages (play once, loop, hold).
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
	private final List<Stage> stages = new ArrayList<>();

	private RawAnimation() {
	}

	public static RawAnimation begin() { return new RawAnimation(); }

	public RawAnimation thenPlay(String animation) { stages.add(new Stage(animation, LoopType.PLAY_ONCE)); return this; }
	public RawAnimation thenLoop(String animation) { stages.add(new Stage(animation, LoopType.LOOP)); return this; }

	@Override
	public boolean equals(Object other) { return other instanceof RawAnimation raw && raw.stages.equals(stages); }

	@Override
	public int hashCode() { return stages.hashCode(); }

	@Override
	public String toString() { return "RawAnimation" + stages; }

	/**
	 * No builder in this stub makes HOLD_ON_LAST_FRAME stages; GeckoLib's thenPlayAndHold and
	 * thenWait are absent.
	 */
	public enum LoopType {
		PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME
	}

	public record Stage(String animationName, LoopType loopType) {
	}
}

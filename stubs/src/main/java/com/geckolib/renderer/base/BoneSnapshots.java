// Stand-in for GeckoLib 5: per-pass transforms of named bones.
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class BoneSnapshots {
	private final Map<String, BoneSnapshot> bones = new LinkedHashMap<>();

	/**
	 * Nothing fills the map here, so the consumer never runs; GeckoLib holds one snapshot per
	 * model bone.
	 */
	public void ifPresent(String name, Consumer<BoneSnapshot> consumer) {
		BoneSnapshot bone = bones.get(name);
		if (bone != null) consumer.accept(bone);
	}

	public static final class BoneSnapshot {
		private final String name;
		private float rotX, rotY, rotZ, posX, posY, posZ, scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;

		public BoneSnapshot(String name) { this.name = name; }

		public BoneSnapshot setRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; return this; }
		public BoneSnapshot setTranslation(float x, float y, float z) { posX = x; posY = y; posZ = z; return this; }
	}
}

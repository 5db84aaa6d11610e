// Stand-in for GeckoLib 5: per-pass transforms of named bones.
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public final class BoneSnapshots {
	private final Map<String, BoneSnapshot> bones = new LinkedHashMap<>();

	public BoneSnapshot add(String name) { return bones.computeIfAbsent(name, BoneSnapshot::new); }
	public Optional<BoneSnapshot> get(String name) { return Optional.ofNullable(bones.get(name)); }
	public void ifPresent(String name, Consumer<BoneSnapshot> consumer) {
		BoneSnapshot bone = bones.get(name);
		if (bone != null) consumer.accept(bone);
	}
	public Map<String, BoneSnapshot> all() { return bones; }

	public static final class BoneSnapshot {
		private final String name;
		private float rotX, rotY, rotZ, posX, posY, posZ, scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;

		public BoneSnapshot(String name) { this.name = name; }

		public String name() { return name; }
		public BoneSnapshot setRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; return this; }
		public BoneSnapshot setTranslation(float x, float y, float z) { posX = x; posY = y; posZ = z; return this; }
		public BoneSnapshot setScale(float x, float y, float z) { scaleX = x; scaleY = y; scaleZ = z; return this; }
		public float rotX() { return rotX; }
		public float rotY() { return rotY; }
		public float rotZ() { return rotZ; }
		public float posX() { return posX; }
		public float posY() { return posY; }
		public float posZ() { return posZ; }
		public float scaleX() { return scaleX; }
		public float scaleY() { return scaleY; }
		public float scaleZ() { return scaleZ; }
	}
}

// Stand-in for the host (Minecraft 26.2): an affine transform (translation, left rotation, scale, right rotation).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
	private final Vector3f translation;
	private final Quaternionf leftRotation;
	private final Vector3f scale;
	private final Quaternionf rightRotation;

	public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
		this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
		this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
		this.scale = scale == null ? new Vector3f(1.0F, 1.0F, 1.0F) : new Vector3f(scale);
		this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
	}


	@Override
	public boolean equals(Object other) {
		return other instanceof Transformation that && translation.equals(that.translation) && leftRotation.equals(that.leftRotation)
				&& scale.equals(that.scale) && rightRotation.equals(that.rightRotation);
	}

	@Override
	public int hashCode() { return java.util.Objects.hash(translation, leftRotation, scale, rightRotation); }

	@Override
	public String toString() { return "Transformation[" + translation + ", " + leftRotation + ", " + scale + ", " + rightRotation + "]"; }
}

// Stand-in for the host (Minecraft 26.2): a filter/cast of entities by class or type.
package net.minecraft.world.level.entity;


public interface EntityTypeTest<B, T extends B> {
	static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
		return new EntityTypeTest<>() {
			@Override public T tryCast(B entity) { return clazz.isInstance(entity) ? clazz.cast(entity) : null; }
			@Override public Class<? extends B> getBaseClass() { return clazz; }
		};
	}
	T tryCast(B entity);
	Class<? extends B> getBaseClass();
}

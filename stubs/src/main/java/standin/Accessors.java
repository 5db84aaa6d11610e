// Stand-in for the host: Mixin's accessor interfaces (@Accessor, @Invoker) for the objects the launcher creates, as a subclass generated at runtime with ASM.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Mixin weaves each accessor interface into its target class. The stand-in weaves nothing, so for the classes the launcher
 * itself creates (the server, its player list) it defines a subclass of the target, in the target's package, that
 * implements every accessor interface listed in the mixin configs for that target: an @Accessor reads or writes the
 * field, an @Invoker calls the method.
 */
public final class Accessors {
	private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
	private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
	private static final String INVOKER = "Lorg/spongepowered/asm/mixin/gen/Invoker;";
	/** Target class name -> accessor interfaces (method name + descriptor -> [annotation, value]). */
	private static final Map<String, Map<Class<?>, Map<String, String[]>>> BY_TARGET = new HashMap<>();
	private static final Map<Class<?>, Class<?>> WOVEN = new HashMap<>();
	/** Target class name -> mixin classes that add interfaces (with their method bodies) to it. */
	private static final Map<String, List<Class<?>>> IMPLEMENTING = new HashMap<>();
	private static final Map<Class<?>, Class<?>> MERGED = new HashMap<>();

	private Accessors() {}

	/** Reads a listed mixin class; an interface whose @Mixin names targets and whose methods carry @Accessor/@Invoker is kept. */
	static synchronized void scan(ClassLoader loader, Class<?> mixin) throws IOException {
		if (!mixin.isInterface() && mixin.getInterfaces().length == 0) return;
		InputStream in = loader.getResourceAsStream(mixin.getName().replace('.', '/') + ".class");
		if (in == null) return;
		List<String> targets = new ArrayList<>();
		Map<String, String[]> methods = new LinkedHashMap<>();
		try (in) {
			new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
				@Override public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
					if (!MIXIN.equals(desc)) return null;
					return new AnnotationVisitor(Opcodes.ASM9) {
						@Override public AnnotationVisitor visitArray(String name) {
							return new AnnotationVisitor(Opcodes.ASM9) {
								@Override public void visit(String n, Object value) {
									if (value instanceof Type type) targets.add(type.getClassName());
									else if (value instanceof String s) targets.add(s.replace('/', '.'));
								}
							};
						}
					};
				}
				@Override public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
					return new MethodVisitor(Opcodes.ASM9) {
						@Override public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
							if (!ACCESSOR.equals(annotation) && !INVOKER.equals(annotation)) return null;
							String[] entry = {annotation, ""};
							methods.put(name + desc, entry);
							return new AnnotationVisitor(Opcodes.ASM9) {
								@Override public void visit(String n, Object value) { if ("value".equals(n)) entry[1] = (String) value; }
							};
						}
					};
				}
			}, ClassReader.SKIP_CODE);
		}
		if (!mixin.isInterface()) { for (String target : targets) IMPLEMENTING.computeIfAbsent(target, t -> new ArrayList<>()).add(mixin); return; }
		if (methods.isEmpty()) return;
		for (String target : targets) BY_TARGET.computeIfAbsent(target, t -> new LinkedHashMap<>()).put(mixin, methods);
	}

	/** Creates the target through the constructor that takes these arguments, as the woven subclass when accessors target it. */
	public static <T> T create(Class<T> target, Class<?>[] parameterTypes, Object... args) {
		try {
			Class<?> type = merged(target, woven(target));
			return target.cast(type.getDeclaredConstructor(parameterTypes).newInstance(args));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + target.getName(), e);
		}
	}

	static synchronized Class<?> woven(Class<?> target) throws ReflectiveOperationException {
		Map<Class<?>, Map<String, String[]>> interfaces = BY_TARGET.get(target.getName());
		if (interfaces == null || interfaces.isEmpty()) return target;
		Class<?> known = WOVEN.get(target);
		if (known != null) return known;
		String owner = Type.getInternalName(target);
		String name = owner + "$StandInAccessors";
		String[] names = interfaces.keySet().stream().map(Type::getInternalName).toArray(String[]::new);
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, owner, names);
		for (Constructor<?> constructor : target.getDeclaredConstructors()) {
			if (Modifier.isPrivate(constructor.getModifiers())) continue;
			String desc = Type.getConstructorDescriptor(constructor);
			MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", desc, null, null);
			mv.visitCode();
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			loadArguments(mv, Type.getArgumentTypes(desc));
			mv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", desc, false);
			mv.visitInsn(Opcodes.RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		for (Map<String, String[]> methods : interfaces.values()) {
			for (Map.Entry<String, String[]> entry : methods.entrySet()) {
				String key = entry.getKey();
				int paren = key.indexOf('(');
				String method = key.substring(0, paren), desc = key.substring(paren);
				// Each @Accessor and @Invoker becomes a public instance method that reaches the
				// field or method through this object, so static accessors, static invokers and
				// constructor invokers, which Mixin also supports, get no working body here.
				MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, method, desc, null, null);
				mv.visitCode();
				Type[] args = Type.getArgumentTypes(desc);
				Type returns = Type.getReturnType(desc);
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				loadArguments(mv, args);
				if (ACCESSOR.equals(entry.getValue()[0])) {
					String fieldName = entry.getValue()[1].isEmpty() ? strip(method, "get", "is", "set") : entry.getValue()[1];
					Field field = field(target, fieldName);
					String fieldDesc = Type.getDescriptor(field.getType());
					String fieldOwner = Type.getInternalName(field.getDeclaringClass());
					if (args.length == 0) {
						mv.visitFieldInsn(Opcodes.GETFIELD, fieldOwner, fieldName, fieldDesc);
						if (returns.getSort() >= Type.ARRAY && !returns.getDescriptor().equals(fieldDesc)) mv.visitTypeInsn(Opcodes.CHECKCAST, returns.getInternalName());
					} else {
						mv.visitFieldInsn(Opcodes.PUTFIELD, fieldOwner, fieldName, fieldDesc);
					}
				} else {
					String methodName = entry.getValue()[1].isEmpty() ? strip(method, "call", "invoke") : entry.getValue()[1];
					Method invoked = method(target, methodName, args);
					String invokedDesc = Type.getMethodDescriptor(invoked);
					mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(invoked.getDeclaringClass()), methodName, invokedDesc, false);
					Type invokedReturn = Type.getReturnType(invokedDesc);
					if (returns.getSort() == Type.VOID && invokedReturn.getSort() != Type.VOID) mv.visitInsn(invokedReturn.getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
					else if (returns.getSort() >= Type.ARRAY && !returns.equals(invokedReturn)) mv.visitTypeInsn(Opcodes.CHECKCAST, returns.getInternalName());
				}
				mv.visitInsn(returns.getOpcode(Opcodes.IRETURN));
				mv.visitMaxs(0, 0);
				mv.visitEnd();
			}
		}
		cw.visitEnd();
		Class<?> type = MethodHandles.privateLookupIn(target, MethodHandles.lookup()).defineClass(cw.toByteArray());
		WOVEN.put(target, type);
		return type;
	}

	/** A mixin class that implements interfaces on a target (or a superclass of it): a subclass holding the mixin's own members. */
	static synchronized Class<?> merged(Class<?> target, Class<?> base) throws ReflectiveOperationException {
		Class<?> known = MERGED.get(target);
		if (known != null) return known;
		Class<?> type = base;
		for (Class<?> c = target; c != null; c = c.getSuperclass()) {
			for (Class<?> mixin : IMPLEMENTING.getOrDefault(c.getName(), List.of())) type = merge(type, mixin);
		}
		MERGED.put(target, type);
		return type;
	}

	private static Class<?> merge(Class<?> base, Class<?> mixin) throws ReflectiveOperationException {
		String owner = Type.getInternalName(base);
		String name = owner + "$" + mixin.getSimpleName();
		byte[] bytes;
		try (InputStream in = mixin.getClassLoader().getResourceAsStream(mixin.getName().replace('.', '/') + ".class")) {
			bytes = in.readAllBytes();
		} catch (IOException | NullPointerException e) {
			throw new ClassNotFoundException(mixin.getName(), e);
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		ClassVisitor body = new ClassVisitor(Opcodes.ASM9, cw) {
			@Override public void visit(int version, int access, String n, String signature, String superName, String[] interfaces) {
				// The mixin class's methods are copied as plain members of a subclass of the base,
				// while Mixin merges them into the target itself and applies injector annotations
				// such as @Inject to the target's code; nothing here changes the target's own
				// methods.
				super.visit(version, (access & ~Opcodes.ACC_ABSTRACT) | Opcodes.ACC_PUBLIC, n, null, owner, interfaces);
			}
			@Override public MethodVisitor visitMethod(int access, String n, String desc, String signature, String[] exceptions) {
				return n.equals("<init>") ? null : super.visitMethod(access, n, desc, signature, exceptions);
			}
			@Override public void visitEnd() {
				for (Constructor<?> constructor : base.getDeclaredConstructors()) {
					if (Modifier.isPrivate(constructor.getModifiers())) continue;
					String desc = Type.getConstructorDescriptor(constructor);
					MethodVisitor mv = cv.visitMethod(Opcodes.ACC_PUBLIC, "<init>", desc, null, null);
					mv.visitCode();
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					loadArguments(mv, Type.getArgumentTypes(desc));
					mv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", desc, false);
					mv.visitInsn(Opcodes.RETURN);
					mv.visitMaxs(0, 0);
					mv.visitEnd();
				}
				super.visitEnd();
			}
		};
		new ClassReader(bytes).accept(new org.objectweb.asm.commons.ClassRemapper(body,
				new org.objectweb.asm.commons.SimpleRemapper(Type.getInternalName(mixin), name)), 0);
		return MethodHandles.privateLookupIn(base, MethodHandles.lookup()).defineClass(cw.toByteArray());
	}

	private static void loadArguments(MethodVisitor mv, Type[] args) {
		int slot = 1;
		for (Type arg : args) { mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot); slot += arg.getSize(); }
	}

	private static String strip(String method, String... prefixes) {
		String name = method.contains("$") ? method.substring(method.lastIndexOf('$') + 1) : method;
		for (String prefix : prefixes) {
			if (name.startsWith(prefix) && name.length() > prefix.length() && Character.isUpperCase(name.charAt(prefix.length())))
				return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
		}
		return name;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try { return c.getDeclaredField(name); } catch (NoSuchFieldException ignored) {}
		}
		throw new NoSuchFieldException(type.getName() + "." + name + " (accessor target)");
	}

	private static Method method(Class<?> type, String name, Type[] args) throws NoSuchMethodException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && java.util.Arrays.equals(Type.getArgumentTypes(m), args)) return m;
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name + " (invoker target)");
	}
}

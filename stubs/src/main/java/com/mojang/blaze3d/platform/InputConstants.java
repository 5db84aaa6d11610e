// Stand-in for the host (Minecraft 26.2): key codes and named input keys.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.network.chat.Component;

public final class InputConstants {
	public static final int UNKNOWN_KEY = -1;
	public static final int KEY_SPACE = 32, KEY_0 = 48, KEY_A = 65, KEY_R = 82, KEY_ESCAPE = 256, KEY_F1 = 290;
	public static final int MOUSE_BUTTON_LEFT = 0, MOUSE_BUTTON_RIGHT = 1, MOUSE_BUTTON_MIDDLE = 2;
	private static final Map<String, Key> NAMES = new HashMap<>();
	public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(UNKNOWN_KEY);

	private InputConstants() {
	}

	public static Key getKey(String name) {
		Key key = NAMES.get(name);
		if (key != null) return key;
		String keyboard = Type.KEYSYM.prefix + ".";
		String mouse = Type.MOUSE.prefix + ".";
		if (name.startsWith(keyboard)) {
			String rest = name.substring(keyboard.length());
			if (rest.length() == 1) {
				char c = Character.toUpperCase(rest.charAt(0));
				if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) return Type.KEYSYM.getOrCreate(c);
			}
			if (rest.matches("f([1-9]|1[0-9]|2[0-5])")) return Type.KEYSYM.getOrCreate(KEY_F1 + Integer.parseInt(rest.substring(1)) - 1);
			return switch (rest) {
				case "space" -> Type.KEYSYM.getOrCreate(KEY_SPACE);
				case "escape" -> Type.KEYSYM.getOrCreate(KEY_ESCAPE);
				case "unknown" -> UNKNOWN;
				// Only letters, digits, f1 to f25, space, escape and unknown are known here.
				// Vanilla also knows names such as key.keyboard.left.shift, numeric key names and
				// the scancode prefix, all of which throw here.
				default -> throw new IllegalArgumentException("Unknown key name: " + name);
			};
		}
		if (name.startsWith(mouse)) {
			String rest = name.substring(mouse.length());
			return switch (rest) {
				case "left" -> Type.MOUSE.getOrCreate(MOUSE_BUTTON_LEFT);
				case "right" -> Type.MOUSE.getOrCreate(MOUSE_BUTTON_RIGHT);
				case "middle" -> Type.MOUSE.getOrCreate(MOUSE_BUTTON_MIDDLE);
				default -> Type.MOUSE.getOrCreate(Integer.parseInt(rest) - 1);
			};
		}
		throw new IllegalArgumentException("Unknown key name: " + name);
	}

	public enum Type {
		KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

		private final String prefix;
		private final Map<Integer, Key> keys = new HashMap<>();

		Type(String prefix) { this.prefix = prefix; }

		public Key getOrCreate(int value) {
			Key key = keys.get(value);
			if (key != null) return key;
			key = new Key(this, value, name(this, value));
			keys.put(value, key);
			NAMES.putIfAbsent(key.getName(), key);
			return key;
		}

		private static String name(Type type, int value) {
			if (value == UNKNOWN_KEY) return "key.keyboard.unknown";
			if (type == MOUSE) return switch (value) {
				case MOUSE_BUTTON_LEFT -> "key.mouse.left";
				case MOUSE_BUTTON_RIGHT -> "key.mouse.right";
				case MOUSE_BUTTON_MIDDLE -> "key.mouse.middle";
				default -> "key.mouse." + (value + 1);
			};
			if ((value >= 'A' && value <= 'Z') || (value >= '0' && value <= '9')) return type.prefix + "." + String.valueOf((char) value).toLowerCase(Locale.ROOT);
			if (value >= KEY_F1 && value < KEY_F1 + 25) return type.prefix + ".f" + (value - KEY_F1 + 1);
			if (value == KEY_SPACE) return type.prefix + ".space";
			if (value == KEY_ESCAPE) return type.prefix + ".escape";
			// Other codes get a numeric name here; vanilla gives most keys a word name such as
			// key.keyboard.tab.
			return type.prefix + "." + value;
		}
	}

	public static final class Key {
		private final Type type;
		private final int value;
		private final String name;

		Key(Type type, int value, String name) {
			this.type = type;
			this.value = value;
			this.name = name;
		}

		public String getName() { return name; }
		/**
		 * Always a translatable name here; for keyboard keys, vanilla shows the layout's printed
		 * key name when GLFW reports one.
		 */
		public Component getDisplayName() { return Component.translatable(name); }
		@Override public String toString() { return name; }
	}
}

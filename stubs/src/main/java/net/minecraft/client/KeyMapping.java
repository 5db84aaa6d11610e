// Stand-in for the host (Minecraft 26.2): a key binding that counts presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
	public static final List<KeyMapping> ALL = new ArrayList<>();
	private final String name;
	private final InputConstants.Key defaultKey;
	private final Category category;
	private InputConstants.Key key;
	private int clickCount;

	public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
		this.name = name;
		this.defaultKey = type.getOrCreate(keyCode);
		this.key = defaultKey;
		this.category = category;
		ALL.add(this);
	}

	public String getName() { return name; }
	public void setKey(InputConstants.Key key) { this.key = key; }
	public void click() { clickCount++; }
	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}
	public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
	/**
	 * Empty in this stub, while Minecraft rebuilds its lookup from keys to mappings here;
	 * click(Key) below scans ALL instead.
	 */
	public static void resetMapping() {
	}
	public static void click(InputConstants.Key key) {
		for (KeyMapping mapping : ALL) if (mapping.key.equals(key)) mapping.click();
	}

	public record Category(Identifier id) {
		public static final List<Category> CATEGORIES = new ArrayList<>();

		public static Category register(Identifier id) {
			Category category = new Category(id);
			CATEGORIES.add(category);
			return category;
		}
	}
}

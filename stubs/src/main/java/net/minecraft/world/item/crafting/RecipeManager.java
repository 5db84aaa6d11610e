// Stand-in for the host (Minecraft 26.2): the server's recipes, by id.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;

public class RecipeManager {
	private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

	public RecipeManager() {}

	public void add(RecipeHolder<?> recipe) { this.recipes.put(recipe.id(), recipe); }

	/**
	 * The data pack load: every data/<namespace>/recipe/<path>.json on the classpath, read through the serializer
	 * its "type" names (the registry, else the vanilla crafting_shaped / crafting_shapeless / crafting_transmute / smelting /
	 * smithing_transform). A file that does not parse is skipped and logged, as the game does.
	 */
	public static RecipeManager load(ClassLoader loader, Consumer<String> log) {
		Map<Identifier, String> files = new TreeMap<>();
		try {
			for (Enumeration<URL> roots = loader.getResources("data"); roots.hasMoreElements(); ) {
				URL root = roots.nextElement();
				if (root.getProtocol().equals("file")) {
					Path dir = Path.of(root.toURI());
					try (Stream<Path> walk = Files.walk(dir)) {
						walk.filter(Files::isRegularFile).forEach(file -> recipeFile(dir.relativize(file).toString().replace('\\', '/'), files));
					}
				} else if (root.openConnection() instanceof JarURLConnection jar) {
					try (JarFile file = jar.getJarFile()) {
						for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
							String name = entries.nextElement().getName();
							if (name.startsWith("data/")) recipeFile(name.substring(5), files);
						}
					}
				}
			}
		} catch (Exception exception) {
			log.accept("could not list recipes: " + exception);
		}
		RecipeManager manager = new RecipeManager();
		List<String> skipped = new ArrayList<>();
		for (Map.Entry<Identifier, String> file : files.entrySet()) {
			try (InputStream in = loader.getResourceAsStream(file.getValue())) {
				JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				Identifier type = Identifier.parse(json.get("type").getAsString());
				RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.getOptional(type).orElse(switch (type.toString()) {
					case "minecraft:crafting_shaped" -> ShapedRecipe.SERIALIZER;
					case "minecraft:crafting_shapeless" -> ShapelessRecipe.SERIALIZER;
					case "minecraft:crafting_transmute" -> TransmuteRecipe.SERIALIZER;
					case "minecraft:smelting" -> SmeltingRecipe.SERIALIZER;
					case "minecraft:smithing_transform" -> SmithingTransformRecipe.SERIALIZER;
					default -> null;
				});
				if (serializer == null) throw new IllegalArgumentException("unknown recipe type " + type);
				manager.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, file.getKey()), serializer.codec().decodeFrom(json)));
			} catch (IOException | RuntimeException exception) {
				skipped.add(file.getKey() + " (" + exception.getMessage() + ")");
			}
		}
		log.accept("recipes: " + manager.recipes.size() + " loaded" + (skipped.isEmpty() ? "" : ", skipped " + skipped));
		return manager;
	}

	private static void recipeFile(String relative, Map<Identifier, String> files) {
		// <namespace>/recipe/<path>.json
		int slash = relative.indexOf('/');
		if (slash < 0 || !relative.startsWith("recipe/", slash + 1) || !relative.endsWith(".json")) return;
		String path = relative.substring(slash + 8, relative.length() - 5);
		Identifier id = Identifier.tryParse(relative.substring(0, slash) + ":" + path);
		// When two classpath roots hold the same id, the first one found wins, while the game lets
		// a later data pack override an earlier one.
		if (id != null) files.putIfAbsent(id, "data/" + relative);
	}

	public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableCollection(this.recipes.values()); }

	public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return Optional.ofNullable(this.recipes.get(key)); }

	public void listDisplaysForRecipe(ResourceKey<Recipe<?>> key, Consumer<RecipeDisplayEntry> output) {
		RecipeHolder<?> holder = this.recipes.get(key);
		if (holder == null) return;
		// Every display of one recipe gets one id, the recipe's position in insertion order; the
		// game numbers each display entry on its own.
		int index = 0;
		for (RecipeHolder<?> other : this.recipes.values()) {
			if (other == holder) break;
			index++;
		}
		for (RecipeDisplay display : holder.value().display()) output.accept(new RecipeDisplayEntry(new RecipeDisplayId(index), display));
	}
}

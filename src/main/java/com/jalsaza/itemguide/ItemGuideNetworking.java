/*
 * Registers the item guide payload and two commands, /items and /nexusitems, that both run open
 * for the calling player. open sends nothing but a chat hint when the client cannot receive the
 * payload. Otherwise it gathers the display entries of every recipe that FeatureGates marks
 * visible, adds a merged list of hidden item ids from FeatureGates and DiamondProgressionGuard,
 * and sends both in one payload.
 */
package com.jalsaza.itemguide;

import com.jalsaza.admin.FeatureGates;
import com.jalsaza.balance.DiamondProgressionGuard;
import com.jalsaza.network.payload.ItemGuideS2CPayload;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

public final class ItemGuideNetworking {
	private ItemGuideNetworking() {
	}

	public static void initialize() {
		// The payload type must be registered for clientbound play before canSend or send can use
		// it.
		PayloadTypeRegistry.clientboundPlay().register(ItemGuideS2CPayload.TYPE, ItemGuideS2CPayload.CODEC);
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			dispatcher.register(Commands.literal("items").executes(context -> open(context.getSource().getPlayerOrException())));
			dispatcher.register(Commands.literal("nexusitems").executes(context -> open(context.getSource().getPlayerOrException())));
		});
	}

	private static int open(ServerPlayer player) {
		// Returning 0 reports the command as failed when the client lacks the matching mod
		// channel.
		if (!ServerPlayNetworking.canSend(player, ItemGuideS2CPayload.TYPE)) {
			player.sendSystemMessage(Component.literal("Install the Thorium Nexus client mod."));
			return 0;
		}

		MinecraftServer server = player.level().getServer();
		RecipeManager recipes = server.getRecipeManager();
		List<RecipeDisplayEntry> entries = new ArrayList<>();
		// Recipes hidden by FeatureGates contribute no display entries; one recipe may add
		// several.
		recipes.getRecipes().forEach(recipe -> {
			if (FeatureGates.recipeVisible(server, recipe.id().identifier())) {
				recipes.listDisplaysForRecipe(recipe.id(), entries::add);
			}
		});
		ServerPlayNetworking.send(player, new ItemGuideS2CPayload(entries, hiddenItems(server)));
		return 1;
	}

	private static List<Identifier> hiddenItems(MinecraftServer server) {
		// The linked set drops ids listed by both sources and keeps insertion order, feature-gate
		// ids first.
		Set<Identifier> hidden = new LinkedHashSet<>();
		hidden.addAll(FeatureGates.hiddenItemIds(server));
		hidden.addAll(DiamondProgressionGuard.hiddenItemIds(server));
		return List.copyOf(hidden);
	}
}

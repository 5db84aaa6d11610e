/*
 * Finds every THORIUM_BLADE a player holds, whether in inventory slots, equipment, the cursor
 * stack, or nested inside container or bundle items, and swaps each for an enchanted FROST_BLADE
 * of the same count. Each swap is logged in FinaleData.replacements with a slot path such as
 * inventory/3/container/0 and the blade's encoded JSON. scan walks the player's storage and calls
 * replace, which recurses into nested contents. replace returns the same instance when nothing
 * changed, and scan relies on that reference comparison to decide what to write back.
 */
package com.jalsaza.finale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.jalsaza.mixin.PlayerListAccessor;
import com.jalsaza.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class WeaponReplacement {
   private WeaponReplacement() {
   }

   /**
    * Creates the replacement with Sharpness 5, Unbreaking 5, Mending 1 and Sweeping Edge 3, looked
    * up in the player's enchantment registry. The count is carried over from the replaced stack.
    */
   public static ItemStack frost(ServerPlayer player, int count) {
      ItemStack weapon = new ItemStack(ModItems.FROST_BLADE, count);
      Registry<Enchantment> enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
      weapon.enchant(enchantments.getOrThrow(Enchantments.SHARPNESS), 5);
      weapon.enchant(enchantments.getOrThrow(Enchantments.UNBREAKING), 5);
      weapon.enchant(enchantments.getOrThrow(Enchantments.MENDING), 1);
      weapon.enchant(enchantments.getOrThrow(Enchantments.SWEEPING_EDGE), 3);
      return weapon;
   }

   /**
    * Returns true if any slot changed. Only changed slots are written back, and the inventory is
    * marked dirty, menu changes are broadcast and the player is saved only when something was
    * replaced.
    */
   public static boolean scan(ServerPlayer player, FinaleData data) {
      boolean changed = false;

      for(int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
         ItemStack old = player.getInventory().getItem(slot);
         ItemStack replacement = replace(player, data, old, "inventory/" + slot, 0);
         if (replacement != old) {
            player.getInventory().setItem(slot, replacement);
            changed = true;
         }
      }

      for(EquipmentSlot slot : EquipmentSlot.values()) {
         ItemStack old = player.getItemBySlot(slot);
         ItemStack replacement = replace(player, data, old, "equipment/" + slot.name(), 0);
         if (replacement != old) {
            player.setItemSlot(slot, replacement);
            changed = true;
         }
      }

      ItemStack old = player.containerMenu.getCarried();
      ItemStack replacement = replace(player, data, old, "cursor", 0);
      if (replacement != old) {
         player.containerMenu.setCarried(replacement);
         changed = true;
      }

      if (changed) {
          player.getInventory().setChanged();
          player.containerMenu.broadcastChanges();
          ((PlayerListAccessor)player.level().getServer().getPlayerList()).thoriumsmp$savePlayer(player);
      }
      // Afterwards, every unapplied record for this player is marked applied and the data is saved
      // once, whether or not this pass changed anything.
      boolean committed = false;
      for(FinaleData.ReplacementRecord record : data.replacements) {
         if (record.player.equals(player.getUUID()) && !record.applied) {
            record.applied = true;
            committed = true;
         }
      }
      if (committed) data.save(player.level().getServer());
      return changed;
   }

   /**
    * Returns the very same instance when no blade is found at any depth, so that callers can
    * compare by reference.
    */
   private static ItemStack replace(ServerPlayer player, FinaleData data, ItemStack stack, String slot, int depth) {
      if (stack.isEmpty()) {
         return stack;
      } else if (stack.is(ModItems.THORIUM_BLADE)) {
          RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, player.registryAccess());
         // The full blade, components included, is encoded so that the record keeps the exact
         // original stack.
         JsonObject original = ItemStack.CODEC.encodeStart(ops, stack).getOrThrow().getAsJsonObject();
          // Logging is skipped when an unapplied record already matches the player, slot path and
          // encoded stack, so repeated replacements before a commit add no duplicates. Records
          // already marked applied don't count, so a later blade in the same slot is logged anew.
          boolean already = data.replacements.stream().anyMatch((record) -> !record.applied && record.player.equals(player.getUUID()) && record.slot.equals(slot) && record.original.equals(original));
          if (!already) {
             FinaleData.ReplacementRecord record = new FinaleData.ReplacementRecord(player.getUUID(), slot, original, System.currentTimeMillis());
             // The record also stores the current data.state.
             record.stage = data.state;
             data.replacements.add(record);
         }
         // Data is saved for every blade found, including when a matching record already existed.
         data.save(player.level().getServer());
         return frost(player, stack.getCount());
      } else if (depth >= 16) {
         // Stop descending into deeply nested containers
         return stack;
      } else {
         // Container items are rebuilt from copies, and the stack itself is copied before new
         // contents are set. The original instance is therefore never mutated, and a new reference
         // tells the caller that something changed.
         ItemContainerContents container = stack.get(DataComponents.CONTAINER);
         if (container != null) {
            List<ItemStack> items = container.allItemsCopyStream().toList();
            ArrayList<ItemStack> replaced = new ArrayList<>(items.size());
            boolean changed = false;

            for(int index = 0; index < items.size(); ++index) {
                // Top-level stacks start at depth 0, so contents down to 16 levels are searched. A
                // blade at depth 16 is still replaced, because the blade check comes before the
                // depth check.
                ItemStack item = replace(player, data, items.get(index), slot + "/container/" + index, depth + 1);
                replaced.add(item);
                changed |= item != items.get(index);
            }

            if (changed) {
               stack = stack.copy();
               stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(replaced));
            }
         }

          // Bundle contents are handled the same way but stored as ItemStackTemplate entries. A
          // stack carrying both components gets both processed, and this step sees the stack the
          // container step may already have copied.
          BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
         if (bundle != null) {
            List<ItemStack> items = bundle.itemCopyStream().toList();
            ArrayList<ItemStackTemplate> replaced = new ArrayList<>(items.size());
            boolean changed = false;

            for(int index = 0; index < items.size(); ++index) {
                ItemStack item = replace(player, data, items.get(index), slot + "/bundle/" + index, depth + 1);
                replaced.add(ItemStackTemplate.fromStack(item));
                changed |= item != items.get(index);
            }

            if (changed) {
               stack = stack.copy();
               stack.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(replaced));
            }
         }

         return stack;
      }
   }
}

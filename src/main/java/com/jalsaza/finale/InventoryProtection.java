/*
 * Snapshots a server player's inventory, equipment, active effects, vitals and experience into a
 * JSON object, and later writes such a snapshot back onto the player. capture encodes item stacks
 * and effects through registry-aware codecs so that registry references survive the round trip.
 * restore decodes with the server's registry access, validates the result and only then overwrites
 * the live player. restore acts only on a participant flagged protectedInventory that holds a
 * snapshot, and it clears that flag afterwards, so a snapshot is applied once per time the flag is
 * set.
 */
package com.jalsaza.finale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.jalsaza.mixin.PlayerListAccessor;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class InventoryProtection {
   private InventoryProtection() {
   }

   /**
    * Builds the snapshot: items as an array of {slot, item} objects in slot order, equipment keyed
    * by EquipmentSlot enum name, effects as an array, plus scalar fields. Empty slots are encoded
    * too through OPTIONAL_CODEC, so the items array length always equals the container size, which
    * restore checks. getOrThrow makes any encoding failure throw instead of returning a partial
    * snapshot.
    */
   public static JsonObject capture(ServerPlayer player) {
      RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, player.registryAccess());
      JsonObject root = new JsonObject();
      JsonArray inventory = new JsonArray();

      for(int slot = 0; slot < player.getInventory().getContainerSize(); ++slot) {
         JsonObject entry = new JsonObject();
         entry.addProperty("slot", slot);
         entry.add("item", ItemStack.OPTIONAL_CODEC.encodeStart(ops, player.getInventory().getItem(slot)).getOrThrow());
         inventory.add(entry);
      }

      root.add("items", inventory);
      JsonObject equipment = new JsonObject();

      for(EquipmentSlot slot : EquipmentSlot.values()) {
         equipment.add(slot.name(), ItemStack.OPTIONAL_CODEC.encodeStart(ops, player.getItemBySlot(slot)).getOrThrow());
      }

      root.add("equipment", equipment);
      JsonArray effects = new JsonArray();

      for(MobEffectInstance effect : player.getActiveEffects()) {
         effects.add(MobEffectInstance.CODEC.encodeStart(ops, effect).getOrThrow());
      }

      root.add("effects", effects);
      // restore reads these scalar fields back under these exact keys, so renaming a key here
      // needs the same change there.
      root.addProperty("health", player.getHealth());
      root.addProperty("absorption", player.getAbsorptionAmount());
      root.addProperty("food", player.getFoodData().getFoodLevel());
      root.addProperty("saturation", player.getFoodData().getSaturationLevel());
      root.addProperty("xp", player.totalExperience);
      root.addProperty("level", player.experienceLevel);
      root.addProperty("progress", player.experienceProgress);
      root.addProperty("selected", player.getInventory().getSelectedSlot());
      root.addProperty("invulnerable", player.isInvulnerable());
      root.addProperty("gravity", player.isNoGravity());
      return root;
   }

   /**
    * Applies the participant's snapshot to the player, and does nothing when protection is off or
    * no snapshot exists.
    */
   public static void restore(MinecraftServer server, ServerPlayer player, FinaleData.Participant participant) {
      if (participant.protectedInventory && participant.snapshot != null) {
         JsonObject snapshot = participant.snapshot;
         // With preserveLiveInventory set, items, equipment, hotbar selection and experience come
         // from the player's current state, while effects, vitals, invulnerability and gravity
         // still come from the stored snapshot. The deep copy leaves the stored snapshot
         // unchanged.
         if (participant.preserveLiveInventory) {
            JsonObject live = capture(player);
            snapshot = participant.snapshot.deepCopy();

            for(String key : List.of("items", "equipment", "selected", "xp", "level", "progress")) {
               snapshot.add(key, live.get(key));
            }
         }

         RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
         List<ItemStack> inventory = new ArrayList<>();

         // All decoding and field reads happen before the player is touched, so a malformed
         // snapshot throws here and leaves the live player as it was.
         for(JsonElement element : snapshot.getAsJsonArray("items")) {
            inventory.add(ItemStack.OPTIONAL_CODEC.parse(ops, element.getAsJsonObject().get("item")).getOrThrow());
         }

         EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

         for(EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.OPTIONAL_CODEC.parse(ops, snapshot.getAsJsonObject("equipment").get(slot.name())).getOrThrow());
         }

         List<MobEffectInstance> effects = new ArrayList<>();

         for(JsonElement element : snapshot.getAsJsonArray("effects")) {
            effects.add(MobEffectInstance.CODEC.parse(ops, element).getOrThrow());
         }

         int selected = snapshot.get("selected").getAsInt();
         int food = snapshot.get("food").getAsInt();
         int xpTotal = snapshot.get("xp").getAsInt();
         int xpLevel = snapshot.get("level").getAsInt();
         float health = snapshot.get("health").getAsFloat();
         float absorption = snapshot.get("absorption").getAsFloat();
         float saturation = snapshot.get("saturation").getAsFloat();
         float progress = snapshot.get("progress").getAsFloat();
         boolean invulnerable = snapshot.get("invulnerable").getAsBoolean();
         boolean gravity = snapshot.get("gravity").getAsBoolean();
         // The selection must be a hotbar index from 0 to 8, and the item count must match the
         // container size exactly, so the setItem loop below fills every slot and none past the
         // end. Non-finite floats are rejected before they can reach health, food or experience.
         if (selected < 0 || selected > 8 || inventory.size() != player.getInventory().getContainerSize()
            || !Float.isFinite(health)
            || !Float.isFinite(absorption)
            || !Float.isFinite(saturation)
            || !Float.isFinite(progress)) {
            throw new IllegalStateException("Invalid protected player state");
         }
         // Any open container is closed and the inventory cleared first, so no stale stack stays
         // in a slot or menu once the decoded items are written.
         player.closeContainer();
         player.getInventory().clearContent();
         for(int slot = 0; slot < inventory.size(); ++slot) {
            player.getInventory().setItem(slot, inventory.get(slot));
         }

         player.getInventory().setSelectedSlot(selected);
         equipment.forEach(player::setItemSlot);
         // Effects are replaced as a whole rather than merged with those already active.
         player.removeAllEffects();
         effects.forEach(player::addEffect);
         // Health is clamped to at least 1 and at most the current max health. For example, a
         // stored 0.0 restores as 1.0, and 40.0 with a max of 20.0 restores as 20.0.
         player.setHealth(Math.min(player.getMaxHealth(), Math.max(1.0F, health)));
         player.setAbsorptionAmount(absorption);
         player.getFoodData().setFoodLevel(food);
         player.getFoodData().setSaturation(saturation);
         player.totalExperience = xpTotal;
         player.experienceLevel = xpLevel;
         player.experienceProgress = progress;
         player.setInvulnerable(invulnerable);
         player.setNoGravity(gravity);
         // Marks the inventory dirty, pushes the full menu to the client, then saves the player so
         // the restored state persists.
         player.getInventory().setChanged();
         player.inventoryMenu.sendAllDataToRemote();
         ((PlayerListAccessor)server.getPlayerList()).thoriumsmp$savePlayer(player);
            // With protectedInventory cleared, a second call does nothing until the flag is set
            // again.
            participant.protectedInventory = false;
            participant.restored = true;
      }
   }
}

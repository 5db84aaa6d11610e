/*
 * Replaces vanilla armor rendering for three custom armor sets with custom humanoid models. At the
 * start of each armor piece render, it asks the three client model helpers whether the stack and
 * slot belong to their set. If none match, or vanilla itself would not render the stack in that
 * slot, the vanilla method runs as usual. Otherwise it draws a base model, adds a frost overlay or
 * lapis details layer on top, and then cancels the vanilla pass. Every pass goes through the
 * shadowed equipment renderer.
 */
package com.jalsaza.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.jalsaza.client.render.FrostNexusArmorClientModels;
import com.jalsaza.client.render.LapisNexusArmorClientModels;
import com.jalsaza.client.render.ThoriumArmorClientModels;
import com.jalsaza.registry.ModArmorMaterials;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.Equippable;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin<S extends HumanoidRenderState> {
    /**
     * The vanilla layer's own equipment renderer, reused so the custom passes draw through the
     * same path as normal armor.
     */
    @Shadow
    @Final
    private EquipmentLayerRenderer equipmentRenderer;

    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$renderThoriumArmor(
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            ItemStack stack,
            EquipmentSlot slot,
            int packedLight,
            S renderState,
            CallbackInfo callback
    ) {
        boolean thoriumArmor = ThoriumArmorClientModels.shouldRender(stack, slot);
        boolean frostNexusArmor = FrostNexusArmorClientModels.shouldRender(stack, slot);
        boolean lapisNexusArmor = LapisNexusArmorClientModels.shouldRender(stack, slot);

        // Returning here leaves the callback uncancelled, so vanilla handles ordinary armor and
        // any stack it would skip for this slot.
        if ((!thoriumArmor && !frostNexusArmor && !lapisNexusArmor)
                || !HumanoidArmorLayer.shouldRender(stack, slot)) {
            return;
        }

        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);

        // Without an equippable component or an asset id there is no texture set to hand to the
        // layer renderer, so vanilla keeps the stack.
        if (equippable == null || equippable.assetId().isEmpty()) {
            return;
        }

        // Leggings use their own texture layer, and every other slot uses the general humanoid
        // layer.
        EquipmentClientInfo.LayerType layerType = slot == EquipmentSlot.LEGS
                ? EquipmentClientInfo.LayerType.HUMANOID_LEGGINGS
                : EquipmentClientInfo.LayerType.HUMANOID;

        // Lapis pieces get their own base model, while thorium and frost pieces both use the
        // thorium model for the slot, so frost shares that geometry under its overlay.
        HumanoidModel<S> baseModel = lapisNexusArmor
            ? LapisNexusArmorClientModels.modelFor(slot)
            : ThoriumArmorClientModels.modelFor(slot);

        // The base layer is textured from the stack's own equipment asset, and orElseThrow cannot
        // throw because the empty case returned above.
        renderModel(
                layerType,
                equippable.assetId().orElseThrow(),
                baseModel,
                renderState,
                stack,
                poseStack,
                renderTasks,
                packedLight
        );

        // Frost pieces get a second pass with a fixed overlay asset and overlay model, submitted
        // after the base so it layers over it.
        if (frostNexusArmor) {
            renderModel(
                    layerType,
                    ModArmorMaterials.FROST_NEXUS_OVERLAY_ASSET,
                    FrostNexusArmorClientModels.overlayFor(slot),
                    renderState,
                    stack,
                    poseStack,
                    renderTasks,
                    packedLight
            );
        }

        // Lapis pieces likewise get a details pass with their own fixed asset and model on top of
        // the lapis base.
        if (lapisNexusArmor) {
            renderModel(
                    layerType,
                    ModArmorMaterials.LAPIS_NEXUS_OVERLAY_ASSET,
                    LapisNexusArmorClientModels.detailsFor(slot),
                    renderState,
                    stack,
                    poseStack,
                    renderTasks,
                    packedLight
            );
        }

        // Cancelling only after all custom passes stops vanilla from drawing the same piece again
        // with its default model.
        callback.cancel();
    }

    /**
     * Shared helper for every pass, which forwards its arguments and adds the render state's
     * outline colour as the last argument.
     */
    private void renderModel(
            EquipmentClientInfo.LayerType layerType,
            ResourceKey<EquipmentAsset> asset,
            HumanoidModel<S> model,
            S renderState,
            ItemStack stack,
            PoseStack poseStack,
            SubmitNodeCollector renderTasks,
            int packedLight
    ) {
        equipmentRenderer.renderLayers(
                layerType,
                asset,
                model,
                renderState,
                stack,
                poseStack,
                renderTasks,
                packedLight,
                renderState.outlineColor
        );
    }
}

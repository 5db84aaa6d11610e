/*
 * Defines the single-use Juggernaut summoning item, working on the server only. It checks the
 * trial Juggernaut feature, picks a spawn block, creates the entity facing the player and checks
 * that the entity's box collides with nothing. It then tags the juggernaut, makes it persistent
 * and adds it to the world, consuming the item only once the spawn has succeeded. Each refusal
 * sends a red action-bar message through tell.
 */
package com.jalsaza.item;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.registry.ModEntities;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Summons one Thorium Juggernaut on the clicked face and is used up. Juggernauts from this item
 * carry PLAYER_SPAWNER_TAG, so the season ladder gives no points for killing them. It only works
 * while Ominous Trial Juggernauts are enabled and there is room for the 3.4-block-tall body.
 */
public final class ThoriumJuggernautSpawnerItem extends Item {
    /**
     * This tag marks juggernauts that came from this item.
     */
    private static final String PLAYER_SPAWNER_TAG = "thoriumsmp_player_spawner_juggernaut";

    public ThoriumJuggernautSpawnerItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client spawns nothing and only reports success.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        if (!AdminState.get(level.getServer()).isEnabled(ServerFeature.TRIAL_JUGGERNAUTS)) {
            tell(player, ServerFeature.TRIAL_JUGGERNAUTS.displayName() + " is disabled on this server.");
            return InteractionResult.FAIL;
        }
        BlockPos clicked = context.getClickedPos();
        // A clicked block without a collision shape, such as grass, is spawned into. A solid block
        // spawns on the far side of the clicked face.
        BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(context.getClickedFace());
        ThoriumJuggernautEntity juggernaut = ModEntities.THORIUM_JUGGERNAUT.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (juggernaut == null) {
            tell(player, "The Juggernaut could not be summoned.");
            return InteractionResult.FAIL;
        }
        // Centred on the block horizontally, with the feet on the block's lower face.
        juggernaut.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
        if (player != null) {
            // Adding 180 degrees turns it toward the player.
            juggernaut.setYRot(player.getYRot() + 180.0F);
        }
        // Checks the full-size body at the chosen position before the entity is added, so a
        // cramped spot is refused and the item is kept.
        if (!level.noCollision(juggernaut)) {
            tell(player, "Not enough room for a Juggernaut here.");
            return InteractionResult.FAIL;
        }
        // The tag and persistence are set before addFreshEntity, so the entity is complete when it
        // enters the world.
        juggernaut.addTag(PLAYER_SPAWNER_TAG);
        juggernaut.setPersistenceRequired();
        if (!level.addFreshEntity(juggernaut)) {
            tell(player, "The Juggernaut could not be summoned here.");
            return InteractionResult.FAIL;
        }
        // Reached only after the entity was added.
        context.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Non-player users, including a null player, get no message.
     */
    private static void tell(Player player, String message) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        }
    }
}

/*
 * Registers this mod's sound events. It also builds a Music entry for THORIUM_ENERGY with zero
 * minimum and maximum delay that replaces any music already playing. Calling initialize forces
 * class initialization, which runs these registrations.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.SoundEvent;

public final class ModSounds {
	public static final SoundEvent THORIUM_ENERGY = register("music.thorium_energy");
	// Streamed battle track of the finale king; FinaleMusicPlayer supplies its audio from sounds/music/thorium_king.ogg.
	public static final SoundEvent THORIUM_KING_BATTLE = register("music.thorium_king");
	public static final Music THORIUM_TITLE_MUSIC = new Music(
		BuiltInRegistries.SOUND_EVENT.wrapAsHolder(THORIUM_ENERGY),
		0,
		0,
		true
	);

	private ModSounds() {
	}

	public static void initialize() {
	}

	/**
	 * One id serves as both the registry name and the sound event's location, and the event uses
	 * variable range.
	 */
	private static SoundEvent register(String name) {
		final var id = ThoriumSMP.id(name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}
}

/*
 * Applies short, decaying camera shakes on the client in response to server payloads. Each payload
 * becomes an Impulse in a shared list of at most six. apply, given a camera render state, sums
 * damped sine offsets of all live impulses and rotates the camera orientation and view matrix by
 * the total. The list is cleared on disconnect, on a payload with zero or negative ticks, and when
 * the level changes.
 */
package com.jalsaza.client;

import com.jalsaza.network.payload.KingShakeS2CPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class KingCameraShake {
    private static final List<Impulse> impulses = new ArrayList<>();
    /**
     * Level in use when the last impulse arrived, compared by identity in apply so shakes never
     * carry into another world.
     */
    private static Object world;

    private KingCameraShake() {}

    public static void initialize() {
        ClientPlayNetworking.registerGlobalReceiver(KingShakeS2CPayload.TYPE, (payload, context) -> context.client().execute(() -> {
            if (payload.ticks() <= 0) {
                impulses.clear();
                return;
            }
            world = context.client().level;
            // The oldest impulse is dropped to cap the list at six.
            if (impulses.size() >= 6) impulses.removeFirst();
            // Duration is ticks clamped to 1..100 at 50 ms each (10 ticks gives 500 ms), strength
            // is clamped to 0..5 degrees and converted to radians, and the low 16 bits of the seed
            // divided by 100 give a phase offset of 0 to 655.35.
            impulses.add(new Impulse(
                System.nanoTime(),
                Math.clamp(payload.ticks(), 1, 100) * 50_000_000L,
                Math.clamp(payload.strength(), 0.0F, 5.0F) * Math.PI / 180.0,
                (payload.seed() & 0xFFFFL) / 100.0));
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            impulses.clear();
            world = null;
        });
    }

    public static void apply(CameraRenderState state) {
        if (world != Minecraft.getInstance().level) {
            impulses.clear();
            world = Minecraft.getInstance().level;
        }
        if (impulses.isEmpty()) return;
        long now = System.nanoTime();
        double pitch = 0.0;
        double yaw = 0.0;
        double roll = 0.0;
        Iterator<Impulse> iterator = impulses.iterator();
        while (iterator.hasNext()) {
            Impulse impulse = iterator.next();
            // Fraction of the impulse's lifetime used; a negative value would mean the clock ran
            // backwards, and such impulses are also removed.
            double age = (double) (now - impulse.start) / impulse.duration;
            if (age >= 1.0 || age < 0.0) {
                iterator.remove();
                continue;
            }
            double seconds = (now - impulse.start) / 1_000_000_000.0;
            // Quadratic falloff: at age 0.5 the shake is a quarter of its starting strength.
            double strength = impulse.strength * (1.0 - age) * (1.0 - age);
            pitch += Math.sin(seconds * 57.0 + impulse.seed) * strength;
            yaw += Math.sin(seconds * 71.0 + impulse.seed * 1.3) * strength * 0.7;
            roll += Math.sin(seconds * 43.0 + impulse.seed * 0.7) * strength * 0.8;
        }
        // The orientation is copied before rotating, and the view matrix is rebuilt from its
        // conjugate so both fields describe the same shaken camera.
        state.orientation = new Quaternionf(state.orientation).rotateXYZ((float) pitch, (float) yaw, (float) roll);
        state.viewRotationMatrix = new Matrix4f().rotation(new Quaternionf(state.orientation).conjugate());
    }

    private record Impulse(long start, long duration, double strength, double seed) {}
}

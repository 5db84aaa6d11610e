/*
 * Rebuilds the King's pose on the server from the GeckoLib geometry and animation JSON bundled as
 * resources. It loads both once into bone and clip tables when the class initialises. sample picks
 * a clip by action index and evaluates every bone's rotation and position curves at a time. blend
 * eases one pose toward another. bounds chains each part's bone matrices from root to child,
 * transforms every cube corner and returns one world-space box per entry in PARTS, which
 * KingBodyPart hitboxes can be moved to. Only constant values and one signed sine expression form
 * are supported in curves. Anything else fails while loading.
 */
package com.jalsaza.finale.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Evaluates the King's GeckoLib model and animation JSON directly to sample bone poses and compute per-part bounds.
 */
public final class KingPose {
    public static final float SCALE = 6;
    public static final List<String> PARTS = List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    /**
     * Maps action indices to clip names. An index out of range is clamped to the first or last
     * entry.
     */
    private static final String[] ACTIONS = {
            "idle", "skyfall", "slam", "attack", "death", "summon", "stomp", "sweep", "rupture", "rage_wave", "ground_punch"
    };
    /**
     * Group 1 is an optional leading minus, group 2 the time multiplier and group 3 the amplitude.
     * The expression must match in full.
     */
    private static final Pattern SINE = Pattern.compile("(-?)math\\.sin\\(query\\.anim_time \\* ([-.0-9]+)\\) \\* ([-.0-9]+)");
    /**
     * Bones must load before clips because sample iterates BONES. Both are built during class
     * initialisation, so a bad asset fails it.
     */
    private static final Map<String, Bone> BONES = loadBones();
    private static final Map<String, Clip> CLIPS = loadClips();

    public record Transform(Vec3 rotation, Vec3 position) {
        static final Transform ZERO = new Transform(Vec3.ZERO, Vec3.ZERO);

        /**
         * Interpolates rotation and position linearly. Amount 0 gives this transform and 1 gives
         * next.
         */
        Transform blend(Transform next, double amount) {
            return new Transform(rotation.lerp(next.rotation, amount), position.lerp(next.position, amount));
        }
    }

    private record Bone(String parent, Vec3 pivot, List<AABB> cubes) {
    }

    private record Clip(double length, boolean loop, Map<String, Track> bones) {
    }

    private record Track(Curve rotation, Curve position) {
    }

    private interface Curve {
        Vec3 at(double seconds);
    }

    private KingPose() {
    }

    public static Map<String, Transform> sample(int action, double seconds, boolean moving) {
        // Action 0 switches to the walk clip while moving.
        Clip clip = CLIPS.get(action == 0 && moving ? "walk" : ACTIONS[Math.clamp(action, 0, ACTIONS.length - 1)]);
        // Looping clips wrap and others hold their end frame. For a 2-second clip at 5 seconds, a
        // looping clip samples 1 second and a non-looping one samples 2.
        double time = clip.loop ? Math.max(0, seconds) % clip.length : Math.clamp(seconds, 0, clip.length);
        Map<String, Transform> result = new LinkedHashMap<>();
        BONES.forEach((name, bone) -> {
            Track track = clip.bones.get(name);
            // Bones the clip does not animate get the zero transform, so the result always has
            // every bone in model order.
            result.put(name, track == null ? Transform.ZERO : new Transform(track.rotation.at(time), track.position.at(time)));
        });
        return result;
    }

    public static Map<String, Transform> blend(Map<String, Transform> current, Map<String, Transform> target, double amount) {
        Map<String, Transform> result = new LinkedHashMap<>();
        // Only bones in target appear in the result. A bone missing from current blends from the
        // zero transform.
        target.forEach((name, transform) -> result.put(name, current.getOrDefault(name, Transform.ZERO).blend(transform, amount)));
        return result;
    }

    public static Map<String, AABB> bounds(Map<String, Transform> pose, Vec3 position, float yaw) {
        Map<String, Matrix4f> matrices = new HashMap<>();
        // The root turns the model by 180 - yaw degrees about Y and scales it by 0.375 before any
        // bone transform.
        Matrix4f root = new Matrix4f().rotateY((float) Math.toRadians(180 - yaw)).scale(0.375F);
        Map<String, AABB> result = new LinkedHashMap<>();
        for (String name : PARTS) {
            Matrix4f matrix = matrix(name, pose, root, matrices);
            AABB bounds = null;
            for (AABB cube : BONES.get(name).cubes) {
                // Bits 0, 1 and 2 of corner choose min or max on X, Y and Z, so the eight values
                // cover every cube corner. X is negated to match the negated X used in matrix().
                for (int corner = 0; corner < 8; corner++) {
                    Vector3f point = matrix.transformPosition(new Vector3f(
                            (float) -((corner & 1) == 0 ? cube.minX : cube.maxX),
                            (float) ((corner & 2) == 0 ? cube.minY : cube.maxY),
                            (float) ((corner & 4) == 0 ? cube.minZ : cube.maxZ)));
                    AABB vertex = new AABB(position.x + point.x, position.y + point.y, position.z + point.z,
                            position.x + point.x, position.y + point.y, position.z + point.z);
                    // The box grows to hold every transformed corner. A part with no cubes gets a
                    // null box.
                    bounds = bounds == null ? vertex : bounds.minmax(vertex);
                }
            }
            result.put(name, bounds);
        }
        return result;
    }

    private static Matrix4f matrix(String name, Map<String, Transform> pose, Matrix4f root, Map<String, Matrix4f> cache) {
        Matrix4f cached = cache.get(name);
        if (cached != null) {
            return cached;
        }
        Bone bone = BONES.get(name);
        Transform transform = pose.getOrDefault(name, Transform.ZERO);
        // The parent matrix is built first, recursively, and copied, so each child adds its own
        // transform on top of its ancestors' transforms.
        Matrix4f result = new Matrix4f(bone.parent == null ? root : matrix(bone.parent, pose, root, cache));
        Vec3 pivot = bone.pivot;
        Vec3 position = transform.position;
        Vec3 rotation = transform.rotation;
        // Moves by the animated offset, then rotates about the pivot in Z, Y, X order. X offsets
        // and the X and Y angles are negated to match the root's flipped frame.
        result.translate((float) -position.x, (float) position.y, (float) position.z)
                .translate((float) -pivot.x, (float) pivot.y, (float) pivot.z)
                .rotateZ((float) Math.toRadians(rotation.z))
                .rotateY((float) Math.toRadians(-rotation.y))
                .rotateX((float) Math.toRadians(-rotation.x))
                .translate((float) pivot.x, (float) -pivot.y, (float) -pivot.z);
        // The cache lives for one bounds call, so shared ancestors are computed once per pose.
        cache.put(name, result);
        return result;
    }

    private static JsonObject resource(String path) {
        try (InputStream stream = KingPose.class.getResourceAsStream("/assets/thoriumsmp/geckolib/" + path)) {
            if (stream == null) {
                // A missing asset fails class loading with the asset's path.
                throw new IllegalStateException("Missing King pose asset: " + path);
            }
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private static Map<String, Bone> loadBones() {
        Map<String, Bone> result = new LinkedHashMap<>();
        for (JsonElement element : resource("models/entity/thorium_king.geo.json")
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            List<AABB> cubes = new ArrayList<>();
            if (bone.has("cubes")) {
                for (JsonElement cubeElement : bone.getAsJsonArray("cubes")) {
                    JsonObject cube = cubeElement.getAsJsonObject();
                    Vec3 origin = vector(cube.getAsJsonArray("origin"));
                    Vec3 size = vector(cube.getAsJsonArray("size"));
                    // Inflate grows the cube equally on every side. It defaults to 0 when absent.
                    double inflate = cube.has("inflate") ? cube.get("inflate").getAsDouble() : 0;
                    cubes.add(new AABB(origin, origin.add(size)).inflate(inflate));
                }
            }
            // Root bones have a null parent. matrix() starts those from the root matrix.
            result.put(bone.get("name").getAsString(), new Bone(bone.has("parent") ? bone.get("parent").getAsString() : null,
                    vector(bone.getAsJsonArray("pivot")), List.copyOf(cubes)));
        }
        return Collections.unmodifiableMap(result);
    }

    private static Map<String, Clip> loadClips() {
        Map<String, Clip> result = new HashMap<>();
        resource("animations/entity/thorium_king.animation.json").getAsJsonObject("animations").entrySet()
                .forEach(entry -> {
                    JsonObject source = entry.getValue().getAsJsonObject();
                    Map<String, Track> bones = new HashMap<>();
                    source.getAsJsonObject("bones").entrySet().forEach(bone -> {
                        JsonObject track = bone.getValue().getAsJsonObject();
                        bones.put(bone.getKey(), new Track(curve(track.get("rotation")), curve(track.get("position"))));
                    });
                    // Only a primitive whose text is "true" marks a loop. Any other value, or a
                    // missing key, means the clip holds its last frame.
                    boolean loop = source.has("loop") && source.get("loop").isJsonPrimitive()
                            && source.get("loop").getAsString().equals("true");
                    // The clip name is the animation key with its shared prefix removed, which is
                    // the name sample looks up.
                    result.put(entry.getKey().substring("animation.thorium_king.".length()),
                            new Clip(source.get("animation_length").getAsDouble(), loop, Map.copyOf(bones)));
                });
        return Map.copyOf(result);
    }

    private static Curve curve(JsonElement source) {
        if (source == null) {
            // A channel that is not present stays at zero for the whole clip.
            return seconds -> Vec3.ZERO;
        }
        // An array is a single keyframe value used at every time. An object maps keyframe times to
        // values.
        if (source.isJsonArray()) {
            return components(source.getAsJsonArray());
        }
        NavigableMap<Double, Curve> keys = new TreeMap<>();
        source.getAsJsonObject().entrySet().forEach(entry -> keys.put(Double.parseDouble(entry.getKey()),
                components(entry.getValue().getAsJsonArray())));
        return seconds -> {
            Map.Entry<Double, Curve> before = keys.floorEntry(seconds);
            Map.Entry<Double, Curve> after = keys.ceilingEntry(seconds);
            // Before the first keyframe the first value is used, and after the last keyframe the
            // last value is used.
            if (before == null) {
                return keys.firstEntry().getValue().at(seconds);
            }
            if (after == null || before.getKey().equals(after.getKey())) {
                return before.getValue().at(seconds);
            }
            // Linear interpolation between neighbouring keys. With keys at 0 and 1 and seconds
            // 0.25, the result is a quarter of the way from the first value to the second.
            double amount = (seconds - before.getKey()) / (after.getKey() - before.getKey());
            // Both keys are evaluated at the current time, so sine components keep moving between
            // keyframes.
            return before.getValue().at(seconds).lerp(after.getValue().at(seconds), amount);
        };
    }

    private static Curve components(JsonArray source) {
        DoubleUnaryOperator x = component(source.get(0));
        DoubleUnaryOperator y = component(source.get(1));
        DoubleUnaryOperator z = component(source.get(2));
        return seconds -> new Vec3(x.applyAsDouble(seconds), y.applyAsDouble(seconds), z.applyAsDouble(seconds));
    }

    private static DoubleUnaryOperator component(JsonElement source) {
        if (source.getAsJsonPrimitive().isNumber()) {
            double value = source.getAsDouble();
            return seconds -> value;
        }
        Matcher matcher = SINE.matcher(source.getAsString());
        if (!matcher.matches()) {
            throw new IllegalStateException("Unsupported King pose expression: " + source);
        }
        double speed = Double.parseDouble(matcher.group(2));
        double amount = Double.parseDouble(matcher.group(3)) * (matcher.group(1).isEmpty() ? 1 : -1);
        // The product of time and speed is treated as degrees, so a speed of 360 completes one
        // cycle per second.
        return seconds -> Math.sin(Math.toRadians(seconds * speed)) * amount;
    }

    private static Vec3 vector(JsonArray source) {
        return new Vec3(source.get(0).getAsDouble(), source.get(1).getAsDouble(), source.get(2).getAsDouble());
    }
}

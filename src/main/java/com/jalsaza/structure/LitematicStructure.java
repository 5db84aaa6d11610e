/*
 * Loads a gzip-compressed NBT schematic made of one or more regions and turns it into world
 * positions for blocks and block entities. readRoot and readPayload decode the raw NBT into plain
 * Java values: maps, NbtList, arrays, boxed numbers and strings. load then computes the combined
 * bounding box of all regions and derives one translation that centres the box on the given
 * column, with its bottom at baseY. It calls readRegion for each region with that shared
 * translation; readRegion resolves palette entries to BlockStates, unpacks the bit-packed state
 * indices and converts block entity data into Minecraft tags. Malformed or unknown content ends
 * the load with an IOException.
 */
package com.jalsaza.structure;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Static-only helper; the private constructor blocks instances, and everything is reached through
 * load.
 */
final class LitematicStructure {
    /**
     * Shared upper bound: safeLength applies it to every byte, int, long and list length read from
     * the stream, and readRegion applies it to a region's block volume, so a corrupt length fails
     * with IOException before a huge array is allocated.
     */
    private static final int MAX_ARRAY_LENGTH = 100_000_000;
    /**
     * Old block names are mapped to current registry names before lookup in parseBlockState; any
     * name not listed here is used as it is.
     */
    private static final Map<String, String> LEGACY_BLOCK_IDS = Map.of(
            "minecraft:grass", "minecraft:short_grass",
            "minecraft:grass_path", "minecraft:dirt_path",
            "minecraft:reeds", "minecraft:sugar_cane"
    );

    private LitematicStructure() {
    }

    /**
     * Reads the whole stream, then places it. baseY becomes the lowest block's Y, while centre
     * supplies only X and Z, since its Y is never read. Regions are not merged: a position covered
     * by two regions yields two PlacedBlock entries.
     */
    static Placement load(InputStream stream, BlockPos centre, int baseY) throws IOException {
        Map<String, Object> root = readRoot(stream);
        Map<String, Object> rawRegions = compound(root.get("Regions"), "Regions");
        if (rawRegions.isEmpty()) {
            throw new IOException("Litematic does not contain any regions");
        }

        // The minimums start at Integer.MAX_VALUE and the maximums at MIN_VALUE so the first
        // region sets them. This loop reads only each region's Position and Size; palettes and
        // block data are checked later in readRegion.
        List<RawRegion> regions = new ArrayList<>(rawRegions.size());
        int sourceMinX = Integer.MAX_VALUE;
        int sourceMinY = Integer.MAX_VALUE;
        int sourceMinZ = Integer.MAX_VALUE;
        int sourceMaxX = Integer.MIN_VALUE;
        int sourceMaxY = Integer.MIN_VALUE;
        int sourceMaxZ = Integer.MIN_VALUE;
        for (Map.Entry<String, Object> entry : rawRegions.entrySet()) {
            Map<String, Object> regionTag = compound(entry.getValue(), "region " + entry.getKey());
            Vector position = vector(regionTag, "Position");
            Vector signedSize = vector(regionTag, "Size");
            RawRegion region = new RawRegion(entry.getKey(), regionTag, position, signedSize);
            regions.add(region);
            sourceMinX = Math.min(sourceMinX, region.minX());
            sourceMinY = Math.min(sourceMinY, region.minY());
            sourceMinZ = Math.min(sourceMinZ, region.minZ());
            sourceMaxX = Math.max(sourceMaxX, region.maxX());
            sourceMaxY = Math.max(sourceMaxY, region.maxY());
            sourceMaxZ = Math.max(sourceMaxZ, region.maxZ());
        }

        // Centre the structure horizontally on the given position, with its bottom at baseY.
        int width = sourceMaxX - sourceMinX + 1;
        int height = sourceMaxY - sourceMinY + 1;
        int length = sourceMaxZ - sourceMinZ + 1;
        // Example: width 5 centred on x 100 gives worldMinX 98 and maximum 102. An even width 4
        // gives 98 to 101, so the extra column falls on the positive side of the centre.
        int worldMinX = centre.getX() - width / 2;
        int worldMinZ = centre.getZ() - length / 2;
        // Adding a translation to a source coordinate gives its world coordinate; for example,
        // sourceMinX -3 with worldMinX 98 gives translateX 101.
        int translateX = worldMinX - sourceMinX;
        int translateY = baseY - sourceMinY;
        int translateZ = worldMinZ - sourceMinZ;

        List<PlacedBlock> blocks = new ArrayList<>();
        List<PlacedBlockEntity> blockEntities = new ArrayList<>();
        // All regions use the same translation, so their layout relative to each other is kept.
        // The sort below uses >> 4, an arithmetic shift, so negative coordinates floor into the
        // right chunk: -1 gives chunk -1, not 0. List.sort is stable, so blocks with equal keys
        // keep region and scan order.
        for (RawRegion region : regions) {
            readRegion(region, translateX, translateY, translateZ, blocks, blockEntities);
        }
        // Group blocks by chunk, then bottom to top.
        blocks.sort(Comparator
                .comparingInt((PlacedBlock block) -> block.pos().getZ() >> 4)
                .thenComparingInt(block -> block.pos().getX() >> 4)
                .thenComparingInt(block -> block.pos().getY())
        );
        // The maximum bounds are inclusive (minimum plus size minus one), and List.copyOf makes
        // both returned lists unmodifiable.
        return new Placement(width, height, length, worldMinX, baseY, worldMinZ,
                worldMinX + width - 1, baseY + height - 1, worldMinZ + length - 1,
                List.copyOf(blocks), List.copyOf(blockEntities));
    }

    /**
     * Appends this region's non-air blocks to output and its block entities to blockEntities.
     * Local coordinates count from the region's minimum corner, whatever the sign of its size.
     */
    private static void readRegion(RawRegion region, int translateX, int translateY, int translateZ,
            List<PlacedBlock> output, List<PlacedBlockEntity> blockEntities) throws IOException {
        int sizeX = Math.abs(region.signedSize().x());
        int sizeY = Math.abs(region.signedSize().y());
        int sizeZ = Math.abs(region.signedSize().z());
        if (sizeX == 0 || sizeY == 0 || sizeZ == 0) {
            throw new IOException("Region " + region.name() + " has an empty dimension");
        }
        // The product is computed in long so it cannot overflow before the check; for example,
        // 2000 cubed is 8e9, beyond int range.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (volume > MAX_ARRAY_LENGTH) {
            throw new IOException("Region " + region.name() + " is too large: " + volume);
        }

        NbtList paletteTag = list(region.tag().get("BlockStatePalette"), "BlockStatePalette");
        if (paletteTag.values().length == 0) {
            throw new IOException("Region " + region.name() + " has an empty palette");
        }
        // Each palette entry is resolved once here; the packed data then holds only indices into
        // this array.
        BlockState[] palette = new BlockState[paletteTag.values().length];
        for (int index = 0; index < palette.length; index++) {
            palette[index] = parseBlockState(compound(paletteTag.values()[index], "palette entry " + index));
        }

        long[] statesData = longArray(region.tag().get("BlockStates"), "BlockStates");
        // This gives the bits needed for indices up to palette.length - 1, never fewer than 2. A
        // palette of 5 gives 4, which needs 3 bits. Palettes of 1 or 2 entries both get the
        // minimum of 2.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
        // This rounds up to whole longs: volume 100 at 3 bits is 300 bits, which needs 5 longs.
        // Passing this check means unpack never reads past the array, even for a last entry that
        // spans two longs.
        long requiredLongs = (volume * bits + 63L) / 64L;
        if (statesData.length < requiredLongs) {
            throw new IOException("Region " + region.name() + " block state data ended early");
        }
        // For bits 3 the mask is 7, keeping only the low three bits of each unpacked value.
        long mask = (1L << bits) - 1L;
        int index = 0;
        // X varies fastest, then Z, then Y, so index equals (y * sizeZ + z) * sizeX + x. This must
        // match the order in which the file packed the states.
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++, index++) {
                    int stateId = unpack(statesData, index, bits, mask);
                    // Because bits is rounded up, an index can exceed the palette; for example, a
                    // 5-entry palette stored at 3 bits can still encode 5 to 7.
                    if (stateId < 0 || stateId >= palette.length) {
                        throw new IOException("Region " + region.name()
                                + " references palette entry " + stateId);
                    }
                    BlockState state = palette[stateId];
                    // Air is skipped, so the placement lists only blocks to set and says nothing
                    // about positions the schematic leaves empty.
                    if (state.isAir()) {
                        continue;
                    }
                    BlockPos pos = worldPos(region, x, y, z, translateX, translateY, translateZ);
                    output.add(new PlacedBlock(pos, state));
                }
            }
        }
        // TileEntities is optional: a missing key ends the region without error, but a value of
        // the wrong type throws in list.
        Object rawBlockEntities = region.tag().get("TileEntities");
        if (rawBlockEntities == null) {
            return;
        }
        NbtList sourceBlockEntities = list(rawBlockEntities, "TileEntities");
        for (Object raw : sourceBlockEntities.values()) {
            Map<String, Object> sourceTag = compound(raw, "TileEntities entry");
            Vector position = blockEntityPosition(sourceTag);
            // Each axis is normalised on its own, using the region minimum and the absolute size.
            int localX = normalizeBlockEntityCoordinate(position.x(), region.minX(), sizeX);
            int localY = normalizeBlockEntityCoordinate(position.y(), region.minY(), sizeY);
            int localZ = normalizeBlockEntityCoordinate(position.z(), region.minZ(), sizeZ);
            BlockPos worldPos = worldPos(region, localX, localY, localZ,
                    translateX, translateY, translateZ);
            // sourceTag is a Map, and toMinecraftTag always returns a CompoundTag for a Map, so
            // the cast holds.
            CompoundTag tag = (CompoundTag) toMinecraftTag(sourceTag);
            // x, y and z are overwritten with the world position; other keys, such as a Pos array,
            // are copied unchanged.
            tag.putInt("x", worldPos.getX());
            tag.putInt("y", worldPos.getY());
            tag.putInt("z", worldPos.getZ());
            blockEntities.add(new PlacedBlockEntity(worldPos, tag));
        }
    }

    // Accepts region-relative coordinates as they are; otherwise treats them as absolute and clamps into the region.
    private static int normalizeBlockEntityCoordinate(int value, int regionMinimum, int size) {
        // Example with regionMinimum 10 and size 4: 2 stays 2; 12 becomes 2; 20 becomes 10 and is
        // clamped to 3; 5 becomes -5 and is clamped to 0. A value that is already in range is
        // always read as relative, even if it was meant as absolute.
        if (value >= 0 && value < size) {
            return value;
        }
        int relative = value - regionMinimum;
        return Math.max(0, Math.min(size - 1, relative));
    }

    /**
     * A Pos int array of exactly three values is used when present; otherwise separate numeric x,
     * y and z keys are required.
     */
    private static Vector blockEntityPosition(Map<String, Object> tag) throws IOException {
        Object rawPos = tag.get("Pos");
        if (rawPos instanceof int[] values && values.length == 3) {
            return new Vector(values[0], values[1], values[2]);
        }
        return new Vector(
                integer(tag.get("x"), "block entity x"),
                integer(tag.get("y"), "block entity y"),
                integer(tag.get("z"), "block entity z")
        );
    }

    /**
     * x, y and z are offsets from the region's minimum corner. Adding them to that corner gives
     * source coordinates, and the translation then moves these into the world.
     */
    private static BlockPos worldPos(RawRegion region, int x, int y, int z,
            int translateX, int translateY, int translateZ) {
        return new BlockPos(region.minX() + x + translateX,
                region.minY() + y + translateY,
                region.minZ() + z + translateZ);
    }

    /**
     * RawRegion uses this to step from Position along the negative axis when the size is negative.
     */
    private static int signedOffset(int coordinate, int signedSize) {
        return signedSize >= 0 ? coordinate : -coordinate;
    }

    // Reads one tightly packed entry, which may span two adjacent longs.
    private static int unpack(long[] data, int index, int bits, long mask) {
        // This is computed in long because an index near 1e8 times up to 27 bits exceeds int
        // range.
        long bitIndex = (long) index * bits;
        int word = (int) (bitIndex >>> 6);
        int offset = (int) (bitIndex & 63L);
        // The unsigned shift fills with zeros, so no sign bits leak into the entry.
        long value = data[word] >>> offset;
        // Example with bits 3 at index 21: bitIndex is 63, so word is 0 and offset is 63. The low
        // bit comes from bit 63 of data[0], and the next two come from data[1] shifted left by 1;
        // the mask then drops the rest.
        if (offset + bits > 64) {
            value |= data[word + 1] << (64 - offset);
        }
        return (int) (value & mask);
    }

    /**
     * Resolves a palette entry by renaming legacy ids, parsing and looking up the block, and then
     * applying each listed property to the default state. Properties that are not listed keep
     * their defaults, and a malformed id is wrapped in an IOException.
     */
    private static BlockState parseBlockState(Map<String, Object> entry) throws IOException {
        String originalName = string(entry.get("Name"), "block name");
        String name = LEGACY_BLOCK_IDS.getOrDefault(originalName, originalName);
        final Identifier id;
        try {
            id = Identifier.parse(name);
        } catch (RuntimeException exception) {
            throw new IOException("Invalid block id in litematic: " + name, exception);
        }
        // An unknown id fails here, with the id in the message.
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IOException("Unknown block in litematic: " + name);
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        Object rawProperties = entry.get("Properties");
        if (rawProperties == null) {
            return state;
        }
        for (Map.Entry<String, Object> propertyEntry : compound(rawProperties, "Properties").entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(propertyEntry.getKey());
            if (property == null) {
                throw new IOException("Unknown property " + propertyEntry.getKey() + " for " + name);
            }
            state = setProperty(state, property, string(propertyEntry.getValue(), "property value"), name);
        }
        return state;
    }

    /**
     * The type variable ties the parsed value to the property's own value type, so setValue
     * accepts it even though the caller holds a Property<?>. Text that the property cannot parse
     * throws.
     */
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state,
            Property<T> property, String value, String blockName) throws IOException {
        T parsed = property.getValue(value)
                .orElseThrow(() -> new IOException("Invalid " + property.getName()
                        + " value for " + blockName));
        return state.setValue(property, parsed);
    }

    /**
     * Recursively maps decoded values to Minecraft tags, keeping list order and compound keys. A
     * null element, which can come from a list of TAG_END type, reaches the final throw, as does
     * any other type.
     */
    private static Tag toMinecraftTag(Object value) throws IOException {
        if (value instanceof Byte byteValue) {
            return ByteTag.valueOf(byteValue);
        }
        if (value instanceof Short shortValue) {
            return ShortTag.valueOf(shortValue);
        }
        if (value instanceof Integer intValue) {
            return IntTag.valueOf(intValue);
        }
        if (value instanceof Long longValue) {
            return LongTag.valueOf(longValue);
        }
        if (value instanceof Float floatValue) {
            return FloatTag.valueOf(floatValue);
        }
        if (value instanceof Double doubleValue) {
            return DoubleTag.valueOf(doubleValue);
        }
        if (value instanceof String string) {
            return StringTag.valueOf(string);
        }
        if (value instanceof byte[] bytes) {
            return new ByteArrayTag(bytes);
        }
        if (value instanceof int[] ints) {
            return new IntArrayTag(ints);
        }
        if (value instanceof long[] longs) {
            return new LongArrayTag(longs);
        }
        if (value instanceof NbtList nbtList) {
            ListTag list = new ListTag();
            for (Object entry : nbtList.values()) {
                list.add(toMinecraftTag(entry));
            }
            return list;
        }
        if (value instanceof Map<?, ?> map) {
            CompoundTag tag = new CompoundTag();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                tag.put(String.valueOf(entry.getKey()), toMinecraftTag(entry.getValue()));
            }
            return tag;
        }
        throw new IOException("Unsupported NBT value " + value);
    }

    /**
     * The root type byte must be a compound. Closing the DataInputStream at the end of the try
     * closes the gzip stream and the caller's stream as well.
     */
    private static Map<String, Object> readRoot(InputStream stream) throws IOException {
        try (DataInputStream input = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(stream)))) {
            int rootType = input.readUnsignedByte();
            if (rootType != Tag.TAG_COMPOUND) {
                throw new IOException("Litematic root is not an NBT compound");
            }
            // The root name is read only to advance past it; readUTF's two-byte length followed by
            // modified UTF-8 is the same layout NBT uses for names.
            input.readUTF();
            return compound(readPayload(input, rootType), "root");
        }
    }

    /**
     * Decodes one payload of the given type, recursing for list and compound children.
     * DataInputStream reads big-endian values, which matches NBT.
     */
    private static Object readPayload(DataInputStream input, int type) throws IOException {
        return switch (type) {
            case Tag.TAG_END -> null;
            case Tag.TAG_BYTE -> input.readByte();
            case Tag.TAG_SHORT -> input.readShort();
            case Tag.TAG_INT -> input.readInt();
            case Tag.TAG_LONG -> input.readLong();
            case Tag.TAG_FLOAT -> input.readFloat();
            case Tag.TAG_DOUBLE -> input.readDouble();
            // Each array length passes safeLength before allocation.
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] values = new byte[safeLength(input.readInt(), "byte array")];
                input.readFully(values);
                yield values;
            }
            case Tag.TAG_STRING -> input.readUTF();
            case Tag.TAG_LIST -> {
                int childType = input.readUnsignedByte();
                // The element type is read once for the whole list, since elements carry no type
                // byte of their own; an empty list still records its childType.
                Object[] values = new Object[safeLength(input.readInt(), "list")];
                for (int index = 0; index < values.length; index++) {
                    values[index] = readPayload(input, childType);
                }
                yield new NbtList(childType, values);
            }
            case Tag.TAG_COMPOUND -> {
                // LinkedHashMap keeps file order, so load processes regions in the order they are
                // stored. A repeated name overwrites the earlier value.
                Map<String, Object> values = new LinkedHashMap<>();
                while (true) {
                    int childType = input.readUnsignedByte();
                    if (childType == Tag.TAG_END) {
                        yield values;
                    }
                    values.put(input.readUTF(), readPayload(input, childType));
                }
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[safeLength(input.readInt(), "int array")];
                for (int index = 0; index < values.length; index++) {
                    values[index] = input.readInt();
                }
                yield values;
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] values = new long[safeLength(input.readInt(), "long array")];
                for (int index = 0; index < values.length; index++) {
                    values[index] = input.readLong();
                }
                yield values;
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }

    /**
     * Rejects negative lengths, which Java arrays cannot have, and lengths above MAX_ARRAY_LENGTH.
     */
    private static int safeLength(int length, String description) throws IOException {
        if (length < 0 || length > MAX_ARRAY_LENGTH) {
            throw new IOException("Invalid " + description + " length " + length);
        }
        return length;
    }

    /**
     * A null value fails the instanceof test, so a missing key and a value of the wrong type get
     * the same message. The unchecked cast matches readPayload, which builds compounds only with
     * String keys.
     */
    private static Map<String, Object> compound(Object value, String description) throws IOException {
        if (!(value instanceof Map<?, ?>)) {
            throw new IOException("Missing or invalid " + description + " compound");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> compound = (Map<String, Object>) value;
        return compound;
    }

    private static NbtList list(Object value, String description) throws IOException {
        if (value instanceof NbtList list) {
            return list;
        }
        throw new IOException("Missing or invalid " + description + " list");
    }

    private static long[] longArray(Object value, String description) throws IOException {
        if (value instanceof long[] array) {
            return array;
        }
        throw new IOException("Missing or invalid " + description + " long array");
    }

    private static String string(Object value, String description) throws IOException {
        if (value instanceof String string) {
            return string;
        }
        throw new IOException("Missing or invalid " + description);
    }

    /**
     * Any Number is accepted; intValue truncates, so a double 3.9 becomes 3 and a long of 2^32 + 5
     * becomes 5.
     */
    private static int integer(Object value, String description) throws IOException {
        if (value instanceof Number number) {
            return number.intValue();
        }
        throw new IOException("Missing or invalid " + description);
    }

    /**
     * Reads a child compound named name and requires numeric x, y and z in it.
     */
    private static Vector vector(Map<String, Object> parent, String name) throws IOException {
        Map<String, Object> tag = compound(parent.get(name), name);
        return new Vector(
                integer(tag.get("x"), name + ".x"),
                integer(tag.get("y"), name + ".y"),
                integer(tag.get("z"), name + ".z")
        );
    }

    /**
     * The minimum and maximum fields are inclusive world bounds, so width equals maxX - minX + 1.
     */
    record Placement(int width, int height, int length,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            List<PlacedBlock> blocks, List<PlacedBlockEntity> blockEntities) {
    }

    record PlacedBlock(BlockPos pos, BlockState state) {
    }

    record PlacedBlockEntity(BlockPos pos, CompoundTag tag) {
    }

    private record Vector(int x, int y, int z) {
    }

    /**
     * Holds decoded elements in file order, with childType as the tag type byte read for the list.
     */
    private record NbtList(int childType, Object[] values) {
    }

    // Region sizes may be negative, meaning the region extends from its position towards lower coordinates.
    private record RawRegion(String name, Map<String, Object> tag, Vector position, Vector signedSize) {
        /**
         * Example: position 10 with size -3 covers 8 to 10, and with size 3 covers 10 to 12. A
         * size of 0 yields 9 to 10 here, but readRegion rejects that region later.
         */
        private int minX() {
            return Math.min(position.x(), position.x()
                    + LitematicStructure.signedOffset(Math.abs(signedSize.x()) - 1,
                    signedSize.x()));
        }

        private int minY() {
            return Math.min(position.y(), position.y()
                    + LitematicStructure.signedOffset(Math.abs(signedSize.y()) - 1,
                    signedSize.y()));
        }

        private int minZ() {
            return Math.min(position.z(), position.z()
                    + LitematicStructure.signedOffset(Math.abs(signedSize.z()) - 1,
                    signedSize.z()));
        }

        private int maxX() {
            return Math.max(position.x(), position.x()
                    + LitematicStructure.signedOffset(Math.abs(signedSize.x()) - 1,
                    signedSize.x()));
        }

        private int maxY() {
            return Math.max(position.y(), position.y()
                    + LitematicStructure.signedOffset(Math.abs(signedSize.y()) - 1,
                    signedSize.y()));
        }

        private int maxZ() {
            return Math.max(position.z(), position.z()
                    + LitematicStructure.signedOffset(Math.abs(signedSize.z()) - 1,
                    signedSize.z()));
        }
    }
}
